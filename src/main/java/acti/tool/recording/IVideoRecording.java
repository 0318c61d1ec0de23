package acti.tool.recording;

import acti.tool.view.DrawingFocusView;

/**
 * Controls for a camera recording source. The getSupport methods return the available options as
 * byte arrays.
 */
public interface IVideoRecording
{
	void startPreview();
	void stopPreview();
	
	
	void setDrawingFocusView(DrawingFocusView mDFVOriginal);
	
	void startRecording();

	void stopRecording();

	boolean isRecording();
	
	
	void setResolution(int resolution);
	void setISO(int ISO);
	void setFPS(int iFPS);
	

	byte[] getSupportResolution();
	byte[] getSupportFPS();
	byte[] getSupportISO();
	
	void setFrontBackCamera(int iFrontBackCamera);
	
}
