// Part of the stand-in for the surveillance server: the stream framing shared with the stand-in
// for the app's stream engine. A stream is a run of frames, each one ASCII line
// "<type> <length> <sec> <usec>\n" and then <length> payload bytes: 3 video (a JPEG), 4 audio
// (PCM16 LE 8 kHz mono), 1 DI (a byte per input), 2 motion (a byte per region), 5 sound, 6 IVS,
// 10 time only. Also draws the pictures: per camera, with its name and the frame time.
package server;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

public final class FrameWriter {
	public static final int DI = 1, MOTION = 2, VIDEO = 3, AUDIO = 4, SOUND = 5, IVS = 6, TIME = 10;
	/** Frame interval: about 5 frames per second. */
	static final long TICK_MS = 200;

	private FrameWriter() {
	}

	/** Writes one frame. */
	public static void frame(OutputStream o, int type, byte[] payload, long timeMs) throws IOException {
		o.write((type + " " + payload.length + " " + Math.floorDiv(timeMs, 1000) + " " + Math.floorMod(timeMs, 1000) * 1000 + "\n")
				.getBytes(StandardCharsets.US_ASCII));
		o.write(payload);
	}

	/** A JPEG of w x h showing title, the time and note; its colours follow seed. */
	public static byte[] picture(String title, long timeMs, String note, int seed, int w, int h) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		Color bg = background(seed);
		g.setColor(bg);
		g.fillRect(0, 0, w, h);
		g.setColor(bg.darker());
		int stripe = Math.max(4, w / 16);
		for (int x = (int) ((timeMs / TICK_MS * 4) % (2 * stripe)) - 2 * stripe; x < w; x += 2 * stripe)
			g.fillRect(x, h * 2 / 3, stripe, h / 3);
		g.setColor(Color.WHITE);
		try {
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(10, h / 12)));
			g.drawString(title, w / 20, h / 5);
			g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, Math.max(9, h / 16)));
			g.drawString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timeMs)), w / 20, h * 2 / 5);
			g.drawString(note, w / 20, h * 3 / 5);
		} catch (Throwable noFonts) {
			g.fillRect(w / 20, h / 8, (title.length() * 7) % (w / 2) + 10, h / 12);
		}
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, "jpg", b);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return b.toByteArray();
	}

	private static Color background(int seed) {
		return Color.getHSBColor((seed * 0.137f) % 1f, 0.55f, 0.75f);
	}

	/** The background colour (ARGB) of a camera's pictures: snapshots and stream frames. */
	public static int colour(String deviceId) {
		return background(seed(deviceId)).getRGB();
	}

	/** ms of a tone (PCM16 LE, 8 kHz mono) whose pitch follows seed. */
	public static byte[] tone(int seed, long startMs, long ms) {
		int n = (int) (8 * ms);
		byte[] b = new byte[n * 2];
		double f = 300 + 60 * (seed % 10);
		for (int i = 0; i < n; i++) {
			short v = (short) (3000 * Math.sin(2 * Math.PI * f * (startMs * 8 + i) / 8000.0));
			b[2 * i] = (byte) v;
			b[2 * i + 1] = (byte) (v >> 8);
		}
		return b;
	}

	static int seed(String id) {
		int s = 0;
		for (char ch : id.toCharArray())
			s = s * 31 + ch;
		return Math.abs(s);
	}

	/**
	 * Streams a camera until the app closes the connection: DI and motion state first, then a
	 * picture (and audio when the camera has it) per tick, with any DI/motion frame a test raises.
	 * startMs = the time of the first frame (now for live), rate = play speed.
	 */
	public static void play(Call c, Data.Cam cam, int stream, long startMs, double rate) throws IOException {
		StandInServer s = c.server;
		StandInServer.Sub sub = new StandInServer.Sub("media", cam.id);
		s.subs.add(sub);
		try (OutputStream o = c.stream("application/x-acti-frames")) {
			byte[] di = new byte[cam.di];
			for (int i = 0; i < di.length; i++)
				di[i] = (byte) s.inputs.getOrDefault("cam:" + cam.id + ":" + (i + 1), 0).intValue();
			long began = StandInServer.now();
			frame(o, DI, di, startMs);
			frame(o, MOTION, new byte[17], startMs);
			int seed = seed(cam.id);
			int w = stream == 1 ? 320 : 176, h = stream == 1 ? 240 : 144;
			String note = (rate == 1 && Math.abs(startMs - began) < 2000 ? "live" : "playback") + " stream " + stream;
			while (s.running()) {
				long t = startMs + (long) ((StandInServer.now() - began) * rate);
				frame(o, VIDEO, picture(cam.name, t, note, seed, w, h), t);
				if (cam.audio)
					frame(o, AUDIO, tone(seed, t, TICK_MS), t);
				o.flush();
				Object x = sub.queue.poll(TICK_MS, java.util.concurrent.TimeUnit.MILLISECONDS);
				for (; x != null && x != Call.CLOSE; x = sub.queue.poll()) {
					Object[] f = (Object[]) x;
					frame(o, (Integer) f[0], (byte[]) f[1], t);
				}
				if (x == Call.CLOSE)
					break;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			s.subs.remove(sub);
		}
	}

	/** Reads uploaded frames until the app closes the body; counts each under every key. */
	public static int receive(Call c, String... keys) throws IOException {
		InputStream in = c.in();
		int n = 0;
		for (String head; (head = line(in)) != null; ) {
			if (head.trim().isEmpty())
				continue;
			String[] p = head.trim().split(" +");
			int len = p.length > 1 ? Integer.parseInt(p[1]) : 0;
			if (in.readNBytes(len).length < len)
				break;
			n++;
			for (String k : keys)
				c.server.countUpload(k);
		}
		return n;
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int ch;
		while ((ch = in.read()) >= 0 && ch != '\n')
			b.write(ch);
		return ch < 0 && b.size() == 0 ? null : b.toString(StandardCharsets.US_ASCII);
	}
}
