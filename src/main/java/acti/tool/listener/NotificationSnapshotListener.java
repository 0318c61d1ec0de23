/*
 * Callback that receives JPEG bytes together with the image file name.
 */
package acti.tool.listener;

public interface NotificationSnapshotListener {
    void onSnapshotDataReceived(byte[] jpegData, String imageFileName);
}
