/*
 * Extends Event with a camera event's fields, all kept as public strings with no conversion.
 */
package acti.data.struct;

public class CameraEvent extends Event {

	public String active;
	public String code;
	public String id;

	public String streamId;
	public String sender;
	public String port;
	public String Bias;
	public String DaylightBias;
	public String confidence;
	public String licensePlateNumber;
	public String Identification_SN;
	

}
