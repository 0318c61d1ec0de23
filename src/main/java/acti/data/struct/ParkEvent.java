/*
 * Event for one car park record. Its setEventString turns a code string into a localized string
 * resource id, which it keeps in EventString.
 */
package acti.data.struct;

import acti.android.ActiveMobileClient.libary.R;

public class ParkEvent extends Event {
	public String description;
	public String createdatetime;
	public String type;
	public String station;
	public String number;
	public String code;
	public int  EventString;

	/**
	 * Compares the exact text: "300" stores R.string.intercom, while " 300" matches nothing and
	 * stores 0. A null code throws NullPointerException.
	 */
	public void setEventString(String code){
		int runString = 0;
		if(code.equals("101")){
			runString = R.string.IU_detection;
		}else if(code.equals("300")){
			runString = R.string.intercom;
		}else if(code.equals("301")){
			runString = R.string.open_gate_manually;
		}else if(code.equals("302")){
			runString = R.string.open_gate_remotely;
		}else if(code.equals("201")){
			runString = R.string.fire_engine;
		}else if(code.equals("400")){
			runString = R.string.stop;
		}else if(code.equals("500")){
			runString = R.string.tailgate;
		}

		EventString = runString;
	}
}
