/*
 * Shows a list in a slide-animated dialog with a title and a cancel control. Tapping a row reports
 * its position to the DialogInterface.OnClickListener given at construction, with the dialog
 * passed as the first argument. Callers set the title and adapter, then call show, which sizes the
 * window again each time before showing it. The constructor creates the dialog once and reuses it.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.UIAdjuster;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class ChannelSelector {

	private ViewGroup parent;
	private TextView title;
	private ListView list;
	private Dialog dialog;
	private Context act;
	private DialogInterface.OnClickListener listener;
	
	private LayoutParams params = new LayoutParams();
	
	public ChannelSelector(Context act, DialogInterface.OnClickListener listener)
	{
		this.act = act;
		this.listener = listener;
		initView();
		initDialog();
	}
	
	private void initView()
	{
		parent = (ViewGroup) LayoutInflater.from(act).inflate(R.layout.list_view_for_channel, null);
		title = (TextView) parent.findViewById(R.id.title);
		list = (ListView) parent.findViewById(R.id.list);
		
		parent.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Cancel only dismisses the dialog; the listener is not notified.
				dialog.dismiss();
			}
		});
	}
	
	public void setTitle(int resId)
	{
		title.setText(act.getResources().getString(resId));
	}
	
	public void setTitle(String title)
	{
		// Concatenating with "" makes a null title display as the text "null".
		this.title.setText(title+"");
	}
	
	private void initDialog()
	{
		if(dialog==null)
			dialog = new Dialog(act, R.style.DialogSlideAnim);
	}

	public void setAdapter(BaseAdapter adapter)
	{
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parentView, View itemView, int position, long id)
			{
				// A row tap does not dismiss the dialog; the listener must do that if it is
				// wanted.
				listener.onClick(dialog, position);
			}
		});
	}
	
	public Dialog show()
	{
		// The default width is 300 dp.
		return show(300);
	}
	
	public Dialog show(int size)
	{
		if(dialog!=null)
		{
			params.copyFrom(dialog.getWindow().getAttributes());
			// size is in dp and is converted to pixels by UIAdjuster; the height wraps the
			// content.
			params.width = (int) UIAdjuster.computeDIPtoPixel(act, size);
			params.height = LayoutParams.WRAP_CONTENT;
			params.gravity = Gravity.CENTER;
			dialog.getWindow().setAttributes(params);
			dialog.setContentView(parent);
			dialog.show();
		}
		return dialog;
	}
	
	public void dismiss()
	{
		if(dialog!=null)
			dialog.dismiss();
	}
}
