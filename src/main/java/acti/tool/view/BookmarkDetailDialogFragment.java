/*
 * Shows one bookmark read-only as a CustomFragmentDialog. initView inflates the bookmark layout
 * into contentLayout, swaps the edit fields for text views and fills them in from the bookmark.
 * The bookmark field is static, so newInstance and setData both set a single bookmark shared by
 * every instance, and whichever call ran last before initView decides what is shown. The back and
 * apply buttons both just dismiss.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.Bookmark;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.ProductInfo;
import acti.data.struct.Source;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BookmarkDetailDialogFragment extends CustomFragmentDialog implements View.OnClickListener{


	private TextView Creator;
	private TextView Device;
	private TextView Time;
	private TextView StartTime;
	private TextView EndTime;
	private TextView Name;
	private TextView Description;
	private ClearableEditText edit_Name;
	private EditText edit_Description;
	private ImageView StartArrow;
	private ImageView EndArrow;

	/**
	 * Static, so it belongs to the class and not to one fragment; a second newInstance replaces
	 * the bookmark for any instance not yet initialised.
	 */
	private static Bookmark bookmark;


	/**
	 * The bookmark is kept in the static field, not in fragment arguments, so initView reads
	 * whatever bookmark was set most recently.
	 */
	public static BookmarkDetailDialogFragment newInstance(Bookmark b){
		BookmarkDetailDialogFragment f = new BookmarkDetailDialogFragment();
		bookmark = b;
		return f;
	}

	/**
	 * Writes the same static field that newInstance sets, replacing the bookmark for every
	 * instance.
	 */
	public void setData(Bookmark bookmark1){
		if (this.bookmark != null){
			this.bookmark = null;
		}
		this.bookmark = bookmark1;
	}

	/**
	 * super.initView runs first because titleName, contentLayout, back and apply, used below, are
	 * inherited from CustomFragmentDialog.
	 */
	@Override
	protected void initView() {
		super.initView();
		titleName.setText(R.string.bookmark_detail_title);
		LayoutInflater factory = LayoutInflater.from(getActivity());
		// The layout is inflated with no parent and then added to contentLayout, so the lookups
		// below search its children through contentLayout.
		View myView = factory.inflate(R.layout.bookmark, null, false);
		contentLayout.addView(myView);

		Creator = (TextView) contentLayout.findViewById(R.id.creator_text);
		Device = (TextView) contentLayout.findViewById(R.id.device_text);
		Time = (TextView) contentLayout.findViewById(R.id.time_text);
		StartTime = (TextView) contentLayout.findViewById(R.id.start_time_text);
		EndTime = (TextView) contentLayout.findViewById(R.id.end_time_text);
		Name = (TextView) contentLayout.findViewById(R.id.name_text);
		Description = (TextView) contentLayout.findViewById(R.id.description_text);
		edit_Name = (ClearableEditText) contentLayout.findViewById(R.id.name_edit);
		edit_Description = (EditText) contentLayout.findViewById(R.id.description_edit);
		StartArrow = (ImageView) contentLayout.findViewById(R.id.start_time_arrow);
		EndArrow = (ImageView) contentLayout.findViewById(R.id.end_time_arrow);
		// Both edits lose their touch handling and focus, unlike BookmarkDetailDialog, which
		// removes the touch listener only from the name.
		edit_Name.setOnTouchListener(null);
		edit_Name.setFocusable(false);
		edit_Description.setOnTouchListener(null);
		edit_Description.setFocusable(false);
		edit_Name.setVisibility(View.GONE);
		edit_Description.setVisibility(View.GONE);
		Name.setVisibility(View.VISIBLE);
		Description.setVisibility(View.VISIBLE);
		StartArrow.setVisibility(View.GONE);
		EndArrow.setVisibility(View.GONE);

		back.setOnClickListener(this);
		apply.setOnClickListener(this);

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Name.setText(bookmark.name);
		if (bookmark.creator_src.equals("")){
			Creator.setText(bookmark.creator);
		}else{
			Creator.setText(bookmark.creator + " (" + bookmark.creator_src + ")");
		}
		Time.setText(bookmark.Time);
		if (bookmark.bookmarkstarttime.equals("0")){
			StartTime.setText("");
		}else{
			StartTime.setText(sdf.format(new Date(Long.parseLong(bookmark.bookmarkstarttime))));
		}
		if (bookmark.bookmarkendtime.equals("0")){
			EndTime.setText("");
		}else {
			EndTime.setText(sdf.format(new Date(Long.parseLong(bookmark.bookmarkendtime))));
		}

		// A null description is shown as an empty label.
		if (bookmark.description == null){
			Description.setText("");
		}else {
			Description.setText(bookmark.description);
		}
		// CMS and BKS both get the source-prefixed device label; any other server type shows "<id>
		// <name>".
		if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS 
				|| DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.BKS) {
			Device device = DataManager.getInstance().getDevice(bookmark.deviceId);
			Source source = DataManager.getInstance().getSource(device.getSourceId());
			Device.setText(source.getId() + " " + source.getName() + " " + device.getDeviceId() + " " + device.getName());
		}else
		{
			Device device = DataManager.getInstance().getDevice(bookmark.deviceId);
			Device.setText(device.getId() + " " + device.getName());
		}
	}

	/**
	 * The only views registered here are back and apply, and either one closes the dialog.
	 */
	@Override
	public void onClick(View v) {
		dismiss();
	}
}
