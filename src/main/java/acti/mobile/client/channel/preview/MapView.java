/*
 * Shows a map image downloaded from the login host. initView builds the image URL from the Map
 * element's file name. startShow posts SNAPSHOT, whose handler creates a SnapShotDownloadTool,
 * stores it in Overview.downloadnSapshotTools at this position and starts it. The tool calls back
 * onBitmapReceived, which records the state in MapLock and, for a non-null bitmap, queues
 * SET_IMAGE through reDraw. pause keeps the tool so RESUME can reuse it, while stop discards it;
 * both drop any queued messages.
 */
package acti.mobile.client.channel.preview;

import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Map;
import acti.mobile.client.MapLock;
import acti.tool.view.RecyclingBitmapDrawable;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.zendeza.connection.SnapShotDownloadTool;
import com.zendeza.data.UrlManager;

public class MapView extends ChannelPreview
{
	
	/**
	 * The handler is bound to the looper of the thread that constructs this view, so drawing
	 * queued from download callbacks runs there.
	 */
	private MyHandler myHandler = new MyHandler();
	
	public MapView(View subLayout)
	{
		super(subLayout);
	}
	
	public void initView(Element element)
	{
    	Map map = (Map)element;
    	subLayout.setVisibility(View.VISIBLE);
    	init(map);
    	lockView.setVisibility(View.GONE);
        progressBarFrame.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The URL combines the site list's login host and port with the map's file name, and SNAPSHOT
	 * and RESUME read it, so initView must come first.
	 */
	private void init(Map map)
	{
		url = UrlManager.getInstance().getMapImageUrl(
				DataManager.getInstance().getSitesListData().LoginHost,
				DataManager.getInstance().getSitesListData().LoginPort,
				map.getFileName());
    	progressBarFrame.setVisibility(View.VISIBLE);
	}
	
	public void startShow(int position)
	{
		// position indexes both Overview.downloadnSapshotTools and MapLock, so it must be set
		// before SNAPSHOT is handled.
		this.position = position;
        snapshotView.setVisibility(View.VISIBLE);        
    	sendMessage(SNAPSHOT, 0);
	}
	
	/**
	 * This overload only hides progress; it neither sends RESUME nor changes position.
	 */
	public void resumeShow()
	{
		progressBarFrame.setVisibility(View.GONE);
	}
	
	/**
	 * Message codes: SNAPSHOT starts a download, SET_IMAGE draws the bitmap, PROGRESS_VISIBLE
	 * shows progress, PROGRESS_INVISIBLE hides it, RESUME resumes the download.
	 */
	private void sendMessage(int id, long delay)
	{
		// A delay of 0 sends the message at once; every call here passes 0.
		Message message = new Message();
		message.what = id;
		if (delay == 0)
			myHandler.sendMessage(message);
		else
			myHandler.sendMessageDelayed(message, delay);
	}
	
	@Override
	public void reDraw()
	{	
		// isDraw keeps a second draw from being queued until case SET_IMAGE runs, or until pause or stop
		// clears it.
		if (!isDraw)
		{
			isDraw = true;
			sendMessage(SET_IMAGE, 0);
		}
	}
	
	public void resumeShow(int position)
	{
		this.position = position;
        snapshotView.setVisibility(View.VISIBLE); 
        sendMessage(RESUME, 0);
        progressBarFrame.setVisibility(View.GONE);
	}
	
	/**
	 * Clears all five message codes, so nothing queued, such as a SET_IMAGE, runs after pause or
	 * stop.
	 */
	private void removeMessage()
	{
		myHandler.removeMessages(SNAPSHOT);
		myHandler.removeMessages(RESUME);
		myHandler.removeMessages(SET_IMAGE);
		myHandler.removeMessages(PROGRESS_VISIBLE);
		myHandler.removeMessages(PROGRESS_INVISIBLE);
	}
	
	public void pause()
	{
		isDraw = false;
		snapshotView.setVisibility(View.INVISIBLE);    	
		snapshotView.setImageDrawable(null);
		// pause keeps the tool so case RESUME can resume it. stop discards it.
		if (Overview.downloadnSapshotTools[position] != null)
			Overview.downloadnSapshotTools[position].pause();
		removeMessage();
		progressBarFrame.setVisibility(View.VISIBLE);
		bitmap = null;
		
	}
	
	public void stop()
	{
		isDraw = false;
		snapshotView.setVisibility(View.INVISIBLE);    	    	
		snapshotView.setImageDrawable(null);
		if (Overview.downloadnSapshotTools[position] != null)
		{
			Overview.downloadnSapshotTools[position].stop();
			Overview.downloadnSapshotTools[position] = null;
		}
		removeMessage();
		progressBarFrame.setVisibility(View.VISIBLE);
		bitmap =null;
	}
	
	@Override
	public void onBitmapReceived(Bitmap bitmap) {
		// A null bitmap sets this position's MapLock to 0 and brings progress back if it is not
		// already visible.
		if (bitmap == null)
		{
			MapLock.getInstance().setMapViewLock(position, 0);
			if(progressBarFrame.getVisibility() != View.VISIBLE) //UI Should Show Progress.
				sendMessage(PROGRESS_VISIBLE, 0);
		}
		else
		{
			// A size change is flagged on the first bitmap or when dimensions differ, for example
			// 640x480 followed by 800x600; the flag is stored as the snapshotView tag.
			boolean checkSize = false;
			if (this.bitmap == null)
				checkSize = true;
			else if (this.bitmap != null)
			{
				if (this.bitmap.getHeight() != bitmap.getHeight() 
					|| this.bitmap.getWidth() != bitmap.getWidth())
				{
					checkSize = true;
				}
			}
			if (checkSize)
			{
				snapshotView.setTag(true);
			}
			
			this.bitmap = bitmap;
			// MapLock is set to 1 for this position before the redraw is queued.
			MapLock.getInstance().setMapViewLock(position, 1);
			reDraw();
		}
	}
	
	private class MyHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case SNAPSHOT:
				// The download tool is given the site list's login account and password, with this
				// view as the receiver of bitmaps.
				Overview.downloadnSapshotTools[position] = new SnapShotDownloadTool(
						url, 
						DataManager.getInstance().getSitesListData().LoginAccount, 
						DataManager.getInstance().getSitesListData().LoginPassword, 
						MapView.this);
				Overview.downloadnSapshotTools[position].start();  
				break;
			case SET_IMAGE:
				// After pause or stop, bitmap is null, so nothing is drawn, but isDraw is still
				// cleared so later bitmaps can queue a new draw.
				if (bitmap != null)
				{
					snapshotView.setImageDrawable(new RecyclingBitmapDrawable(context.getResources(), bitmap));
					if (progressBarFrame.getVisibility() == View.VISIBLE)
						progressBarFrame.setVisibility(View.GONE);
				}
				isDraw = false;
				break;
			case PROGRESS_VISIBLE:
				progressBarFrame.setVisibility(View.VISIBLE);
				break;
			case PROGRESS_INVISIBLE:
				progressBarFrame.setVisibility(View.GONE);
				break;
			case RESUME:
				// A tool survives only pause, so after stop the slot is null and RESUME does
				// nothing.
				if (
						(Overview.downloadnSapshotTools != null) &&
						(Overview.downloadnSapshotTools[position] !=null)
				   )
				{
					Overview.downloadnSapshotTools[position].resume(url, 
							DataManager.getInstance().getSitesListData().LoginAccount, 
							DataManager.getInstance().getSitesListData().LoginPassword,
							MapView.this);
				}
				break;					
			}
		}
	}
}
