package acti.tool.recording;

import acti.data.struct.Frame;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.zendeza.connection.Transfer;

/**
 * Captures 16-bit mono PCM from the microphone and pushes fixed-size frames to mTransfer.
 */
public class PCMRecording
{
	private final int    []sampleRates         = {8000,11025,22050,44100};

	private Transfer mTransfer;
	
	private boolean			mIsAddB2Head;
	private boolean			mIsRecording;
	private boolean			mIsRunning;
	
	private int 			mChannelConfig;
	private int 			mAudioFormat;
	private int     		mSampleRate;
	private int     		mInitSize;
	private int     		mBufferSize;
	
	private AudioRecord 	mAudioRecord;
	
	private RecordingTheead mRecordingTheead;
    
    private final int Audio_B2_Head_Length = 28;
	public PCMRecording(Transfer mTransfer, boolean isAddB2Head)
	{
		mIsAddB2Head      = isAddB2Head;
		// mIsRecording pauses pushing while the thread keeps running; clearing mIsRunning ends the
		// thread.
		mIsRecording      = true;
		
		this.mTransfer    = mTransfer;
		mChannelConfig    = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    	mAudioFormat      = AudioFormat.ENCODING_PCM_16BIT;
        
    	// use the first sample rate the device can initialize
    	for( int loop = 0 ; loop < sampleRates.length ; loop ++ )
    	{
	    	mSampleRate   = sampleRates[loop];
	    	mInitSize     = AudioRecord.getMinBufferSize(mSampleRate, mChannelConfig, mAudioFormat);
	    	mBufferSize   = (mIsAddB2Head == true) ? 1024 : 4096;
	    	// The AudioRecord buffer is at least one frame. For example, a minimum of 640 with
	    	// 1024-byte frames becomes 1024.
	    	mInitSize     = ((mInitSize < mBufferSize) ? mBufferSize : mInitSize);
	    	mAudioRecord  = new AudioRecord(MediaRecorder.AudioSource.MIC , mSampleRate, mChannelConfig, mAudioFormat, mInitSize);

	    	// If no rate initializes, the last rate tried is kept, and the thread recreates the
	    	// recorder once before starting.
	    	if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
	            break;
	        }
    	}
    	
	}
	
	public void setPCMRecording(boolean isRunning)
	{
		mIsRecording = isRunning;
	}

	public void startRecording()
	{
		if( mAudioRecord == null )
		{
			mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC , mSampleRate, mChannelConfig, mAudioFormat, mInitSize);
		}
		
		mIsRunning = true;
		
		mRecordingTheead = new RecordingTheead();
		mRecordingTheead.start();
	}
	
	public void stopRecording()
	{
		mIsRunning = false;
		
		try
		{
			if( mRecordingTheead != null )
			{
				// join waits until the thread has stopped and released the recorder, so
				// startRecording can safely run again.
				mRecordingTheead.join();
			}
		}
		catch (InterruptedException e)
		{
		}
		
	}
	
	public boolean isRecording()
    {
    	return mIsRecording;
    }

	private class RecordingTheead extends Thread
	{
		@Override
		public void run() 
		{
			
			
			if( mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED )
			{
				mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC , mSampleRate, mChannelConfig, mAudioFormat, mInitSize);
			}
			
			mAudioRecord.startRecording();

			while( mIsRunning )
			{
			  if( mIsRecording )
			  {
				Frame mFrame = new Frame();
				mFrame.data = new byte[mBufferSize];
				mFrame.type   = Frame.AUDIO_PCM;
				
				if( !mIsAddB2Head )
				{
					mFrame.length = mAudioRecord.read(mFrame.data, 0, mBufferSize);
				}
				else 
				{
					// The first 28 bytes are left for the header, and length includes them. A full
					// read gives 996 + 28 = 1024.
					mFrame.length = mAudioRecord.read(mFrame.data, Audio_B2_Head_Length, (mBufferSize - Audio_B2_Head_Length)) + Audio_B2_Head_Length;
				}
				
				if( mFrame.length == AudioRecord.ERROR || mFrame.length == 0 )
				{
					continue;
				}

				
	            mTransfer.push(mFrame, mIsAddB2Head);
			  }

			}
			
			
			// The recorder is released and nulled here, so the next startRecording builds a new
			// one.
			mAudioRecord.stop();
			mAudioRecord.release();
			mAudioRecord = null;
			
		}
		
	}
	
}
