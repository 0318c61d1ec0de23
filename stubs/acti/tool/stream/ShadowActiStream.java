// Stands in for the native libraries of ActiStream (its codec and stream engine) in the Robolectric
// host: each stream is an HTTP GET to the stand-in server whose body is a run of frames, each one
// ASCII line "<type> <length> <sec> <usec>\n" and then <length> payload bytes (3 JPEG video,
// 4 PCM16 LE 8 kHz mono audio, 1 DI, 2 motion, 5 sound, 6 IVS, 10 time only). Uploads are a
// chunked POST whose body is frames in the same framing.
package acti.tool.stream;

import acti.data.struct.Frame;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

@Implements(ActiStream.class)
public class ShadowActiStream {
	private static final int QUEUE_MAX = 64;
	private static final Map<Long, St> STATES = new ConcurrentHashMap<>();
	private static final AtomicLong IDS = new AtomicLong();

	/** One received frame. */
	private static final class F {
		final int type;
		final byte[] data;
		final long sec, usec;

		F(int type, byte[] data, long sec, long usec) {
			this.type = type;
			this.data = data;
			this.sec = sec;
			this.usec = usec;
		}
	}

	/** One connection: its target, socket, queues and the last event payloads. */
	private static final class St {
		String user, pass, host, path = "", file = "", rate = "";
		int port, timeoutMs = 10000;
		boolean rtsp, upload;
		byte streamId;
		volatile Socket sock;
		volatile InputStream in;
		volatile OutputStream out;
		volatile int status, w, h;
		volatile boolean decodeOn = true, noContent;
		volatile long sec, usec;
		volatile byte[] di = new byte[0], md = new byte[0], sound = new byte[0], ivs = new byte[0];
		final LinkedBlockingDeque<F> video = new LinkedBlockingDeque<>(), audio = new LinkedBlockingDeque<>();
	}

	@Implementation
	protected static void __staticInitializer__() {
	}

	// ---- handles ----

	private static ByteBuffer newHandle(St s, String user, String pass, String host, long port, int timeoutSec) {
		s.user = user;
		s.pass = pass;
		s.host = host;
		s.port = (int) port;
		s.timeoutMs = (timeoutSec > 0 ? timeoutSec : 10) * 1000;
		long id = IDS.incrementAndGet();
		STATES.put(id, s);
		ByteBuffer b = ByteBuffer.allocate(8);
		b.putLong(0, id);
		return b;
	}

	private static St st(ByteBuffer h) {
		return h == null || h.capacity() < 8 ? null : STATES.get(h.getLong(0));
	}

	/** HttpStream and PlaybackStream hand (account, password, host, path, port, timeout s, playback). */
	@Implementation
	protected ByteBuffer initHttpPreview(String account, String password, String host, String path, long port, short timeoutSec, boolean playback) {
		St s = new St();
		s.path = path;
		return newHandle(s, account, password, host, port, timeoutSec);
	}

	/** TCP20Stream hands (account, password, ip, channel, http port, video port, control port, timeout s, stream id). */
	@Implementation
	protected ByteBuffer initTCP20Preview(String account, String password, String host, int channel, long httpPort, long videoPort, long controlPort, short timeoutSec, byte streamId) {
		St s = new St();
		s.path = "/tcp20?channel=" + channel + "&stream=" + streamId;
		s.streamId = streamId;
		return newHandle(s, account, password, host, httpPort, timeoutSec);
	}

	/** RTSP streams hand (account, password, ip, rtsp port, control port, stream id, timeout s, rate or "", protocol); the path comes from setRTSPPlayFileName. */
	@Implementation
	protected ByteBuffer initRTSPPreview(String account, String password, String host, long rtspPort, long controlPort, byte streamId, short timeoutSec, String rate, byte protocol) {
		St s = new St();
		s.rtsp = true;
		s.streamId = streamId;
		s.rate = rate == null ? "" : rate;
		return newHandle(s, account, password, host, rtspPort, timeoutSec);
	}

	/** Never reached by a live path: a handle whose connect fails. */
	@Implementation
	protected ByteBuffer initRTMPPreview(short timeoutSec) {
		return newHandle(new St(), null, null, null, 0, timeoutSec);
	}

	@Implementation
	protected ByteBuffer initPushVideoTransfer(String account, String password, String host, String path, long port, short timeoutSec) {
		St s = new St();
		s.upload = true;
		s.path = path;
		return newHandle(s, account, password, host, port, timeoutSec);
	}

	@Implementation
	protected ByteBuffer initAudioTalkTransfer(String account, String password, String host, String path, long port, short timeoutSec) {
		return initPushVideoTransfer(account, password, host, path, port, timeoutSec);
	}

	/** A camera's talk channel: a POST of audio frames to /talk on the port handed (its control port). */
	@Implementation
	protected ByteBuffer initCameraAudioTalkTransfer(String account, String password, String host, long port, short timeoutSec) {
		return initPushVideoTransfer(account, password, host, "/talk", port, timeoutSec);
	}

	@Implementation
	protected String decodePassword(String password) {
		return password;
	}

	@Implementation
	protected void setRTSPPlayrate(ByteBuffer h, String rate) {
		St s = st(h);
		if (s != null)
			s.rate = rate == null ? "" : rate;
	}

	@Implementation
	protected void setRTSPPlayFileName(ByteBuffer h, String fileName) {
		St s = st(h);
		if (s != null)
			s.file = fileName == null ? "" : fileName;
	}

	@Implementation
	protected void setRTMPParameter(ByteBuffer h, String token, long videoWidth, long videoHeight, long cache) {
	}

	@Implementation
	protected boolean dumpData(ByteBuffer h, String fileName) {
		return false;
	}

	@Implementation
	protected boolean removeDumpData(ByteBuffer h) {
		return true;
	}

	@Implementation
	protected void setUniViewCamera(ByteBuffer h, boolean uniView) {
	}

	// ---- connection ----

	@Implementation
	protected boolean connect(ByteBuffer h) {
		St s = st(h);
		if (s == null || s.host == null)
			return false;
		close(s);
		Socket k = new Socket();
		try {
			k.connect(new InetSocketAddress(s.host, s.port), s.timeoutMs);
			k.setSoTimeout(s.timeoutMs);
			s.sock = k;
			s.status = 0;
			return true;
		} catch (IOException | RuntimeException e) {
			quietClose(k);
			s.status = -1;
			nap(300);
			return false;
		}
	}

	/** Sends the GET (reads the answer head) or, for an upload, the head of the chunked POST. */
	@Implementation
	protected boolean startStreaming(ByteBuffer h) {
		St s = st(h);
		Socket k = s == null ? null : s.sock;
		if (k == null)
			return false;
		try {
			OutputStream o = k.getOutputStream();
			StringBuilder q = new StringBuilder(s.upload ? "POST " : "GET ").append(target(s)).append(" HTTP/1.1\r\nHost: ")
					.append(s.host).append(':').append(s.port).append("\r\nConnection: close\r\n");
			if (s.user != null && !s.user.isEmpty())
				q.append("Authorization: Basic ").append(Base64.getEncoder().encodeToString(
						(s.user + ":" + (s.pass == null ? "" : s.pass)).getBytes(StandardCharsets.UTF_8))).append("\r\n");
			if (s.upload)
				q.append("Content-Type: application/octet-stream\r\nTransfer-Encoding: chunked\r\n");
			o.write(q.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
			o.flush();
			if (s.upload) {
				s.out = o;
				return true;
			}
			InputStream in = new BufferedInputStream(k.getInputStream());
			String statusLine = line(in);
			String[] p = statusLine == null ? new String[0] : statusLine.split(" ");
			int code = p.length > 1 ? Integer.parseInt(p[1].trim()) : -1;
			boolean chunked = false;
			for (String l = line(in); l != null && !l.isEmpty(); l = line(in))
				if (l.toLowerCase().startsWith("transfer-encoding:") && l.toLowerCase().contains("chunked"))
					chunked = true;
			if (code != 200) {
				s.status = code;
				nap(300);
				return false;
			}
			s.in = chunked ? new Chunked(in) : in;
			return true;
		} catch (IOException | RuntimeException e) {
			s.status = -1;
			nap(300);
			return false;
		}
	}

	/** The request target: the path handed, or for RTSP /rtsp + file name (+ rate=). */
	private static String target(St s) {
		if (!s.rtsp)
			return s.path;
		String f = s.file;
		if (f.startsWith("rtsp://")) {
			int i = f.indexOf('/', 7);
			f = i < 0 ? "" : f.substring(i);
		}
		String t = "/rtsp" + (f.startsWith("/") ? f : "/" + f);
		return s.rate.isEmpty() ? t : t + (t.contains("?") ? "&" : "?") + "rate=" + s.rate;
	}

	@Implementation
	protected void stopStreaming(ByteBuffer h) {
		St s = st(h);
		if (s == null)
			return;
		Socket k = s.sock;
		OutputStream o = s.out;
		if (s.upload && k != null && o != null) {
			try {
				synchronized (s) {
					o.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					o.flush();
				}
				k.setSoTimeout(2000);
				line(new BufferedInputStream(k.getInputStream()));
			} catch (IOException | RuntimeException e) {
				// the server is gone already
			}
		}
		close(s);
	}

	@Implementation
	protected void disconnect(ByteBuffer h) {
		St s = st(h);
		if (s != null)
			close(s);
	}

	@Implementation
	protected void exit(ByteBuffer h) {
		St s = st(h);
		if (s != null) {
			close(s);
			STATES.remove(h.getLong(0));
		}
	}

	private static void close(St s) {
		Socket k = s.sock;
		s.sock = null;
		s.in = null;
		s.out = null;
		quietClose(k);
	}

	@Implementation
	protected int getStatusCode(ByteBuffer h) {
		St s = st(h);
		return s == null ? -1 : s.status;
	}

	// ---- receiving ----

	/** Reads one frame; returns its type, or -1 when the stream failed or closed. */
	@Implementation
	protected int getNextFrame(ByteBuffer h) {
		St s = st(h);
		InputStream in = s == null ? null : s.in;
		if (in == null) {
			nap(50);
			return -1;
		}
		try {
			String l = line(in);
			while (l != null && l.trim().isEmpty())
				l = line(in);
			if (l == null)
				throw new IOException("end of stream");
			String[] p = l.trim().split(" +");
			int type = Integer.parseInt(p[0]), len = Integer.parseInt(p[1]);
			long sec = p.length > 2 ? Long.parseLong(p[2]) : 0, usec = p.length > 3 ? Long.parseLong(p[3]) : 0;
			byte[] d = new byte[len];
			for (int n = 0, r; n < len; n += r)
				if ((r = in.read(d, n, len - n)) < 0)
					throw new IOException("frame cut short");
			F f = new F(type, d, sec, usec);
			switch (type) {
				case ActiStream.VIDEO_FRAME:
					s.noContent = len == 0;
					if (len > 0 && s.w <= 0) {
						BitmapFactory.Options o = new BitmapFactory.Options();
						o.inJustDecodeBounds = true;
						BitmapFactory.decodeByteArray(d, 0, len, o);
						if (o.outWidth > 0 && o.outHeight > 0) {
							s.h = o.outHeight;
							s.w = o.outWidth;
						}
					}
					offer(s.video, f);
					break;
				case ActiStream.TIME_FRAME:
					offer(s.video, f);
					break;
				case ActiStream.AUDIO_FRAME:
					offer(s.audio, f);
					break;
				case ActiStream.DI_CHANGE:
					s.di = d;
					break;
				case ActiStream.MOTION_CHANGE:
					s.md = d;
					break;
				case ActiStream.SOUND_DETECTED:
					s.sound = d;
					break;
				case ActiStream.IVS_CHANGE:
					s.ivs = d;
					break;
				default:
					break;
			}
			return type;
		} catch (IOException | RuntimeException e) {
			s.status = -1;
			close(s);
			return -1;
		}
	}

	private static void offer(LinkedBlockingDeque<F> q, F f) {
		while (q.size() >= QUEUE_MAX)
			q.pollFirst();
		q.offerLast(f);
	}

	@Implementation
	protected void resetQueue(ByteBuffer h) {
		St s = st(h);
		if (s != null) {
			s.video.clear();
			s.audio.clear();
		}
	}

	/** 0 once a video frame has given the picture size; 2 while the server sends only empty video frames; else 1. */
	@Implementation
	protected int initCodec(ByteBuffer h) {
		St s = st(h);
		for (int i = 0; s != null && s.w <= 0 && i < 20; i++)
			nap(10);
		if (s == null)
			return ActiStream.INIT_CODEC_FAILED;
		if (s.w > 0)
			return ActiStream.INIT_CODEC_SUUCESS;
		return s.noContent ? ActiStream.INIT_CODEC_ERROR_NO_CONTENT : ActiStream.INIT_CODEC_FAILED;
	}

	@Implementation
	protected void codecRelease(ByteBuffer h) {
	}

	@Implementation
	protected void audioCodecRelease(ByteBuffer h) {
	}

	@Implementation
	protected void setEnableDecode(boolean enable, ByteBuffer h) {
		St s = st(h);
		if (s != null)
			s.decodeOn = enable;
	}

	/**
	 * Takes the next queued video or time frame (waiting up to 100 ms) and, for a JPEG, copies its
	 * pixels into the bitmap. Returns SUCCESS, ERROR_NO_FRAME (none queued), ERROR_RESOLUTION (the
	 * bitmap has another size; getWidth/getHeight then give the frame's, and the frame stays queued),
	 * ERROR_NO_CONTENT (an empty video frame), ERROR_DECODE, ERROR_BITMAP, NO_DISPLAY (decoding
	 * disabled: only the frame time advances) or TIME_FRAME.
	 */
	@Implementation
	protected int decode(Bitmap bitmap, boolean resetBitmap, ByteBuffer h) {
		St s = st(h);
		if (s == null)
			return ActiStream.ERROR_CODEC_USEAGE;
		F f;
		try {
			f = s.video.pollFirst(100, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return ActiStream.ERROR_NO_FRAME;
		}
		if (f == null)
			return ActiStream.ERROR_NO_FRAME;
		if (f.type == ActiStream.VIDEO_FRAME && f.data.length > 0 && s.decodeOn) {
			if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()) {
				s.video.offerFirst(f);
				return ActiStream.ERROR_BITMAP;
			}
			Bitmap img = BitmapFactory.decodeByteArray(f.data, 0, f.data.length);
			if (img == null) {
				setTime(s, f);
				return ActiStream.ERROR_DECODE;
			}
			int w = img.getWidth(), hh = img.getHeight();
			if (bitmap.getWidth() != w || bitmap.getHeight() != hh) {
				s.h = hh;
				s.w = w;
				s.video.offerFirst(f);
				img.recycle();
				return ActiStream.ERROR_RESOLUTION;
			}
			int[] px = new int[w * hh];
			img.getPixels(px, 0, w, 0, 0, w, hh);
			img.recycle();
			bitmap.setPixels(px, 0, w, 0, 0, w, hh);
			setTime(s, f);
			return ActiStream.SUCCESS;
		}
		setTime(s, f);
		if (f.type == ActiStream.TIME_FRAME)
			return ActiStream.TIME_FRAME;
		return f.data.length == 0 ? ActiStream.ERROR_NO_CONTENT : ActiStream.NO_DISPLAY;
	}

	private static void setTime(St s, F f) {
		s.usec = f.usec;
		s.sec = f.sec;
	}

	/** Copies the PCM of the next audio frame (waiting up to 100 ms); returns its byte count, 0 when none. */
	@Implementation
	protected int decodeAudio(byte[] audioBuffer, ByteBuffer h, boolean isPlayback) {
		St s = st(h);
		if (s == null || audioBuffer == null) {
			nap(100);
			return 0;
		}
		F f;
		try {
			f = s.audio.pollFirst(100, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return 0;
		}
		if (f == null)
			return 0;
		int n = Math.min(f.data.length, audioBuffer.length);
		System.arraycopy(f.data, 0, audioBuffer, 0, n);
		if (n < f.data.length) {
			byte[] rest = new byte[f.data.length - n];
			System.arraycopy(f.data, n, rest, 0, rest.length);
			s.audio.offerFirst(new F(f.type, rest, f.sec, f.usec));
		}
		return n;
	}

	@Implementation
	protected int getWidth(ByteBuffer h) {
		St s = st(h);
		return s == null ? 0 : s.w;
	}

	@Implementation
	protected int getHeight(ByteBuffer h) {
		St s = st(h);
		return s == null ? 0 : s.h;
	}

	@Implementation
	protected long getFrameTimeSec(ByteBuffer h) {
		St s = st(h);
		return s == null ? 0 : s.sec;
	}

	@Implementation
	protected long getFrameTimeUSec(ByteBuffer h) {
		St s = st(h);
		return s == null ? 0 : s.usec;
	}

	@Implementation
	protected byte getVideoRotation(ByteBuffer h) {
		return 0;
	}

	@Implementation
	protected byte getStreamId(ByteBuffer h) {
		St s = st(h);
		return s == null ? 0 : s.streamId;
	}

	/** The last DI frame: one byte per input. */
	@Implementation
	protected void getAllDI(byte[] allDI, ByteBuffer h) {
		St s = st(h);
		if (s != null)
			copy(s.di, 0, allDI, 0);
	}

	/** The last motion frame: one byte per region. */
	@Implementation
	protected void getAllMD(byte[] allMD, ByteBuffer h) {
		St s = st(h);
		if (s != null)
			copy(s.md, 0, allMD, 0);
	}

	/** PIR rides in the last motion frame after its 16 region bytes (payload byte 16 on). */
	@Implementation
	protected void getPIR(byte[] pir, ByteBuffer h) {
		St s = st(h);
		if (s != null)
			copy(s.md, 16, pir, 0);
	}

	@Implementation
	protected void getSoundDetected(byte[] allSD, ByteBuffer h) {
		St s = st(h);
		if (s != null)
			copy(s.sound, 0, allSD, 0);
	}

	/** The last IVS frame: payload byte 0 is the event id, bytes 1.. the slot flags. */
	@Implementation
	protected void getIVSData(byte[] flags, byte[] eventId, ByteBuffer h) {
		St s = st(h);
		if (s == null)
			return;
		copy(s.ivs, 0, eventId, 0);
		if (eventId != null && eventId.length > 0)
			copy(s.ivs, 1, flags, 0);
	}

	private static void copy(byte[] from, int at, byte[] to, int toAt) {
		if (from != null && to != null && from.length > at)
			System.arraycopy(from, at, to, toAt, Math.min(from.length - at, to.length - toAt));
	}

	// ---- sending ----

	/** PushVideoTransfer hands (handle, frame type, data, length, ...): type 1 (H.264) goes as video, 100/101 as audio. */
	@Implementation
	protected boolean sendPushVideoData(ByteBuffer h, int type, byte[] data, long length, byte frameRate, byte rotation, boolean special) {
		if (type == Frame.VIDEO_H264)
			return send(st(h), ActiStream.VIDEO_FRAME, data, length);
		if (type == Frame.AUDIO_PCM || type == Frame.AUDIO_AAC)
			return send(st(h), ActiStream.AUDIO_FRAME, data, length);
		return st(h) != null;
	}

	/** AudioTalkTransfer hands (handle, PCM, length). */
	@Implementation
	protected boolean sendAudioTalkData(ByteBuffer h, byte[] data, long length) {
		return send(st(h), ActiStream.AUDIO_FRAME, data, length);
	}

	@Implementation
	protected boolean sendData(ByteBuffer h, int dataSize, byte[] data, long timeStamp) {
		return send(st(h), ActiStream.AUDIO_FRAME, data, dataSize);
	}

	/** Writes one frame as one chunk of the POST body. */
	private static boolean send(St s, int type, byte[] data, long length) {
		OutputStream o = s == null ? null : s.out;
		if (o == null || data == null)
			return false;
		int n = (int) Math.max(0, Math.min(length, data.length));
		long now = System.currentTimeMillis();
		byte[] head = (type + " " + n + " " + now / 1000 + " " + now % 1000 * 1000 + "\n").getBytes(StandardCharsets.ISO_8859_1);
		try {
			synchronized (s) {
				o.write((Integer.toHexString(head.length + n) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
				o.write(head);
				o.write(data, 0, n);
				o.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
				o.flush();
			}
			return true;
		} catch (IOException e) {
			s.status = -1;
			return false;
		}
	}

	// ---- helpers ----

	/** One line without its CR LF; null at the end of the stream. */
	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
			if (c != '\r')
				b.write(c);
		return c < 0 && b.size() == 0 ? null : b.toString("ISO-8859-1");
	}

	private static void nap(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void quietClose(Socket k) {
		try {
			if (k != null)
				k.close();
		} catch (IOException e) {
			// closing anyway
		}
	}

	/** A chunked answer body. */
	private static final class Chunked extends InputStream {
		private final InputStream in;
		private int left;
		private boolean started, end;

		Chunked(InputStream in) {
			this.in = in;
		}

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (end)
				return -1;
			if (left == 0) {
				if (started)
					line(in);
				started = true;
				String l = line(in);
				if (l == null)
					return -1;
				int semi = l.indexOf(';');
				left = Integer.parseInt((semi < 0 ? l : l.substring(0, semi)).trim(), 16);
				if (left == 0) {
					end = true;
					return -1;
				}
			}
			int r = in.read(b, off, Math.min(len, left));
			if (r > 0)
				left -= r;
			return r;
		}
	}
}
