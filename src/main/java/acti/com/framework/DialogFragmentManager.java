/*
 * Keeps one shared record of container dialog fragments and swaps content screens inside them.
 * showDialogFragment creates or reuses a CommonDialogFragment, shows it under the type's name and
 * stores it in the map. changeFragment then runs the nested handler at once. The handler finds the
 * container for the type's group, builds a new content fragment and commits it into that
 * container's child fragment manager. The seven types fall into a tv wall group and a main client
 * group, so several types share one container, and fields carry the last animator and last
 * committed content between calls.
 */
package acti.com.framework;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.tvwall.TvWallListDialogFragment;
import acti.mobile.client.ViewSelectionDialogFragment;
import acti.mobile.client.site.MainMobileClientDialogFragment;
import acti.mobile.client.site.NotificationServerSettingDialogFragment;
import acti.mobile.client.site.SiteEditDialogFragment;
import acti.mobile.client.tvwallmapper.TvWallLayoutSelectDialogFragment;
import acti.mobile.client.tvwallmapper.TvWallScreenSelectDialogFragment;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.HashMap;

/**
 * This class is used for managing fragment.
 */

public class DialogFragmentManager {

	/**
	 * Created on demand by getInstance and created again after setInstanceNull clears it.
	 */
	private static DialogFragmentManager instance;
	/**
	 * Container from the latest showDialogFragment call; checkShowing reads only this one.
	 */
	private CommonDialogFragment mCommonDialogFragment;
	private TvWallListDialogFragment tvWallDialog;
	private MyHandler myHandler;
	/**
	 * showDialogFragment stores containers under the type's own name, while the other lookups use
	 * the group key from getFragmentMapKey. Those lookups therefore find a container only when it
	 * was shown as TvWallList or MainMoblieClient.
	 */
	private HashMap<String, CommonDialogFragment> mCommonDialogFragmentMap;
	private TvWallScreenSelectDialogFragment tvWallScreenSelectDialog;
	private TvWallLayoutSelectDialogFragment tvWallLayoutSelectDialogFragment;
	private MainMobileClientDialogFragment mainMobileClientDialogFragment;
	private ViewSelectionDialogFragment viewSelectionDialogFragment;
	private NotificationServerSettingDialogFragment notificationServerSettingDialogFragment;
	/**
	 * Set by changeFragment and read by replaceFragment within the same synchronous call; null
	 * applies no custom animation.
	 */
	private Animator mAnimator;
	private SiteEditDialogFragment siteEditDialogFragment;
	/**
	 * Last content fragment committed by replaceFragment.
	 */
	private CommonFragment currentCommonFragment;
	public static int needChangePage;

	public enum FragmentType {
		TvWallList, TvWallScreenSelect, TvWallLayoutSelect, MainMoblieClient, SiteEdit, ViewSelection, NotificationServerSetting
	};

	public enum Animator {
		NEXT, PREVIOUS
	};

	/**
	 * The Handler binds to the constructing thread's looper, but changeFragment calls
	 * handleMessage directly, so messages run on the caller's thread.
	 */
	public DialogFragmentManager() {
		if (myHandler == null)
			myHandler = new MyHandler();
		if (mCommonDialogFragmentMap == null)
			mCommonDialogFragmentMap = new HashMap<String, CommonDialogFragment>();

	}

	public static DialogFragmentManager getInstance() {
		if (instance == null)
			instance = new DialogFragmentManager();
		return instance;
	}

	/**
	 * The next getInstance builds a fresh, empty map and forgets every registered container;
	 * System.gc only requests a collection.
	 */
	public static void setInstanceNull() {
		instance = null;
		System.gc();
	}

	/**
	 * Shows the common DialogFragment for the given type, creating it if it
	 * is not cached yet.
	 * 
	 * @param fragmentManager
	 * @param fragmentType
	 * @param mBundle
	 */
	public void showDialogFragment(FragmentManager fragmentManager,
			FragmentType fragmentType, Bundle mBundle) {

		// Lookup uses the exact type name, not the group key, so showing SiteEdit registers under
		// "SiteEdit" rather than "MainMoblieClient".
		if (!mCommonDialogFragmentMap.containsKey(fragmentType.name()))
			mCommonDialogFragment = new CommonDialogFragment();
		else
			mCommonDialogFragment = mCommonDialogFragmentMap.get(fragmentType
					.name());
		Log.e("sam", "DDDDDDD");
		// A cached container is shown again only while it is not added.
		if (!mCommonDialogFragment.isAdded()) {
			Log.e("sam", "XXXXXXXXXXXXXXXXX");
			// With showsDialog false no Dialog window is created, and show() commits an add
			// transaction tagged with the type name.
			mCommonDialogFragment.setShowsDialog(false);
			mCommonDialogFragment.setArguments(mBundle);
			mCommonDialogFragment.setFragmentType(fragmentType);
			mCommonDialogFragment.show(fragmentManager, fragmentType.name());
			// The tag is the name just passed to show, so the map key matches the lookup key
			// above.
			mCommonDialogFragmentMap.put(mCommonDialogFragment.getTag(),
					mCommonDialogFragment);
		}
	}

	/**
	 * Returns true when nothing was shown yet or the latest container has no Dialog object, and
	 * false whenever one exists, showing or not; isShowing is only logged.
	 */
	public boolean checkShowing() {
		if (mCommonDialogFragment == null)
			return true;
		else {
			if (mCommonDialogFragment.getDialog() == null) {
				Log.e("sam", "mCommonDialogFragment==null");
				return true;
			} else {
				Log.e("sam",
						"getDialog"
								+ mCommonDialogFragment.getDialog().isShowing());
				return false;
			}
		}

	}

	public void changeFragment(FragmentType fragmentType, Animator mAnimator,
			Bundle mBundle) {
		Message mMessage = new Message();
		mMessage.setData(mBundle);
		this.mAnimator = mAnimator;
		// The ordinal travels in what and is decoded with values()[what] in the handler; for
		// example, SiteEdit becomes 4 and maps back to SiteEdit.
		mMessage.what = fragmentType.ordinal();
		// The call is direct and synchronous, so the transaction is committed and mAnimator is
		// still the value just set when this returns.
		myHandler.handleMessage(mMessage);
	}

	public void commonDialogDismiss(FragmentType fragmentType) {
		// Uses the group key, so dismissing ViewSelection dismisses the MainMoblieClient
		// container; an absent entry does nothing.
		if (mCommonDialogFragmentMap.get(getFragmentMapKey(fragmentType)) != null)
			mCommonDialogFragmentMap.get(getFragmentMapKey(fragmentType))
					.dismiss();
	}

	public CommonDialogFragment getCommonDialogFragment(
			FragmentType fragmentType) {
		return mCommonDialogFragmentMap
				.containsKey(getFragmentMapKey(fragmentType)) ? mCommonDialogFragmentMap
				.get(getFragmentMapKey(fragmentType)) : null;
	}

	/**
	 * Registers under the fragment's own tag, replacing any earlier entry with that tag.
	 */
	public void setRefreshDialogFragment(CommonDialogFragment mfragment) {
		mCommonDialogFragmentMap.put(mfragment.getTag(), mfragment);
	}

	public void clearStatus(CommonDialogFragment mfragment) {
		// After removal, the next showDialogFragment with this tag creates a new container.
		mCommonDialogFragmentMap.remove(mfragment.getTag());
	}

	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			FragmentType fragmentType = FragmentType.values()[msg.what];
			// The container for the type's group must already be in the map; otherwise get returns
			// null and this chain throws NullPointerException.
			FragmentTransaction mTransaction = (mCommonDialogFragmentMap
					.get(getFragmentMapKey(fragmentType))).getChildFragmentManager()
					.beginTransaction();

			switch (fragmentType) {
			case TvWallList:
				// Every case builds a new instance, so isAdded is false and replaceFragment always
				// performs the replace. The same instance is then recorded in the container as its
				// current content.
				tvWallDialog = new TvWallListDialogFragment();
				Log.e("sam", "tvWallDialog.show");
				replaceFragment(tvWallDialog, msg.getData(), mTransaction);
				mCommonDialogFragmentMap.get(
						getFragmentMapKey(fragmentType))
						.setCurrentCommonFragment(tvWallDialog);
				break;
			case TvWallLayoutSelect:
				tvWallLayoutSelectDialogFragment = new TvWallLayoutSelectDialogFragment();
				Log.e("sam", "tvWallLayoutSelectDialogFragment.show");
				replaceFragment(tvWallLayoutSelectDialogFragment,
						msg.getData(), mTransaction);
				mCommonDialogFragmentMap.get(
						getFragmentMapKey(fragmentType))
						.setCurrentCommonFragment(
								tvWallLayoutSelectDialogFragment);
				break;
			case TvWallScreenSelect:
				tvWallScreenSelectDialog = new TvWallScreenSelectDialogFragment();
				Log.e("sam", "TvWallScreenSelect.show");
				replaceFragment(tvWallScreenSelectDialog, msg.getData(),
						mTransaction);
				mCommonDialogFragmentMap.get(
						getFragmentMapKey(fragmentType))
						.setCurrentCommonFragment(tvWallScreenSelectDialog);
				break;
			case MainMoblieClient:
				mainMobileClientDialogFragment = new MainMobileClientDialogFragment();
				Log.e("sam", "mainMobileClientDialogFragment.show");
				replaceFragment(mainMobileClientDialogFragment, msg.getData(),
						mTransaction);
				mCommonDialogFragmentMap.get(
						getFragmentMapKey(fragmentType))
						.setCurrentCommonFragment(mainMobileClientDialogFragment);
				break;
			case SiteEdit:
				siteEditDialogFragment = new SiteEditDialogFragment();
				Log.e("sam", "mainMobileClientDialogFragment.show");
				replaceFragment(siteEditDialogFragment, msg.getData(),
						mTransaction);
				mCommonDialogFragmentMap.get(
						getFragmentMapKey(fragmentType))
						.setCurrentCommonFragment(siteEditDialogFragment);
				break;
			case ViewSelection:
				viewSelectionDialogFragment = new ViewSelectionDialogFragment();
				Log.e("sam", "ViewSelectionDialogFragment.show");
				replaceFragment(viewSelectionDialogFragment, msg.getData(),
						mTransaction);
				mCommonDialogFragmentMap.get(
						getFragmentMapKey(fragmentType))
						.setCurrentCommonFragment(viewSelectionDialogFragment);
				break;
			// getFragmentMapKey has no case for this type, so its default sends it to the
			// MainMoblieClient container.
			case NotificationServerSetting:
				notificationServerSettingDialogFragment = new NotificationServerSettingDialogFragment();
				Log.e("sam",
						"NotificationServerSettingDialogFragment.show");
				replaceFragment(notificationServerSettingDialogFragment,
						msg.getData(), mTransaction);
				mCommonDialogFragmentMap.get(
						getFragmentMapKey(fragmentType))
						.setCurrentCommonFragment(
								notificationServerSettingDialogFragment);
				break;
			default:
				break;
			}

		}
	}

	/**
	 * Collapses each type to its container's key: TvWallScreenSelect gives "TvWallList", and
	 * SiteEdit or any unlisted type gives "MainMoblieClient".
	 */
	private static String getFragmentMapKey(FragmentType fragmentType) {
		switch (fragmentType) {
		case TvWallList:
		case TvWallLayoutSelect:
		case TvWallScreenSelect:
			return FragmentType.TvWallList.name();
		case MainMoblieClient:
		case SiteEdit:
		case ViewSelection:
			return FragmentType.MainMoblieClient.name();
		default:
			return FragmentType.MainMoblieClient.name();
		}
	}

	private void replaceFragment(CommonFragment mCommonFragment,
			Bundle mBundle, FragmentTransaction mTransaction) {

		// Arguments are set before the commit so the fragment has them when it is created.
		mCommonFragment.setArguments(mBundle);

		if (mTransaction != null) {
			// Custom animations apply only to operations added after them, so they must be set
			// before the replace.
			if (mAnimator != null) {
				if (mAnimator == Animator.NEXT)
					mTransaction
							.setCustomAnimations(
									R.animator.silde_in_right_animator,
									R.animator.silde_out_left_animator);
				else if (mAnimator == Animator.PREVIOUS)
					mTransaction
							.setCustomAnimations(
									R.animator.silde_in_left_animator,
									R.animator.silde_out_right_animator);
			}
			if (!mCommonFragment.isAdded()) {
				mTransaction
						.replace(R.id.fragment_container, mCommonFragment,
								mCommonFragment.getClass().getName());
				// The commit runs later on the main thread and is allowed even after state is
				// saved. currentCommonFragment is therefore updated before the transaction
				// actually executes.
				mTransaction.commitAllowingStateLoss();
				currentCommonFragment = mCommonFragment;
			}
		}

	}

	public void setCrrentCommonFragment(CommonFragment mCommonFragment) {
		// Routes a fragment to its group's container by comparing its tag with class names; a null
		// tag throws, other tags are ignored, and currentCommonFragment is left unchanged.
		if (mCommonFragment.getTag().equals(
				MainMobileClientDialogFragment.class.getName()) || mCommonFragment.getTag().equals(
						ViewSelectionDialogFragment.class.getName()) || mCommonFragment.getTag().equals(
								SiteEditDialogFragment.class.getName()) || mCommonFragment.getTag().equals(
										NotificationServerSettingDialogFragment.class.getName())) {
			Log.e("sam", "Tag:" + mCommonFragment.getTag());
			if (mCommonDialogFragmentMap.get(FragmentType.MainMoblieClient
					.name()) != null)
				mCommonDialogFragmentMap.get(
						FragmentType.MainMoblieClient.name())
						.setCurrentCommonFragment(mCommonFragment);
		} else if (mCommonFragment.getTag().equals(
				TvWallListDialogFragment.class.getName())
				|| mCommonFragment
						.getTag()
						.equals(TvWallScreenSelectDialogFragment.class
								.getName())
				|| mCommonFragment
						.getTag()
						.equals(TvWallLayoutSelectDialogFragment.class
								.getName())) {
			if (mCommonDialogFragmentMap.get(FragmentType.TvWallList.name()) != null)
				mCommonDialogFragmentMap.get(FragmentType.TvWallList.name())
						.setCurrentCommonFragment(mCommonFragment);
			Log.e("sam", "Tag:" + mCommonFragment.getTag());
		}

	}

	/**
	 * Null until replaceFragment has committed a fragment.
	 */
	public CommonFragment getuCrrentCommonFragment() {
		return currentCommonFragment;
	}
}
