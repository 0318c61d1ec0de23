/*
 * Event for one POS transaction record, with its amounts, identifiers and times held as strings
 * and a list of transaction info lines. It also turns a numeric event code into the id of a
 * localized string resource, which it stores in EventString.
 */
package acti.data.struct;

import acti.android.ActiveMobileClient.libary.R;

import java.io.Serializable;
import java.util.ArrayList;

public class POSEvent extends Event implements Serializable{

	public String description;
	public String change;
	public String createDateTime;
	public String price;
	public String quantity;
	public String tenderAmount;
	public String totalCounted;
	public String posTable;
	public String paymentMethod;
	public String paymentAmount;
	public String discountAmount;
	public String discountPercentage;
	public String extendedPrice;
	public String subCheck;
	public String grandtotal;
	public String currencyUnitSymbol;
	public String originalPrice;
	public String newPrice;
	public String stationID;
	public String InvoiceNumber;
	public String code;
	public int	  EventString;
	public String cashierID;
	public String type;
	public String timeStamp;
	public String receiptTime;
	public ArrayList<String> transactionInfo;
	public String infoString;


	/**
	 * Parses the text as a decimal int and picks the matching R.string id; for example, "1105"
	 * stores R.string.payment. Codes 1104 and 1106 share one resource, as do 1301 and 1302, 1303
	 * and 1304, 1305 and 1306, and 1313 and 1314. Any code without a case leaves EventString at 0.
	 * The parameter hides the infoString field, and this method does not set that field.
	 */
	public void setEventString(String infoString){
		int runString = 0;
		// Integer.valueOf throws NumberFormatException for null, empty or non-numeric text, and
		// EventString then keeps its previous value.
		int res = Integer.valueOf(infoString);
		switch(res){
			case 1100:
				runString = R.string.add;
				break;
			case 1101:
				runString = R.string.remove;
				break;
			case 1102:
				runString = R.string.quantity_changed;
				break;
			case 1103:
				runString = R.string.price_changed;
				break;
			case 1104:
				runString = R.string.discount;
				break;
			case 1105:
				runString = R.string.payment;
				break;
			case 1106:
				runString = R.string.discount;
				break;
			case 1108:
				runString = R.string.clock_in;
				break;
			case 1109:
				runString = R.string.clock_out;
				break;
			case 1111:
				runString = R.string.completed_invoice;
				break;
			case 1112:
				runString = R.string.void_invoice;
				break;
			case 1113:
				runString = R.string.new_invoice;
				break;
			case 1114:
				runString = R.string.resume_invoice;
				break;
			case 1115:
				runString = R.string.suspend_invoice;
				break;
			case 1202:
				runString = R.string.drawer_Opened;
				break;
			case 1251:
				runString = R.string.cash_count;
				break;
			case 1351:
				runString = R.string.cash_in;
				break;
			case 1352:
				runString = R.string.cash_out;
				break;
			case 1301:
				runString = R.string.total_discount;
				break;
			case 1302:
				runString = R.string.total_discount;
				break;
			case 1303:
				runString = R.string.auto_discount;
				break;
			case 1304:
				runString = R.string.auto_discount;
				break;
			case 1305:
				runString = R.string.auto_total_discount;
				break;
			case 1306:
				runString = R.string.auto_total_discount;
				break;
			case 1312:
				runString = R.string.cancel_promotion;
				break;
			case 1313:
				runString = R.string.promotion;
				break;
			case 1314:
				runString = R.string.promotion;
				break;
		}
		EventString = runString;
	}
}
