package acti.tool.recording;

/**
 * Plain holder of recording settings with package-private fields and no behaviour.
 */
public class VideoQuality
{
	
	int ResX;
	int ResY;
	String ISO;
	int VideoFrameRate;
	int VideoEncodingBitRate;
	int OutputFormat;
	int VideoEncoder;
	int VideoSource;
	
}
