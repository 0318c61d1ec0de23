/*
 * Media frame holder: type code, frame rate, rotation, index, length and data bytes, plus GPS data
 * and a special-frame flag.
 */
package acti.data.struct;

public class Frame
{
	public static final int VIDEO_H264 = 1;
	
	public static final int END = 201;
	
	public static final int AUDIO_PCM = 100;
	
	public static final int AUDIO_AAC = 101;
	
	public GPSAttribute GPSAttribute;
	
	public int type;
	
	public byte frameRate;
	
	public byte videoRotation;
	
	public int index;
	
	public int length;
	
	public byte[] data;
	
	public boolean isSpecialFrame = false;
}
