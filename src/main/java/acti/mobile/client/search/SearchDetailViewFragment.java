/*
 * Shows the details of one stored POS search result, either an invoice or an action, in a dialog.
 * Callers set the record key and size flag through the setters before the dialog is shown.
 * onCreate picks the dialog style, and onCreateView inflates the layout and binds the views.
 * onActivityCreated then restores saved state and calls initView. initView loads the event through
 * the shared search helper, turns it into display rows with getDetailData, and draws those rows
 * into detailFrame with adjustInvoice or adjustAction. The key and the size flag survive
 * recreation under the bundle keys "DBIndex" and "mIsLarge".
 */
package acti.mobile.client.search;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.POSEvent;
import acti.tool.db.SearchDBHelper;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SearchDetailViewFragment extends DialogFragment implements View.OnClickListener{

	private LayoutInflater mInflater;
	/**
	 * Rows built by getDetailData. The first row is always the code "4" header that carries the
	 * event type, and the last is always the code "5" footer.
	 */
	private ArrayList<POSEvent> detailData;
	private LinearLayout detailFrame;
	private TextView detailTitle;
	private ImageView back;
	private SearchDBHelper DBHelper;
	/**
	 * Key used to look up the event. It must be set through setDBIndex before the fragment is
	 * shown, or come back from saved state, before initView runs.
	 */
	private String DBIndex;
	private boolean mIsLarge;
	/**
	 * Height in pixels of every drawn row, from 30 dip. initView computes it before either render
	 * method uses it.
	 */
	private int _30Dip2Pixel;

	public void setDBIndex(String DBIndex) {
		this.DBIndex = DBIndex;
	}

	/**
	 * Chooses the theme in onCreate, so it only has an effect when called before onCreate runs.
	 */
	public void setIsLarge(boolean isLarge) {
		this.mIsLarge = isLarge;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated fragment starts with default fields, so the saved flag replaces what the
		// setter gave.
		if (savedInstanceState != null && savedInstanceState.containsKey("mIsLarge")) {
			mIsLarge = savedInstanceState.getBoolean("mIsLarge");
		}
		// setStyle has to run here, before the dialog is built. Large uses the base dialog theme,
		// and otherwise the dialog fills the screen.
		if (mIsLarge) {
			setStyle(DialogFragment.STYLE_NO_TITLE, R.style.BaseDialogFragmentTheme);
        } else {
        	setStyle(DialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogStyle);
        }
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
	
		// Taps outside the dialog do not close it. The back image is the in-view way to dismiss.
		dialog.setCanceledOnTouchOutside(false);
		
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mInflater = inflater;
		ViewGroup rootView = (ViewGroup) mInflater.inflate(R.layout.pos_search_detail, container, false);
		
		detailTitle = (TextView) rootView.findViewById(R.id.searchDetailTitle);
		detailFrame = (LinearLayout) rootView.findViewById(R.id.detail_frame);
		back = (ImageView) rootView.findViewById(R.id.back);
		back.setOnClickListener(this);
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

    	// State is restored before initView because the lookup needs DBIndex. This runs after
    	// onCreateView, so the bound views already exist when initView fills them.
    	if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("DBIndex")) {
            	DBIndex = savedInstanceState.getString("DBIndex");
            }
            if (savedInstanceState.containsKey("mIsLarge")) {
            	mIsLarge = savedInstanceState.getBoolean("mIsLarge");
            }
    	}
    	initView();
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
    	outState.putString("DBIndex", DBIndex);
    	outState.putBoolean("mIsLarge", mIsLarge);
	}	
	
	private void initView(){

		DBHelper = DataManager.getInstance().getSearchResultPerferences().DBHelper;
		
		// The stored object is cast to POSEvent, and its fields are read afterwards without null
		// checks.
		POSEvent event = (POSEvent) DBHelper.getDataFromBeforeTable(DBIndex);
    	detailData = getDetailData(event);
		_30Dip2Pixel = JUtil.dip2px(getActivity(), 30.0F);

		// The header row copies the event type. Only "Invoice" gets the invoice layout, and any
		// other type is drawn as an action.
		if (detailData.get(0).type.equals("Invoice")) {
			detailTitle.setText(R.string.invoice_detail);
			adjustInvoice();

		} else {
			detailTitle.setText(R.string.action_detail);
			adjustAction();

		}
		
	}

	/**
	 * Builds the row list in a fixed order: header "4", invoice number "0" (omitted when the
	 * number is "0"), date/time "1", cashier "2", station "3", then the body, then footer "5".
	 * Codes are numeric strings that the render methods parse with Integer.valueOf.
	 */
	private ArrayList<POSEvent> getDetailData(POSEvent event) {

		ArrayList<POSEvent> data = new ArrayList<POSEvent>();
		POSEvent temp = null;

		temp = new POSEvent();
		temp.type = event.type;
		temp.deviceId = event.deviceId;
		temp.code = "4";
		data.add(temp);
		
		if (!event.InvoiceNumber.equals("0")) {
			temp = new POSEvent();
			temp.deviceId = event.deviceId;
			temp.code = "0";
			temp.infoString = getString(R.string.invoice) + " : "
					+ event.InvoiceNumber;
			data.add(temp);
		}
		
		temp = new POSEvent();
		temp.deviceId = event.deviceId;
		temp.code = "1";
		temp.infoString = getString(R.string.date_time) + " : " + event.Time;
		data.add(temp);

		temp = new POSEvent();
		temp.deviceId = event.deviceId;
		temp.code = "2";
		temp.infoString = getString(R.string.cashier) + " : " + event.cashierID;
		data.add(temp);

		temp = new POSEvent();
		temp.deviceId = event.deviceId;
		temp.code = "3";
		temp.infoString = getString(R.string.station) + " : " + event.stationID;
		data.add(temp);

		if (event.type.equals("Action")) {
			
			// For actions the event itself becomes the body row, so its own code selects one of
			// adjustAction's event cases such as 1105.
			data.add(event);

		} else {

			if (event.description != null) {

				// parse description
				StringBuilder description = new StringBuilder();
				description.append(event.description);

				// Each loop iteration cuts the text up to and including the next newline. Text
				// after the last newline therefore never becomes a row.
				int col = description.indexOf("\n");
				int count = 0;

				String line = "";

				// A missing symbol, or the literal text "null", falls back to "$". This changes
				// the passed event itself.
				if (event.currencyUnitSymbol == null
						|| event.currencyUnitSymbol.equals("null")) {
					event.currencyUnitSymbol = "$";
				}

				while (col != -1) {
					line = description.substring(0, col + 1);
					description.delete(0, col + 1);
					temp = new POSEvent();
					temp.deviceId = event.deviceId;

					// Lines before the first line with a colon become plain code "6" rows. That
					// first colon line becomes "8", and every later line becomes "7", whether or
					// not it has a colon. Example: "Shop\nTotal: 12.5\nThanks\n" gives 6, 8, 7.
					if ((count == 0 && line.contains(":")) || (count != 0)) {

						if (count == 0) {
							temp.code = "8";
							count++;
						} else {
							temp.code = "7";
						}

						// Only the text before the first colon and the text between the first and
						// second colon are used. Example: "Total: 12.5\n" gives label "Total" and
						// price "$12.50". Double.valueOf ignores the surrounding whitespace and
						// the newline; a non-numeric value is shown as its trimmed text.
						String[] values = line.split(":");
						temp.infoString = values[0].trim();

						if (values.length > 1) {
							try {
								temp.price = event.currencyUnitSymbol
										+ String.format("%.2f",
												Double.valueOf(values[1])).trim();
							} catch (NumberFormatException e) {
								temp.price = values[1].trim();
							}
						}

						data.add(temp);

					} else {

						temp.code = "6";
						temp.description = line;
						data.add(temp);

					}

					col = description.indexOf("\n");
				}
			}
		}

		// Footer row that closes the frame opened by the code "4" header.
		temp = new POSEvent();
		temp.deviceId = event.deviceId;
		temp.code = "5";
		data.add(temp);

		return data;
	}

	/**
	 * Draws each row as a new list item. The item is inflated without a parent, so full-width, 30
	 * dip layout params are set explicitly. Codes 0 to 5 match adjustInvoice, and event codes
	 * build their text from event fields. An unlisted code shows only the event string.
	 */
	private void adjustAction() {

		POSEvent item = null;

		for (int i = 0; i < detailData.size(); i++) {
			item = detailData.get(i);

			View v = mInflater.inflate(R.layout.pos_list_item, null);
			v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, _30Dip2Pixel));
			TextView txtEvent = (TextView) v.findViewById(R.id.event_text);
			TextView descriptionText = (TextView) v.findViewById(R.id.description_text);
			RelativeLayout background = (RelativeLayout) v.findViewById(R.id.background);
			RelativeLayout _background = (RelativeLayout) v.findViewById(R.id.event_frame);
			background.setVisibility(View.VISIBLE);
			_background.setVisibility(View.VISIBLE);

			txtEvent.setTextColor(Color.BLACK);
			txtEvent.setTypeface(null, Typeface.NORMAL);
			background.setBackgroundColor(Color.WHITE);
			descriptionText.setGravity(Gravity.LEFT);

			String event = "";
			String description = "";

			// EventString holds a string resource id, and 0 means the row has no label.
			if (item.EventString != 0) {
				event = getString(item.EventString);
			}

			switch (Integer.valueOf(item.code)) {

			case 0:
			case 1:
			case 2:
				description = "" + item.infoString;
				break;

			case 3:
				description = "" + item.infoString;
				background.setBackgroundResource(R.drawable.border_bottom);
				break;

			case 4:
				// Header and footer rows hide the event frame and show only a 5dp top or bottom
				// border, framing the list between them.
				_background.setVisibility(View.GONE);
				background.setBackgroundResource(R.drawable.border_top_5dp);
				break;

			case 5:
				_background.setVisibility(View.GONE);
				background.setBackgroundResource(R.drawable.border_bottom_5dp);
				break;

			case 1100:
			case 1102:
				description = "  " + item.description + "  "
						+ item.quantity + "  " + item.extendedPrice;
				break;

			case 1101:
				description = "  " + item.description + "  "
						+ item.quantity;
				break;

			case 1103:
				// The original price is preferred as the starting value, followed by " - " and the
				// new price.
				if (item.originalPrice != null) {
					description = "  " + item.description + "  "
							+ item.originalPrice + " - " + item.newPrice;
				} else {
					description = "  " + item.description + "  "
							+ item.price + " - " + item.newPrice;
				}
				break;

			case 1105:
				description = "  " + item.paymentMethod;

				// The tender amount is preferred over the payment amount. When both are null only
				// the method is shown.
				if (item.tenderAmount != null) {
					description += "  " + item.tenderAmount;
				} else if (item.paymentAmount != null) {
					description += "  " + item.paymentAmount;
				}

				break;

			case 1108:
			case 1109:
				description = "  " + item.cashierID;
				break;

			case 1112:
				description = "  " + item.InvoiceNumber;

				// Event codes 1112 and 1202 draw the label in red.
				txtEvent.setTextColor(Color.RED);
				break;

			case 1113:
				description = "  " + item.stationID + "  "
						+ item.InvoiceNumber;
				break;

			case 1114:
			case 1115:
				description = "  " + item.InvoiceNumber;
				break;

			case 1202:
				description = "  " + item.cashierID;

				txtEvent.setTextColor(Color.RED);
				break;

			case 1251:
				description = "  " + item.totalCounted;
				break;

			case 1301:
			case 1305:
				description = "";
				if (item.description != null) {
					description = "  " + item.description;
				} 
				description += "  " + item.discountPercentage;

				break;

			case 1302:
			case 1306:
				description = "";
				if (item.description != null) {
					description = "  " + item.description;
				}

				if (item.discountAmount != null) {
					description += "  " + item.discountAmount;
				} else if (item.extendedPrice != null) {
					description += "  " + item.extendedPrice;
				}

				break;

			case 1104:
			case 1303:
			case 1313:
				description = "";
				if (item.description != null) {
					description = "  " + item.description;
				}

				// The percentage is preferred over the unit price, and the discount amount over
				// the extended price. Each pair contributes at most one value, with the quantity
				// between them.
				if (item.discountPercentage != null) {
					description += "  " + item.discountPercentage;
				} else if (item.price != null) {
					description += "  " + item.price;
				}

				if (item.quantity != null) {
					description += "  " + item.quantity;
				}

				if (item.discountAmount != null) {
					description += "  " + item.discountAmount;
				} else if (item.extendedPrice != null) {
					description += "  " + item.extendedPrice;
				}
				break;

			case 1106:
			case 1304:
			case 1314:
				description = "";
				if (item.description != null) {
					description = "  " + item.description;
				}

				if (item.discountAmount != null) {
					description += "  " + item.discountAmount;
				} else if (item.price != null) {
					description += "  " + item.price;
				}

				if (item.quantity != null) {
					description += "  " + item.quantity;
				}

				break;
				
			case 1312:
				description = "";
				if (item.description != null) {
					description = "  " + item.description;
				}

				description += "  " + item.discountAmount;
			
				break;

			case 1351:
			case 1352:
				description = "  " + item.cashierID + "  " + item.paymentMethod;

				if (item.tenderAmount != null) {
					description += "  " + item.tenderAmount;
				} else if (item.paymentAmount != null) {
					description += "  " + item.paymentAmount;
				}

				break;
				
			default:
				break;
			}

			txtEvent.setText(event);
			descriptionText.setText(description);

			detailFrame.addView(v);

		}
	}

	/**
	 * Uses the same row setup and codes 0 to 5 as adjustAction. It adds the parsed description
	 * codes: 6 shows the raw line, while 7 and 8 append the label to the event text and
	 * right-align the price.
	 */
	private void adjustInvoice() {

		POSEvent item = null;

		for (int i = 0; i < detailData.size(); i++) {
			item = detailData.get(i);
			View v = mInflater.inflate(R.layout.pos_list_item, null);
			v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, _30Dip2Pixel));
			TextView txtEvent = (TextView) v.findViewById(R.id.event_text);
			TextView descriptionText = (TextView) v.findViewById(R.id.description_text);
			RelativeLayout background = (RelativeLayout) v.findViewById(R.id.background);
			RelativeLayout _background = (RelativeLayout) v.findViewById(R.id.event_frame);
			background.setVisibility(View.VISIBLE);
			_background.setVisibility(View.VISIBLE);

			txtEvent.setTextColor(Color.BLACK);
			txtEvent.setTypeface(null, Typeface.NORMAL);
			background.setBackgroundColor(Color.WHITE);
			descriptionText.setGravity(Gravity.LEFT);

			String event = "";
			String description = "";
			if (item.EventString != 0) {
				event = getString(item.EventString);
			}
			
			switch (Integer.valueOf(item.code)) {

			case 0:
			case 1:
			case 2:
				description = "" + item.infoString;
				break;

			case 3:
				description = "" + item.infoString;
				background.setBackgroundResource(R.drawable.border_bottom);
				break;

			case 4:
				_background.setVisibility(View.GONE);
				background.setBackgroundResource(R.drawable.border_top_5dp);
				break;

			case 5:
				_background.setVisibility(View.GONE);
				background.setBackgroundResource(R.drawable.border_bottom_5dp);
				break;

			case 6:
				description = item.description;
				break;

			case 7:
				event += item.infoString;
				// A code "7" line without a colon has no price, so it shows an empty value
				// instead.
				description = item.price != null ? item.price : "";
				descriptionText.setGravity(Gravity.RIGHT);
				break;

			case 8:
				event += item.infoString;
				description = "" + item.price;
				descriptionText.setGravity(Gravity.RIGHT);
				// The top border marks the first priced line, which separates the header text
				// lines from the price lines below it.
				background.setBackgroundResource(R.drawable.border_top);
				break;

			default:
				break;
			}

			txtEvent.setText(event);
			descriptionText.setText(description);

			detailFrame.addView(v);
		}
	}

	@Override
	public void onClick(View v) {
		// The fragment is registered only on the back image, and the id check leaves any other
		// view ignored.
		if (v.getId() == R.id.back) {
			dismiss();
		}
		
	}
}
