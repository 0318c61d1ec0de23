/*
 * Adapts AsyncTask to a listener object: onPreExecute, doInBackground and onPostExecute forward to
 * preExcutes, doInBackgrounds and onPostExecutes, so only the middle call runs off the main
 * thread.
 */
package acti.com.util;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import java.util.concurrent.Executor;

public class AsyTaskDelegate extends AsyncTask<Void, Void, Void> {
	private AsyTaskListener listener;

	public abstract static class AsyTaskListener {
		public void preExcutes() {
		}

		abstract public void doInBackgrounds();

		public void onPostExecutes() {
		}
	}

	public AsyTaskDelegate(AsyTaskListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		listener.preExcutes();
	}

	@Override
	protected Void doInBackground(Void... params) {
		// A task cancelled before its worker starts never calls doInBackgrounds.
		if (!this.isCancelled()) {
			listener.doInBackgrounds();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (!this.isCancelled()) {
			listener.onPostExecutes();
		}
	}

	@SuppressLint("NewApi")
	public void executes(Executor executor) {
		// Runs on the caller's executor rather than the default one.
		executeOnExecutor(executor, new Void[]{});
	}
}
