package acti.tool.recording;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;

/**
 * Preview view for push video on API 18. The camera previews into the SurfaceTexture given by
 * getSurfaceTexture, and the encoder's input Surface is attached while recording. No GL copy of
 * the frames to the screen or the encoder is made here.
 */
public class SurfaceView extends android.view.SurfaceView {

	private SurfaceTexture mSurfaceTexture;
	private Surface mMediaCodecSurface;

	public SurfaceView(Context context) {
		super(context);
	}

	public SurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Creates the camera's texture once; call it before getSurfaceTexture.
	 */
	public void startGLThread() {
		if (mSurfaceTexture == null)
			mSurfaceTexture = new SurfaceTexture(0);
	}

	public SurfaceTexture getSurfaceTexture() {
		return mSurfaceTexture;
	}

	public void addMediaCodecSurface(Surface surface) {
		mMediaCodecSurface = surface;
	}

	public void removeMediaCodecSurface() {
		mMediaCodecSurface = null;
	}
}
