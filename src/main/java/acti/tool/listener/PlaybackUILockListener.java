/*
 * Callbacks that lock the UI for a compose id, unlock it, and report the lock status.
 */
package acti.tool.listener;

public interface PlaybackUILockListener {
		public void LockUI(int composeId);
		public void UnLockUI();
		public boolean getLockUIStatus();
}
