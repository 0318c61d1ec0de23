/*
 * Holds the IP, account, password, HTTP port and timeout for a connection and lets Android pass it
 * between components as a Parcel. writeToParcel and CREATOR write and read the five strings in one
 * fixed order, so the two must stay in step.
 */
package acti.data.struct;

import android.os.Parcel;
import android.os.Parcelable;

public class ConnectionAttribute implements Parcelable{
	private String ip;
	private String account;
	private String password;
	private String HTTPPort;
	private String Timeout;
	
	//#########################
	//    IP
	//#########################
	public void setIP(String ip) {
		this.ip = ip;
	}
	
	public String getIP(){
		return ip;
	}

	//#########################
	//    Account
	//#########################
	public void setAccount(String account) {
		this.account = account;
	}
	
    public String getAccount(){
    	return account;
    }
    
    //#########################
    //    Password
    //#########################
    public void setPassword(String password) {
		this.password = password;
	}
	
    public String getPassword(){
    	return password;
    }
    
    //#########################
    //    HTTPPort
    //#########################
    public void setHTTPPort(String HTTPPort){
    	this.HTTPPort = HTTPPort;
    }
    
    public String getHTTPPort(){
    	return HTTPPort;
    }
    
    //#########################
    //    Timeout
    //#########################
    public void setTimeout(String Timeout){
    	this.Timeout = Timeout;
    }
    
    public String getTimeout(){
    	return Timeout;
    }
    
	/**
	 * Returns 0 because only strings are written and no file descriptors are involved.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order is ip, account, password, HTTPPort, Timeout. A new field must go at the same
		// position in createFromParcel; otherwise every later value shifts into the wrong field.
		dest.writeString(ip);
		dest.writeString(account);
		dest.writeString(password);
		dest.writeString(HTTPPort);
		dest.writeString(Timeout);
	}
	
	public static final Parcelable.Creator<ConnectionAttribute> CREATOR = new Parcelable.Creator<ConnectionAttribute>(){

		@Override
		public ConnectionAttribute createFromParcel(Parcel in) {
			ConnectionAttribute attribute =new ConnectionAttribute();
			attribute.ip 			= in.readString();
			attribute.account 		= in.readString();
			attribute.password 		= in.readString();
			attribute.HTTPPort 		= in.readString();
			attribute.Timeout 		= in.readString();
			
			return attribute;
		}

		@Override
		public ConnectionAttribute[] newArray(int size) {
			return new ConnectionAttribute[size];
		}
		
	};
	
}
