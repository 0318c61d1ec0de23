// Stands in for the phone's H.264 encoder behind MediaCodec "video/avc" with a surface input: while a
// camera session feeds its input surface, each camera frame (at the configured frame rate) comes out
// as one access unit: first the SPS/PPS, then an IDR frame each second and P frames between.
// The buffers and calls are Robolectric's MediaCodec shadow; this adds the input surface and the frames.
package acti.tool.recording;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaCrypto;
import android.view.Surface;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class ShadowAvcEncoder extends ShadowMediaCodec {
	private static final byte[] SPS_PPS = { 0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1f, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80 };
	@RealObject
	private MediaCodec codec;
	private volatile Surface input;
	private volatile int fps = 30;
	private volatile Thread pump;

	@Implementation
	protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
		addEncoder("video/avc", new CodecConfig(64 * 1024, 64 * 1024, new CodecConfig.Codec() {
			@Override
			public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
				if (format.containsKey(MediaFormat.KEY_FRAME_RATE))
					fps = Math.max(1, format.getInteger(MediaFormat.KEY_FRAME_RATE));
			}

			@Override
			public void process(ByteBuffer in, ByteBuffer out) {
				byte kind = in.get(0);
				if (kind == 'C') {
					out.put(SPS_PPS);
					return;
				}
				out.put(new byte[] { 0, 0, 0, 1, (byte) (kind == 'I' ? 0x65 : 0x41) });
				out.put(new byte[kind == 'I' ? 3000 : 600]);
			}
		}));
		super.__constructor__(name, nameIsType, encoder);
	}

	@Implementation
	protected Surface createInputSurface() {
		input = new Surface(new SurfaceTexture(false));
		return input;
	}

	@Implementation
	protected void native_start() {
		super.native_start();
		if (input == null)
			return;
		pump = new Thread(this::encode, "camera frames into encoder");
		pump.setDaemon(true);
		pump.start();
	}

	/** The codec config first, then one access unit per camera frame while the camera feeds the input. */
	private void encode() {
		Thread self = Thread.currentThread();
		long n = -1;
		while (pump == self) {
			if (n < 0 || ShadowCameraDevice.feeds(input)) {
				if (!queue(n < 0 ? 'C' : n % fps == 0 ? 'I' : 'P'))
					return;
				n++;
			}
			try {
				Thread.sleep(1000 / fps);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private boolean queue(char kind) {
		try {
			int i = codec.dequeueInputBuffer(100000);
			if (i < 0)
				return true;
			codec.getInputBuffer(i).put(0, (byte) kind);
			codec.queueInputBuffer(i, 0, 1, System.nanoTime() / 1000, 0);
			return true;
		} catch (RuntimeException e) {
			return false; // stopped or released meanwhile
		}
	}

	@Implementation
	protected void native_stop() {
		pump = null;
	}

	@Implementation
	protected void native_release() {
		pump = null;
	}
}
