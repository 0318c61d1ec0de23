package acti.tool.recording;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.ParcelFileDescriptor;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FileInputStream;

/**
 * Records camera and microphone as MPEG-4 through MediaRecorder, writing into a pipe instead of a
 * file.
 */
public class MediaRecording
{
	private MediaRecorder mRecorder;
	private Camera        mCamera;
	
	private SurfaceHolder mSurfaceHolder;
	private RecordingThread mRecordingThread;
	private boolean mStopped;

	public MediaRecording(SurfaceView mSurfaceView)
	{
		mSurfaceHolder = mSurfaceView.getHolder();
	}
	
	public void startRecording()
	{
		mStopped = false;
		mRecordingThread = new RecordingThread();
		mRecordingThread.start();
	}
	
	public synchronized void stopRecording()
	{
		mStopped = true;
		if(mRecorder!=null)
        {
			mRecorder.setOnErrorListener(null);
			mRecorder.setPreviewDisplay(null);
			
			try
			{
				mRecorder.stop();
			}
			catch(Exception e){}
				
			mRecorder.release();
			mRecorder = null;
        }
		
        if(mCamera!=null)
        {
        	// The camera must be locked again after the recorder is released, before
        	// Camera.release.
        	mCamera.lock();
        	mCamera.release();
        	mCamera = null;
        }

	}

	private static void closeQuietly(Closeable c)
	{
		if(c==null)return;
		try{ c.close(); }catch(Exception e){}
	}

	private class RecordingThread extends Thread
	{
		@Override
		public void run() 
		{
	        
	        ParcelFileDescriptor mParcelRead  = null;
	        ParcelFileDescriptor mParcelWrite = null;
	        DataInputStream dos = null;
	        try
	        {
	        	synchronized(MediaRecording.this)
	        	{
	        	if(mStopped)return;
	        	// The 480p profile supplies the video size, bit rate and frame rate below.
	        	CamcorderProfile camcorderProfile     = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
		        if(mCamera==null)mCamera              = Camera.open();

	            // unlock hands the camera to MediaRecorder and must come before setCamera.
	            mCamera.unlock();
	            
			    if(mRecorder==null)mRecorder          = new MediaRecorder();
			    else mRecorder.reset();

	            mRecorder.setCamera(mCamera);

				// MediaRecorder requires sources, then output format, then size, rates and
				// encoders; out of order it throws.
				mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
				mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);

				mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

				mRecorder.setVideoSize(camcorderProfile.videoFrameWidth,camcorderProfile.videoFrameHeight);
				mRecorder.setVideoEncodingBitRate(camcorderProfile.videoBitRate);
				mRecorder.setVideoFrameRate(camcorderProfile.videoFrameRate);
				mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

				mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				
				// The recorder writes to the write end. This thread reads the read end.
				ParcelFileDescriptor[] parcelFileDescriptors = ParcelFileDescriptor.createReliablePipe();
				
				mParcelRead  = new ParcelFileDescriptor(parcelFileDescriptors[0]);
				mParcelWrite = new ParcelFileDescriptor(parcelFileDescriptors[1]);

				mRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
		        mRecorder.setOutputFile(mParcelWrite.getFileDescriptor());

	            mRecorder.prepare();
	            mRecorder.start();
	            mParcelWrite.close();
	        	}
	            
	    		dos = new DataInputStream(new FileInputStream(mParcelRead.getFileDescriptor()));
	    		int res;
				// read blocks while recording and returns -1 only once the write end is closed.
				while( (res = dos.read()) != -1 )
				{
					System.out.println(res);
				}
				
				System.out.println(res);
	        }
	        catch (Exception e)
	        {
	            System.out.println("error");
	            e.printStackTrace();
	            stopRecording();
	        }
	        finally
	        {
	            closeQuietly(dos);
	            closeQuietly(mParcelRead);
	            closeQuietly(mParcelWrite);
	        }
		}
	}
	
}
