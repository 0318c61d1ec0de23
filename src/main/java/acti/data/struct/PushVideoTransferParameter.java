/*
 * Groups an Android Context, connection strings, an old-server flag, a GPS attribute, a
 * TextureView or SurfaceView, and recording and transfer-status listeners into one mutable object.
 */
package acti.data.struct;

import acti.tool.listener.RecordingInfoListener;
import acti.tool.listener.TransferStatusListener;
import acti.tool.recording.SurfaceView;

import android.content.Context;
import android.view.TextureView;

public class PushVideoTransferParameter 
{
	public Context context;
	public String uuid,ip,account,password,connectTimeOut,httpPort;
	public boolean isOldPushVideoServer;
	public GPSAttribute GPSAttribute;
    public TextureView textureView;
    public SurfaceView surfaceView;
    public RecordingInfoListener recordingInfoListener;
    public TransferStatusListener transferStatusListener;
}
