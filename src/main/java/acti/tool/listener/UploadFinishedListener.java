package acti.tool.listener;

/**
 * Callback that reports a finished upload together with its type code.
 */
public interface UploadFinishedListener {
	void onUploadFinished(int type);
}
