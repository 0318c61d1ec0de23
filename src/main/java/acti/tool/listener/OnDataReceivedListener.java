/*
 * Callbacks that receive image bytes with a flag, or a Bitmap with optional snapshot, fishmode and
 * video-format values.
 */
package acti.tool.listener;

import android.graphics.Bitmap;

public interface OnDataReceivedListener {
	void onImageDataReceived(byte[] imageData, String flag);
	void onBitmapReceived(Bitmap bitmap);
	void onBitmapReceived(Bitmap bitmap, boolean isSnapshot, byte fishmode);
	void onBitmapReceived(Bitmap bitmap, byte fishmode, byte videoFormat);
}
