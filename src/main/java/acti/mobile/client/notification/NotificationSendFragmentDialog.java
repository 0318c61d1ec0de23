/*
 * Runs a two-page dialog: the user checks notification targets (topics, groups, users) in a
 * searchable list, then types a description and sends it. The status field and the ViewFlipper
 * child index share the values 0 (targets page) and 1 (description page); adjustPage syncs the
 * flipper to status, and showNext/showPrevious move between pages. Each target's checked flag
 * lives in slot 0 of its Element's event filter array, so the full list and the filtered list see
 * the same state. The dialog registers itself with the NotificationHandler singleton, which
 * receives the checked elements on send and calls back for loading, errors and toasts.
 */
package acti.mobile.client.notification;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.ErrorMessageDialog;
import acti.com.util.JUtil;
import acti.com.util.ProgressDialogFragment;
import acti.com.util.SingleDialog;
import acti.com.util.UIAdjuster;
import acti.data.struct.Element;
import acti.tool.listener.ClearableEditTextListener;
import acti.tool.listener.NotificationSendedListener;
import acti.tool.view.BaseView;
import acti.tool.view.ClearableEditText;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

/**
 * One instance handles button clicks, description typing, search-box changes and the notify
 * callbacks from NotificationHandler.
 */
public class NotificationSendFragmentDialog extends DialogFragment implements BaseView ,View.OnClickListener,NotificationSendedListener, TextWatcher ,ClearableEditTextListener {
	/*Variables*/
	private final int Description_MaxLength = 128;
	/**
	 * Also used as ViewFlipper child indices, so the page order in the layout must match these
	 * values.
	 */
	private final int Target_Settings = 0;
	private final int Description_Settings = 1;
	private String str_Topic = "Topic";
	private String str_Mobile = "Mobile";
	/**
	 * Read from the arguments in onResume and written back in onPause, so it survives pause and
	 * resume through the arguments Bundle.
	 */
	private TargetMode targetMode;
	private int status;
	/**
	 * Recomputed from allData by adjustNext on every toggle, so the increment or decrement in the
	 * row listener is overwritten right away.
	 */
	private int listCheckCounter;
	private boolean isSendSuccess;
	
	/*Array*/
	private ArrayList<Element> listData;
	/**
	 * Holds every target; listData is the filtered subset shown by the adapter and holds the same
	 * Element references.
	 */
	private ArrayList<Element> allData;
	
	/*Object*/
	private Object lock;
	/**
	 * Adapter reads of listData synchronize on this object.
	 */
	private SingleDialog singleDialog;
	private DeviceListAdapter deviceListAdapter;
	private ListCheckedChangedListener listCheckedChangedListener;
	protected ProgressDialogFragment loading = null;
	private InputMethodManager imm;//open or close keyboard
	
	/*String*/
	private String deviceType;
	private String deviceID;
	private String deviceUID;
	private String itemID;
	private String itemUID;
	
	/*ImageView*/
	private ImageView send;
	private ImageView back;
	private ImageView backToReset;
	private ImageView next;

	/*TextView*/
	private TextView listTitle;
	private TextView txtCounting;

	/*EditText*/
	private EditText description;
	private ClearableEditText searchText;
	
	/*ViewFlipper*/
	private ViewFlipper viewFlipper;
	private LinearLayout listFrame;
	private LinearLayout descriptionFrame;
	
	/*List*/
	private ListView list;
	
	/*Inflate*/
	protected View layoutView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// The layout is inflated before the arguments are read, because initShow looks up views in
		// layoutView.
		this.layoutView = inflater.inflate(R.layout.notification_send_new, container, false);
	
		//Device Infomation.
		this.deviceType = getArguments().getString("deviceType");
		if(this.deviceType==null){
			this.deviceType="";
		}
		this.deviceID = getArguments().getString("deviceId");
		if(this.deviceID ==null){
			this.deviceID="";
		}
		this.deviceUID = getArguments().getString("deviceUID");
		if(this.deviceUID ==null){
			this.deviceUID="";
		}
		this.itemID= getArguments().getString("itemId");
		if(this.itemID==null){
			this.itemID="";
		}
		this.itemUID= getArguments().getString("itemUID");
		if(this.itemUID==null){
			this.itemUID="";
		}
		// The handler is a singleton, so this dialog becomes the current target of its send
		// callbacks and UI calls.
		NotificationHandler.getInstance().setSendedListener(this);
		NotificationHandler.getInstance().setBaseView(this);
		
		initShow();

		return this.layoutView;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On devices without the large-layout flag, the dialog uses a full-screen style.
		if(!getActivity().getResources().getBoolean(R.bool.large_layout)){
			setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialogStyle);
		}
	}
	
	private void initShow(){
		this.list = (ListView)this.layoutView.findViewById(R.id.list);

		this.back = (ImageView)this.layoutView.findViewById(R.id.back);
		this.backToReset = (ImageView)this.layoutView.findViewById(R.id.back_to_reset);
		
		this.next = (ImageView)this.layoutView.findViewById(R.id.next);
		this.send = (ImageView)this.layoutView.findViewById(R.id.send);

		this.searchText = (ClearableEditText)this.layoutView.findViewById(R.id.search_text);
		this.txtCounting= (TextView)this.layoutView.findViewById(R.id.txt_counting);
		
		this.viewFlipper = (ViewFlipper)this.layoutView.findViewById(R.id.viewflipper);
		this.description = (EditText)this.layoutView.findViewById(R.id.description);
		
		this.listFrame = (LinearLayout)this.layoutView.findViewById(R.id.list_frame);
		this.descriptionFrame = (LinearLayout)this.layoutView.findViewById(R.id.description_frame);
	
		this.back.setOnClickListener(this);
		this.backToReset.setOnClickListener(this);
		this.send.setOnClickListener(this);
		this.next.setOnClickListener(this);
		this.searchText.setOnClickListener(this);
		
		this.singleDialog = new SingleDialog(getActivity());
		this.lock = new Object();
		
		listData = new ArrayList<Element>();
		deviceListAdapter = new DeviceListAdapter();
		list.setAdapter(deviceListAdapter);
		listCheckedChangedListener = new ListCheckedChangedListener();
		allData = new ArrayList<Element>();
		// List order is topics, then groups, then users, and the unfiltered list keeps that order.
		allData.addAll(NotificationHandler.getInstance().getTopicList());
		allData.addAll(NotificationHandler.getInstance().getGroupList());
		allData.addAll(NotificationHandler.getInstance().getUserList());
		listData = new ArrayList<Element>();
		listData.addAll(allData);
	}
	
	private class DeviceListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			synchronized (lock) {
				return listData.size();
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			synchronized (lock) {
				ViewHolder holder = null;
				if(convertView==null){
					// A new row is inflated only when there is no recycled view; otherwise the
					// holder stored in its tag is reused.
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.notification_send_list_item,null);
					holder = new ViewHolder();
					holder.check = (CheckBox)convertView.findViewById(R.id.ckecker);
					holder.icon = (ImageView)convertView.findViewById(R.id.icon);
					holder.text = (TextView)convertView.findViewById(R.id.text);
					convertView.setTag(holder);	
				}else{
					holder = (ViewHolder)convertView.getTag();
				}

				convertView.setBackgroundResource(R.drawable.item_middle_bg);

				holder.text.setText(listData.get(position).getName());
				JUtil.setTextEllipsizeToEndForListView(holder.text);

				// The icon follows the element's struct type; Mobile entries share the user icon.
				if(listData.get(position).getStructType() == Element.StructType.Topic){
					holder.icon.setBackgroundResource(R.drawable.topic_2x);
				}else if(listData.get(position).getStructType() == Element.StructType.UserGroup){
					holder.icon.setBackgroundResource(R.drawable.user_group_2x);
				}else if(listData.get(position).getStructType() == Element.StructType.User || listData.get(position).getStructType() == Element.StructType.Mobile){
					holder.icon.setBackgroundResource(R.drawable.user_2x);
				}
				// The checkbox ignores touches, so the row click listener is the only way to
				// toggle it.
				holder.check.setClickable(false);
				holder.check.setChecked(listData.get(position).getFilter().getEventFilterEnable()[0]);
				// The row's view id is set to its position so ListCheckedChangedListener can map
				// the click back to listData.
				convertView.setId(position);
				convertView.setOnClickListener(listCheckedChangedListener);
				return convertView;
			}
		}
	}
	
	private class ViewHolder {
		public CheckBox check;
		public ImageView icon;
		public TextView text;
	}
	
	private class ListCheckedChangedListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			int position = v.getId();
			ViewHolder holder = (ViewHolder)v.getTag();
			CheckBox check = holder.check;
			// Flips the shared flag on the Element; because listData and allData hold the same
			// objects, the change also shows in allData.
			listData.get(position).getFilter().getEventFilterEnable()[0] = !listData.get(position).getFilter().getEventFilterEnable()[0];
			check.setChecked(listData.get(position).getFilter().getEventFilterEnable()[0]);
			if(listData.get(position).getFilter().getEventFilterEnable()[0]){
				listCheckCounter++;
			}else{
				listCheckCounter--;
			}
			// Refreshes the count and the Next button state after each toggle.
			adjustNext();
		}
	}
	
	private void adjustNext(){
		// Counts over allData, not listData, so checked targets hidden by the search still enable
		// Next; e.g. 2 checked anywhere give 2 and Next stays enabled.
		listCheckCounter = 0;
		for(int i =0;i<allData.size();i++){
			if(allData.get(i).getFilter().getEventFilterEnable()[0]){
				listCheckCounter = listCheckCounter + 1;
			}
		}
		if(listCheckCounter >0){
			next.setEnabled(true);
		}else{
			next.setEnabled(false);
		}
	}
	
	private void adjustPage(){
		// Any status other than 1 shows the targets page.
		if(this.status == Description_Settings){
			viewFlipper.setDisplayedChild(Description_Settings);
		}else{
			viewFlipper.setDisplayedChild(Target_Settings);
		}
		adjustNext();
	}

	@Override
	public void onResume() {
		super.onResume();

		this.description.addTextChangedListener(this);
		// Called directly so the counter shows the current length before any typing.
		afterTextChanged(this.description.getEditableText());
		this.searchText.setListener(this);
		// Re-applies the search filter to the saved text, rebuilding listData on each resume.
		this.searchText.afterTextChanged(this.searchText.getEditableText());
		// getStatus indexes values() directly, so a stored value outside 0..3 throws
		// ArrayIndexOutOfBoundsException.
		this.targetMode = TargetMode.getStatus(getArguments().getInt("TargetsMode", 0));
		this.status = getArguments().getInt("Status", 0);
		adjustPage();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saves page and mode into the arguments so onResume restores the same page.
		getArguments().putInt("TargetsMode", this.targetMode.ordinal());
		getArguments().putInt("Status", this.status);
		getArguments().putInt("CurrentItem", this.list.getFirstVisiblePosition());
	}

	@Override
	public void onClick(View v) {
		int viewid = v.getId();
		if(viewid==R.id.back){
			dismiss();
		}else if(viewid==R.id.back_to_reset){
			UIAdjuster.closeKeyBoard(getActivity());
			// Going back only acts on the description page; on the targets page it just closes the
			// keyboard.
			if(this.status!=Target_Settings){
				this.imm = (InputMethodManager)searchText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm.isActive(this.description))
					this.imm.hideSoftInputFromWindow(this.description.getWindowToken(), 0);
				showPrevious();
			}
		}else if(viewid==R.id.next){
			this.imm = (InputMethodManager)searchText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard if the search field is using it before the page slides.
			if(imm.isActive(this.searchText.getEditText()))
				this.imm.hideSoftInputFromWindow(this.searchText.getEditText().getWindowToken(), 0);
			if(this.status!=Description_Settings){
				showNext();
			}
		}else if(viewid==R.id.send){
			UIAdjuster.closeKeyBoard(getActivity());
			ArrayList<Element> sendData = new ArrayList<Element>();
			// Collects from allData so checked targets filtered out of view are still sent.
			for(int i=0;i<allData.size();i++){
				if(allData.get(i).getFilter().getEventFilterEnable()[0]){
					sendData.add(allData.get(i));
				}
			}
			// Sends the checked targets with the device and item fields and the description text;
			// the result comes back through the listener and view methods below.
			NotificationHandler.getInstance().notify(sendData,this.deviceType, this.deviceID,this.deviceUID, this.itemID,this.itemUID,this.description.getText().toString());
		}
	}
	
	private void showNext() {
		Animation in = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
		Animation out = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
		this.viewFlipper.setInAnimation(in);
		this.viewFlipper.setOutAnimation(out);
		this.viewFlipper.showNext();
		// Keeps status in step with the flipper so onPause saves the right page.
		this.status = Description_Settings;
	}

	private void showPrevious() {
		Animation in = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
		Animation out = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
		this.viewFlipper.setInAnimation(in);
		this.viewFlipper.setOutAnimation(out);
		this.viewFlipper.showPrevious();
		this.status = Target_Settings;
	}

	@Override
	public void onNotifySuccess() {
		// Only records success; closing the dialog happens in showToastLong.
		this.isSendSuccess = true;
	}
	
	@Override
	public void onNotifyFail(){
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Shows the current length against the maximum, e.g. "12/128".
		this.txtCounting.setText(String.valueOf(s.toString().length()) + "/" + String.valueOf(this.Description_MaxLength));
	}

	@Override
	public void afterTextChanged(Editable s, ClearableEditText v) {
		// Blank or whitespace-only input restores the full list; otherwise it keeps names that
		// contain the raw search text, ignoring case, e.g. "lab" matches "Main Lab".
		if(s.toString().trim().length()==0){
			listData.clear();
			listData.addAll(allData);
			
		}else{
			listData.clear();
			String key = searchText.getText().toString();
			
			for(int i=0;i<allData.size();i++){
				if(StringUtils.containsIgnoreCase(allData.get(i).getName(), key)){
					listData.add(allData.get(i));
				}
			}
		}
		// The ListView redraws from the rebuilt listData.
		deviceListAdapter.notifyDataSetChanged();
	}

	@Override
	public void beforeTextChanged(CharSequence s, ClearableEditText v) {
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {	
	}
	
	@Override
	public void onAlarmSuccess() {
	}

	@Override
	public void onAlarmFail(){
	}

	/**
	 * Shows an error message dialog.
	 * @param title is dialog title.
	 * @param message is dialog Message.
	 * @param listenerPositiveBtn is ClickListener.
	 */
	@Override
	public void showErrorMessage(String title, String message, DialogInterface.OnClickListener listenerPositiveBtn) {
		// The dialog is shown with the fragment tag "dialog".
		android.app.DialogFragment newFragment = ErrorMessageDialog.newInstance(title, message,listenerPositiveBtn);
	    newFragment.show(getFragmentManager(), "dialog");
	}
	
	public enum TargetMode {
		All, Topics, Groups, Users;
		
		/**
		 * Maps an ordinal back to a constant: 0 All, 1 Topics, 2 Groups, 3 Users.
		 */
		public static TargetMode getStatus(int value) {
			TargetMode[] modes = TargetMode.values();
			return modes[value];
		}
	}

	@Override
	public void showLoading() {
		// Looks the progress fragment up by tag so repeated calls do not stack several spinners.
		loading = (ProgressDialogFragment)getFragmentManager().findFragmentByTag("ProgressDialogFragment");
		if(loading==null){
			loading = ProgressDialogFragment.newInstance("",false);
			loading.show(getFragmentManager(), "ProgressDialogFragment");
			// Adds the fragment at once so that a cancelLoading that follows can find it by tag.
			getFragmentManager().executePendingTransactions();
		}
	}
	
	@Override
	public void cancelLoading() {
		loading = (ProgressDialogFragment)getFragmentManager().findFragmentByTag("ProgressDialogFragment");
		if(loading!=null){
			// Dismissing with state loss allowed works even after the activity has saved its
			// state.
			loading.dismissAllowingStateLoss();
			getFragmentManager().executePendingTransactions();
		}
	}

	/*
	 * Show Message Toast Long Display time.
	 */
	@Override
	public void showToastLong(String msg) {
		Toast.makeText(getActivity(),msg, Toast.LENGTH_LONG).show();
		// The flag is set just before the check, so every long toast closes this dialog.
		this.isSendSuccess = true;
		if(isSendSuccess)
			dismiss();
	}

	@Override
	public void showToastShort(String msg) {
	}
}
