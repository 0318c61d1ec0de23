// Stands in for the compositor surface behind a SurfaceView on a phone: Robolectric's SurfaceView has
// none (lockCanvas gives null, no surface callbacks). Here the view's holder gets a bitmap surface the
// size of the laid-out view while the view is visible (as on a phone, hiding the view destroys the
// surface and showing it creates it again), tells its callbacks when it is created, resized and
// destroyed, hands that bitmap out through lockCanvas, and the view shows the last posted frame when
// it is drawn.
package acti.mobile.client.detail.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(SurfaceView.class)
public class ShadowSurfaceView extends org.robolectric.shadows.ShadowSurfaceView {
	@RealObject
	private SurfaceView view;
	private final Holder holder = new Holder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Implementation
	@Override
	protected void onAttachedToWindow() {
		view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> showSurface());
		view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			public void onViewAttachedToWindow(View v) {
			}

			public void onViewDetachedFromWindow(View v) {
				holder.resize(0, 0);
			}
		});
	}

	@Implementation
	protected void setVisibility(int visibility) {
		reflector(Real.class, view).setVisibility(visibility);
		showSurface();
	}

	private void showSurface() {
		boolean shown = view.getVisibility() == View.VISIBLE && view.isAttachedToWindow();
		holder.resize(shown ? view.getWidth() : 0, shown ? view.getHeight() : 0);
	}

	@ForType(SurfaceView.class)
	interface Real {
		@Direct
		void setVisibility(int visibility);
	}

	@Implementation
	protected void draw(Canvas canvas) {
		holder.show(canvas);
	}

	@Implementation
	protected void dispatchDraw(Canvas canvas) {
		holder.show(canvas);
	}

	/** A copy of the last frame posted, or null while none was. */
	public Bitmap getFrame() {
		synchronized (holder) {
			return holder.front == null ? null : holder.front.copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	private class Holder extends FakeSurfaceHolder {
		private Bitmap back, front;

		synchronized void resize(int w, int h) {
			int oldW = back == null ? 0 : back.getWidth(), oldH = back == null ? 0 : back.getHeight();
			if (w == oldW && h == oldH)
				return;
			boolean created = back == null;
			back = w > 0 && h > 0 ? Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888) : null;
			front = null;
			for (SurfaceHolder.Callback callback : getCallbacks()) {
				if (back == null)
					callback.surfaceDestroyed(this);
				else {
					if (created)
						callback.surfaceCreated(this);
					callback.surfaceChanged(this, PixelFormat.RGBA_8888, w, h);
				}
			}
		}

		@Override
		public synchronized Canvas lockCanvas() {
			return back == null ? null : new Canvas(back);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			if (back == null)
				return;
			Bitmap shown = front;
			front = back;
			back = shown != null ? shown : Bitmap.createBitmap(front.getWidth(), front.getHeight(), Bitmap.Config.ARGB_8888);
			view.postInvalidate();
		}

		@Override
		public synchronized Rect getSurfaceFrame() {
			return back == null ? new Rect() : new Rect(0, 0, back.getWidth(), back.getHeight());
		}

		synchronized void show(Canvas canvas) {
			if (front != null)
				canvas.drawBitmap(front, 0, 0, null);
		}
	}
}
