package acti.com.framework;

import acti.android.ActiveMobileClient.libary.R;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Container that DialogFragmentManager shows; its CommonFragment screens are swapped in
 * R.id.fragment_container. Shown with setShowsDialog(false) it lies over the activity content.
 * The back key goes to the current screen's OnKeyBackistener.
 */
public class CommonDialogFragment extends DialogFragment {
	private CommonFragment currentCommonFragment;
	private DialogFragmentManager.FragmentType fragmentType;

	public void setCurrentCommonFragment(CommonFragment fragment) {
		currentCommonFragment = fragment;
	}

	public void setFragmentType(DialogFragmentManager.FragmentType type) {
		fragmentType = type;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean showsDialog = getShowsDialog();
		// DialogFragment.onCreate turns the dialog on for any fragment added without a container
		// view; the caller's choice is kept on a first start (a restore reads the saved one).
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null)
			setShowsDialog(showsDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout frame = new FrameLayout(getActivity()) {
			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && currentCommonFragment != null) {
					currentCommonFragment.OnKeyBackistener(event.getKeyCode(), event);
					return true;
				}
				return super.dispatchKeyEvent(event);
			}
		};
		frame.setId(R.id.fragment_container);
		frame.setFocusableInTouchMode(true);
		// Touches that no screen view takes stop here instead of reaching the activity below.
		frame.setClickable(true);
		if (!getShowsDialog())
			((ViewGroup) getActivity().findViewById(android.R.id.content)).addView(frame);
		return frame;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState == null) {
			// First show: put in the screen of this container's type, with its arguments.
			DialogFragmentManager.getInstance().changeFragment(fragmentType, null, getArguments());
		} else {
			// Recreated by the FragmentManager, which also restores the current screen.
			DialogFragmentManager.getInstance().setRefreshDialogFragment(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Keeps back key events coming through this container.
		getView().requestFocus();
	}

	@Override
	public void onDestroyView() {
		if (!getShowsDialog() && getView().getParent() != null)
			((ViewGroup) getView().getParent()).removeView(getView());
		super.onDestroyView();
	}
}
