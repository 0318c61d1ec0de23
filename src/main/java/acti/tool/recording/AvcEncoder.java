package acti.tool.recording;

import acti.data.struct.Frame;

import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.zendeza.connection.Transfer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Wraps an H.264 MediaCodec encoder. Each output frame goes to mTransfer with the first
 * B2_Header_Length bytes of its data array left free for a header.
 */
public class AvcEncoder
{
    private MediaCodec mediaCodec;

    protected Transfer	mTransfer;
    int	m_width;
    int	m_height;
    
    private byte[]		mPPS_SPS;
    private volatile boolean	mIsStart;
    private Surface		mSurface;
    private VideoRecordingBase 	mVideoRecording;

    private byte		bFrameRate;
    /**
     * Encoded data is copied in at this offset, so these leading bytes stay zero here.
     */
    private final int	B2_Header_Length = 44;
    

    public AvcEncoder(int width, int height, int frameRate, int bitrate, 
    				  Transfer trans, VideoRecordingBase videoRecording, boolean isSurface) 
    {
    	m_width  = width;
        m_height = height;
        mTransfer = trans;
        mVideoRecording = videoRecording;
        this.bFrameRate = (byte)frameRate;
        
		try {
			mediaCodec = MediaCodec.createEncoderByType("video/avc");
		}
		catch (IOException e) {}
		 
		MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", width, height); 

		mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
		mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
		
		if (isSurface) {
			mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
		                           MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
		}
		else {
			mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
		                           MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
		}

		// One key frame per second, so a receiver gets a fresh IDR with SPS/PPS at least that
		// often.
		mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
		
		mIsStart = false;
        // The codec runs as soon as the constructor returns, but output is drained only after
        // start() launches EncodeThread.
        mediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        
        if (isSurface) {
        	// MediaCodec requires createInputSurface after configure and before start.
        	mSurface = mediaCodec.createInputSurface();
        }
        
        mediaCodec.start();
        
    }

    public Surface getSurface()
    {
    	return mSurface;
    } 
    
    public void close()
    {
    	// This only clears the flag. EncodeThread sees it on its next pass, then stops and
    	// releases the codec.
    	mIsStart = false;
     
    }

    public void start()
    {
    	mIsStart = true;
    	
    	new EncodeThread().start();
    
    }
    
	private class EncodeThread extends Thread
	{
		@Override
		public void run() 
		{
			// Dequeue does not wait. A buffers-changed status refreshes the array; other negative
			// statuses are ignored and the loop polls again.
			ByteBuffer[] encoderOutputBuffers = mediaCodec.getOutputBuffers();
	        MediaCodec.BufferInfo encoderInfo = new MediaCodec.BufferInfo();
	        while( mIsStart )
	        {
	            int encoderStatus = mediaCodec.dequeueOutputBuffer(encoderInfo,0);
	            
	            if (encoderStatus  >= 0)  
	            {
	                ByteBuffer encoderData = encoderOutputBuffers[encoderStatus];
	                
	                Frame avcFrame = new Frame();
	                
	                avcFrame.frameRate = bFrameRate;

	        		int size              = encoderInfo.size;
	        		// Index 4 is the NAL header byte that follows the 4-byte start code 00 00 00
	        		// 01.
	        		int buffidx 		  = 4;
	        		int mPPS_SPS_size     = 0;
	        		byte[] array		  = null;
	        		
	                if ( encoderData.limit() >= buffidx ){
				
						if( mPPS_SPS != null )
						{
							
             				byte cd = encoderData.get(buffidx);
	                         				
		            		// The low 5 bits are the NAL type: 5 is IDR, 7 is SPS, 8 is PPS. For
		            		// example, 0x65 & 0x1F = 5.
		            		int type = (cd & 0x1F); 
                  
		            		// IDR frame: prepend the cached SPS/PPS
		            		if( cd==0x65 || type == 5)
		            		{
                      	
		            			mPPS_SPS_size = mPPS_SPS.length;
		            			// Layout is [header][SPS/PPS][IDR]. A 30-byte SPS/PPS and a
		            			// 5000-byte frame give 5074 bytes.
		            			array = new byte[mPPS_SPS_size + size + B2_Header_Length];
		            			
		            			System.arraycopy(mPPS_SPS, 0, array, B2_Header_Length, mPPS_SPS.length);
	
		            			encoderData.get(array, mPPS_SPS_size + B2_Header_Length, size);

		            			avcFrame.isSpecialFrame = true;
		            			// size now covers SPS/PPS plus the frame, so size +
		            			// B2_Header_Length equals array.length.
		            			size += mPPS_SPS_size;
		            			
		            		}
		            		// SPS/PPS units are not sent on their own
		                    else if( cd==0x67 || cd==0x68 || 
		            				 type == 7	  || type == 8 ) {}
				            else {
		                    	
		                    	 avcFrame.isSpecialFrame = false;
		                    	 
		                    	 // With buffidx at 0, the check below only requires a non-empty
		                    	 // array.
		                    	 buffidx = 0;
		                    	 
		                    	 array = new byte[size + B2_Header_Length];
		                    	 encoderData.get(array, B2_Header_Length, size);
		                     }
	                         	                         
	                      }
	                      else 
	                      {
								 // first output starting with a start code holds the SPS/PPS
								 if(  (encoderData.get(0) == 0x00) &&
									  (encoderData.get(1) == 0x00) &&
									  (encoderData.get(2) == 0x00) &&
									  (encoderData.get(3) == 0x01) ) {
										 // Until this cache is filled, nothing is pushed. The
										 // whole first output that starts with a start code is
										 // kept as SPS/PPS.
										 mPPS_SPS = new byte[size];
										
										 buffidx = buffidx-4;
										
										 encoderData.get(mPPS_SPS); 
								 }
	                      }
	                }
	                
	        		
	              // array stays null for bare SPS/PPS units and for the config output, so those
	              // are released without being sent.
	              if(array!=null && array.length > buffidx)
	              {
	                	
		              int arraySize = array.length - buffidx ;
		             
	                 if( arraySize > 0 ) {
		                	avcFrame.length    = size +  B2_Header_Length ;
		                	avcFrame.type      = Frame.VIDEO_H264;
						    avcFrame.data      = array;  

							byte videoRotation = mVideoRecording.getVideoRotation();
		                	// For the front camera, 90 and 270 are swapped; 0 and 180 pass through
		                	// unchanged.
		                	if( mVideoRecording.mCameraFrontBack == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
			                	if( videoRotation == Surface.ROTATION_90 )
								{
									videoRotation	= Surface.ROTATION_270;
		                		}
								else if(videoRotation == Surface.ROTATION_270)
								{
									videoRotation	= Surface.ROTATION_90;
		                		}
		                	} 

							avcFrame.videoRotation = videoRotation;
						    mTransfer.push( avcFrame, true );
	                	    
	                    }
		                
	                }
	              	
	              // Every dequeued buffer must be returned, sent or not, or the encoder runs out
	              // of output buffers.
	              mediaCodec.releaseOutputBuffer(encoderStatus, false);
                  }
	            else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
	            {
	                encoderOutputBuffers = mediaCodec.getOutputBuffers();
	            }
	        }
	        
	        // Stop and release happen on this thread after the loop ends; errors are ignored.
	        try {
				mediaCodec.stop();
				mediaCodec.release();
			} 
	        catch (Exception e)
			{
			}

		}

	}
    
    public void offerEncoder(byte[] input) 
    {
        ByteBuffer[] inputBuffers = mediaCodec.getInputBuffers();
        // A timeout of -1 blocks the caller until an input buffer is free. input must fit in that
        // buffer, and the presentation time is always 0.
        int inputBufferIndex = mediaCodec.dequeueInputBuffer(-1);
        if (inputBufferIndex >= 0) 
        {
                ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                inputBuffer.clear();
                inputBuffer.put(input);
                mediaCodec.queueInputBuffer(inputBufferIndex, 0, input.length, 0, 0);
        } 
    }
}
