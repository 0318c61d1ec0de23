/*
 * Callbacks for snapshot bytes with size and file name, or a not-found code.
 */
package acti.tool.listener;

public interface EventSnapshotResultReceivedListener {
    void onSnapshotDataReceived(byte[] SnapshotData, int ImageWidth, int ImageHeight ,String Filename);
    void onSnapshotNotFound(int Code, int Type, String Detail);
}
