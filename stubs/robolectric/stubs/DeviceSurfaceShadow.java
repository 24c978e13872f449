/*
 * Stand-in for the device's drawing surface under Robolectric, registered for every run in
 * robolectric.properties. Robolectric's own SurfaceView shadow hands out a holder whose
 * lockCanvas() returns null and never calls its callbacks; this one gives a Canvas over a Bitmap
 * of the view's size, and calls surfaceCreated and surfaceChanged when the laid-out size first
 * appears or changes, after the layout pass, as a device does. As on a device, the surface is
 * destroyed when the view leaves its window, and lockCanvas() then returns null.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;

@Implements(SurfaceView.class)
public class DeviceSurfaceShadow extends ShadowSurfaceView {
	@RealObject SurfaceView view;
	final Holder holder = new Holder();
	volatile Bitmap bitmap;
	/** How many frames were posted to the surface. */
	public volatile int frames;

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/**
	 * Called by SurfaceView when it is laid out. As on a device, the callbacks come after the
	 * layout pass, so a callback that changes the layout gets a new pass.
	 */
	@Implementation
	protected void updateSurface() {
		int w = view.getWidth(), h = view.getHeight();
		if (w == 0 || h == 0
				|| (bitmap != null && w == bitmap.getWidth() && h == bitmap.getHeight())) return;
		boolean created = bitmap == null;
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		view.post(() -> {
			for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
				if (created) callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, PixelFormat.RGBA_8888, w, h);
			}
		});
	}

	@Implementation
	protected void onDetachedFromWindow() {
		bitmap = null;
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceDestroyed(holder);
		}
	}

	class Holder extends FakeSurfaceHolder {
		@Override
		public Canvas lockCanvas() {
			Bitmap surface = bitmap;
			return surface == null ? null : new Canvas(surface);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			frames++;
		}
	}
}
