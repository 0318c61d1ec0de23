/*
 * Runs a bookmark-entry form inside a CustomDialog_new. The form shows the creator, the device and
 * a capture time, and lets the user pick optional start and end times through a
 * DateTimePickerDialog. setData must come before show, because setData calls initView, and
 * initView is the only place the view fields are looked up. initView restores the name, start, end
 * and description from DataManager's bookmark data and writes back the account, device id and
 * shown time. Each name or time change re-runs adjustPositiveButton, and the getters turn the time
 * labels back into epoch-millisecond strings.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;
import acti.tool.listener.ClearableEditTextListener;
import acti.tool.listener.OnDateTimeChangedListener;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class AddBookmarkDialog implements View.OnClickListener,
		OnDateTimeChangedListener,ClearableEditTextListener {

	private DialogInterface.OnClickListener listener;
	private DialogInterface.OnClickListener cancelListener;
	private Context context;
	private CustomDialog_new bookmarkDialog2;
	private DateTimePickerDialog TimeDialog;
	private TextView Creator;
	private TextView Device;
	private TextView Time;
	private TextView StartTime;
	private TextView EndTime;
	private ClearableEditText Name;
	private EditText Description;
	private ImageView StartArrow;
	private ImageView EndArrow;
	private ImageButton StartTimeClean;
	private ImageButton EndTimeClean;
	private RelativeLayout StartTimeFrame;
	private RelativeLayout EndTimeFrame;
	private Button PositiveButton;
	private acti.data.struct.Device device;
	private String acc;
	private long bookmarkTime;
	private boolean isStart;
	/**
	 * Pattern shared by the capture-time label and all three time getters; any text in Time,
	 * StartTime or EndTime that does not match it comes back from its getter as "0".
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	public AddBookmarkDialog(Context context,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnClickListener cancelListener) {

	}

	/**
	 * Only builds the dialog and the picker and hands the listener and the bookmark layout to
	 * setParameters; no views are looked up until setData runs initView.
	 */
	public AddBookmarkDialog(Context context, View.OnClickListener listener) {
		this.context = context;
		bookmarkDialog2 = new CustomDialog_new(context);
		TimeDialog = new DateTimePickerDialog(context);
		bookmarkDialog2.setParameters(
						context.getResources().getString(R.string.setBookmark_title),R.layout.bookmark,
						listener,false);

	}

	/**
	 * Each call re-runs initView, which clears the fields and re-registers the listeners before
	 * restoring saved values.
	 */
	public void setData(String acc, acti.data.struct.Device device, long bookmarkTime) {
		this.acc = acc;
		this.bookmarkTime = bookmarkTime;
		this.device = device;
		initView();
	}

	/**
	 * Name is set after the dialog opens, from the saved "Name" entry if any, otherwise blank.
	 */
	public void show(){
		bookmarkDialog2.show();
		if (DataManager.getInstance().getBookMarkData("Name")!=null) {
			Name.setText(DataManager.getInstance().getBookMarkData("Name"));
		} else {
			Name.setText("");
		}


	}
	private void initView() {
		View v = bookmarkDialog2.getV();
		Creator = (TextView) v.findViewById(R.id.creator_text);
		Device = (TextView) v.findViewById(R.id.device_text);
		Time = (TextView) v.findViewById(R.id.time_text);
		StartTime = (TextView) v.findViewById(R.id.start_time_text);
		EndTime = (TextView) v.findViewById(R.id.end_time_text);
		Name = (ClearableEditText) v.findViewById(R.id.name_edit);
		Description = (EditText) v.findViewById(R.id.description_edit);
		StartArrow = (ImageView) v.findViewById(R.id.start_time_arrow);
		EndArrow = (ImageView) v.findViewById(R.id.end_time_arrow);
		StartTimeClean = (ImageButton) v.findViewById(R.id.start_time_clean);
		EndTimeClean = (ImageButton) v.findViewById(R.id.end_time_clean);
		StartTimeFrame = (RelativeLayout) v.findViewById(R.id.start_time_frame);
		EndTimeFrame = (RelativeLayout) v.findViewById(R.id.end_time_frame);
		// Fields are cleared first so only the saved values restored further down reappear.
		Name.setText("");
		Creator.setText(acc);
		StartTime.setText("");
		EndTime.setText("");
		Description.setText("");

		if (DataManager.getInstance().getBookMarkData("bookmarkTime") != null){
			Time.setText(DataManager.getInstance().getBookMarkData("bookmarkTime"));
		} else {
			Time.setText(sdf.format(bookmarkTime));
		}

		// With a source id the label reads "<source id> <source name> <device id> <device name>".
		if (device.getSourceId() != null) {//流量源
			Source source = DataManager.getInstance().getSource(device.getSourceId());
			Device.setText(source.getId() + " " + source.getName() + " " + device.getDeviceId() + " " + device.getName());
		}else{//一般設備
			Device.setText(device.getId() + " " + device.getName());
		}

		// Name edits reach afterTextChanged, picker results reach onFinalDateTime, and frame and
		// clear-button clicks reach onClick.
		Name.setListener(this);
		TimeDialog.setOnDateTimeChangedListener(this);
		StartTimeClean.setOnClickListener(this);
		EndTimeClean.setOnClickListener(this);
		StartTimeFrame.setOnClickListener(this);
		EndTimeFrame.setOnClickListener(this);
		// Default state is arrow visible and clear button hidden; a restored time below swaps the
		// two.
		StartArrow.setVisibility(View.VISIBLE);
		StartTimeClean.setVisibility(View.INVISIBLE);
		EndArrow.setVisibility(View.VISIBLE);
		EndTimeClean.setVisibility(View.INVISIBLE);
		// Runs while both times are blank, so both labels get BookmarkHint.
		adjustTimeHint();

		DataManager.getInstance().putBookMarkData("acc",acc);
		DataManager.getInstance().putBookMarkData("deviceID",device.getId());
		DataManager.getInstance().putBookMarkData("bookmarkTime",Time.getText().toString());

		// An empty saved value means the user cleared that time in onClick, so only non-empty
		// values are restored.
		if ((DataManager.getInstance().getBookMarkData("StartTime") != null)
				&&(DataManager.getInstance().getBookMarkData("StartTime").length()>0)){
			StartTime.setText(DataManager.getInstance().getBookMarkData("StartTime"));
			StartTimeClean.setVisibility(View.VISIBLE);
			StartArrow.setVisibility(View.INVISIBLE);
			adjustPositiveButton();
		}
		if ((DataManager.getInstance().getBookMarkData("EndTime") != null)
				&&(DataManager.getInstance().getBookMarkData("EndTime").length()>0)){
			EndTime.setText(DataManager.getInstance().getBookMarkData("EndTime"));
			EndTimeClean.setVisibility(View.VISIBLE);
			EndArrow.setVisibility(View.INVISIBLE);
			adjustPositiveButton();
		}
		if ((DataManager.getInstance().getBookMarkData("Description") != null)
				&&(DataManager.getInstance().getBookMarkData("Description").length()>0)){
			Description.setText(DataManager.getInstance().getBookMarkData("Description"));
		}

		// Runs after any adjustPositiveButton call above, so apply starts enabled; the next name
		// or time change re-evaluates it.
		bookmarkDialog2.setApply(true);
	}

	/**
	 * Blanks the name and description only when DataManager holds no saved value under that key,
	 * so restored drafts stay on screen.
	 */
	public void clien(){
		if (Name.getText().toString().length()>0 &&
				DataManager.getInstance().getBookMarkData("Name") == null) {
			Name.setText("");
		}

		if (Description.getText().toString().length()>0 &&
				DataManager.getInstance().getBookMarkData("Description") == null) {
			Description.setText("");
		}

	}

	/**
	 * Clears the name and description text but leaves DataManager's bookmark data alone, so saved
	 * times still come back on the next initView.
	 */
	public void dismiss(){
		if (bookmarkDialog2 != null){
			bookmarkDialog2.dismiss();
		}
		if (Name.getText().toString().length()>0) {
			Name.setText("");
		}

		if (Description.getText().toString().length()>0) {
			Description.setText("");
		}
	}

	public boolean isShow(){
		if (bookmarkDialog2 != null){
			return bookmarkDialog2.isShow();
		} else {
			return false;
		}
	}

	/**
	 * A frame tap opens the picker only when it is not already open; isStart records which label
	 * onFinalDateTime should fill.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.start_time_frame
				|| v.getId() == R.id.end_time_frame){
			if (!TimeDialog.isShowing()) {
				if (v.getId() == R.id.start_time_frame) {
					isStart = true;
					// The start picker opens one second before bookmarkTime and the end picker one
					// second after; e.g. bookmarkTime 1,000,000 gives 999,000 and 1,001,000.
					TimeDialog.show(bookmarkTime -1000);
				}else if (v.getId() == R.id.end_time_frame) {
					isStart = false;
					TimeDialog.show(bookmarkTime +1000);
				}
			}
		}
		else if(v.getId() == R.id.start_time_clean){
			// Storing "" rather than leaving the old entry stops initView from restoring the
			// cleared time.
			StartTime.setText("");
			StartArrow.setVisibility(View.VISIBLE);
			StartTimeClean.setVisibility(View.INVISIBLE);
			adjustPositiveButton();
			DataManager.getInstance().putBookMarkData("StartTime","");
		}else if(v.getId() == R.id.end_time_clean){
			EndTime.setText("");
			EndArrow.setVisibility(View.VISIBLE);
			EndTimeClean.setVisibility(View.INVISIBLE);
			adjustPositiveButton();
			DataManager.getInstance().putBookMarkData("EndTime","");
		}
	}

	@Override
	public void onFinalDateTime(String finalDate, String finalTime) {
		if (isStart){
			StartTime.setText(finalDate + " " + finalTime);
			StartTimeClean.setVisibility(View.VISIBLE);
			StartArrow.setVisibility(View.INVISIBLE);
			DataManager.getInstance().putBookMarkData("StartTime",(finalDate + " " + finalTime));
		}else {
			EndTime.setText(finalDate + " " + finalTime);
			EndTimeClean.setVisibility(View.VISIBLE);
			EndArrow.setVisibility(View.INVISIBLE);
			DataManager.getInstance().putBookMarkData("EndTime",(finalDate + " " + finalTime));
		}
		adjustPositiveButton();
	}

	public String getName(){
		return Name.getText().toString().trim();
	}
	public String getCreator(){
		return (String) Creator.getText();
	}
	/**
	 * For a source-linked device on any server type except BKS this returns the device id within
	 * the source; otherwise it returns the device's own id.
	 */
	public String getDevice(){
		if ((device.getSourceId() != null)
				&& DataManager.getInstance().getProductInfo().getProduct()!= ProductInfo.ServerType.BKS) {
			return device.getDeviceId();
		}else{
			return device.getId();
		}
	}
	/**
	 * A parse failure or an empty label leaves time at 0, so the result is "0".
	 */
	public String getTime(){
		long time = 0;
		try {
			time = sdf.parse(Time.getText().toString()).getTime();
		} catch (ParseException e) {
		}
		return String.valueOf(time);
	}
	public String getStartTime(){
		long time = 0;
		try {
			time = sdf.parse(StartTime.getText().toString()).getTime();
		} catch (ParseException e) {
		}
		return String.valueOf(time);
	}
	public String getEndTime(){
		long time = 0;
		try {
			time = sdf.parse(EndTime.getText().toString()).getTime();
		} catch (ParseException e) {
		}
		return String.valueOf(time);
	}
	public String getDescription(){
		return Description.getText().toString();
	}

	/**
	 * Apply is enabled only for a non-blank trimmed name with both times set or both empty; e.g.
	 * name "Door", start set, end empty gives "x" and "0", so apply is disabled.
	 */
	private void adjustPositiveButton(){
		adjustTimeHint();
		if (getName().length()>0){
			if ((getStartTime().equals("0") && getEndTime().equals("0")) ||
					(!getStartTime().equals("0") && !getEndTime().equals("0"))){
				bookmarkDialog2.setApply(true);
			}else {
				bookmarkDialog2.setApply(false);
			}
		}else{
			bookmarkDialog2.setApply(false);
		}
	}

	/**
	 * When only one time is set, the other gets the required hint; when both are set the hints are
	 * left as they are.
	 */
	private void adjustTimeHint(){
		if (getStartTime().equals("0") && getEndTime().equals("0")){
			StartTime.setHint(R.string.BookmarkHint);
			EndTime.setHint(R.string.BookmarkHint);
		}else if (!getStartTime().equals("0") && getEndTime().equals("0")) {
			EndTime.setHint(R.string.fieldRequiredHintStr);
		} else if (getStartTime().equals("0") && !getEndTime().equals("0")) {
			StartTime.setHint(R.string.fieldRequiredHintStr);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, ClearableEditText view) {

	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}

	/**
	 * Each name edit re-checks the apply button, so clearing the name disables it.
	 */
	@Override
	public void afterTextChanged(Editable s, ClearableEditText view) {
		adjustPositiveButton();
	}
}
