package acti.com.framework;

import acti.com.util.ProgressDialogFragment;
import acti.com.util.SingleDialog;
import acti.tool.view.BaseView;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

/**
 * Base of the screens shown inside a CommonDialogFragment; the fragment counterpart of JActivity.
 * onActivityCreated calls onFirstTimeLaunched on a fresh start, or onRestoreState with the bundle
 * that onSaveState filled when the fragment is recreated.
 */
public abstract class CommonFragment extends Fragment implements BaseView {
	protected SingleDialog singleErrorDialog;
	private ProgressDialogFragment loading;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		singleErrorDialog = new SingleDialog(getActivity());
		if (savedInstanceState == null) {
			onFirstTimeLaunched();
		} else {
			// A recreated fragment registers itself again with its container.
			DialogFragmentManager.getInstance().setCrrentCommonFragment(this);
			onRestoreState(savedInstanceState);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		onSaveState(outState);
	}

	protected void onFirstTimeLaunched() {
	}

	protected void onRestoreState(Bundle savedInstanceState) {
	}

	protected void onSaveState(Bundle outState) {
	}

	/**
	 * Gets every back key event (down and up) while this is the container's current screen.
	 */
	protected void OnKeyBackistener(int keyCode, KeyEvent event) {
	}

	public View findViewById(int id) {
		return getView().findViewById(id);
	}

	@Override
	public void showLoading() {
		if (loading == null) {
			loading = ProgressDialogFragment.newInstance("", false);
			loading.show(getActivity().getFragmentManager(), "ProgressDialogFragment");
		}
	}

	@Override
	public void cancelLoading() {
		if (loading != null) {
			loading.dismissAllowingStateLoss();
			loading = null;
		}
	}

	@Override
	public void showErrorMessage(String title, String message, DialogInterface.OnClickListener listener) {
		singleErrorDialog.showMessage(title, message, listener);
	}

	@Override
	public void showToastShort(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void showToastLong(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}
}
