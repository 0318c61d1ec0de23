// Stands in for the GPU layer that gives a TextureView its SurfaceTexture on a phone: Robolectric
// draws in software, where a TextureView never gets one. Here the view gets it, and tells its
// listener, once it is laid out at a size (as on the first hardware draw), and is told of size changes.
package acti.tool.recording;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(TextureView.class)
public class ShadowTextureView extends org.robolectric.shadows.ShadowTextureView {
	@RealObject
	private TextureView view;

	@Implementation
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w <= 0 || h <= 0)
			return;
		SurfaceTexture texture = view.getSurfaceTexture();
		boolean created = texture == null;
		if (created) {
			texture = new SurfaceTexture(false);
			view.setSurfaceTexture(texture);
		}
		texture.setDefaultBufferSize(w, h);
		TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
		if (listener != null && created)
			listener.onSurfaceTextureAvailable(texture, w, h);
		else if (listener != null)
			listener.onSurfaceTextureSizeChanged(texture, w, h);
	}
}
