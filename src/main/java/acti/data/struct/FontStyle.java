/*
 * Public font settings: color, size, one of six positions, dwell time and display row.
 */
package acti.data.struct;

public class FontStyle
{
	public enum FontPosition
	{
		Top_Left,//0
		Top,//1
		Top_Right,//2
		Bottom_Left,//3
		Bottom,//4
		Bottom_Right;//5
	}
	
	public int FontColor;
	public short FontSize;
	public FontPosition Position;
	public short DisplayDwellTime;
	public byte DisplayRow;
}
