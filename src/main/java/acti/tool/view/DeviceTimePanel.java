/*
 * Shows a device's recording and event history as a coloured time bar by filling per-second flag
 * arrays, first from tracks cached in DeviceSearchTrackHandler and then from device query results.
 * start builds the event-type filter and calls updateTrack. updateTrack decodes the cached track
 * words into the Recording, DI and Motion arrays held in camTrcakData and, unless the range lies
 * in the future or is already complete, issues a DeviceSearchTrackAction. onFinished marks the
 * returned intervals in the same arrays, writes them back to the handler's cache and redraws at
 * most once per period. setData turns the arrays into one colour per pixel column, and each access
 * to the camTrcakData map holds the eventData lock.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Device;
import acti.data.struct.TrackEvent;
import acti.mobile.client.detail.view.DeviceSearchTrackHandler;
import acti.tool.listener.BlueLineClickListener;
import acti.tool.listener.OnActionFinishedListener;
import acti.xml.action.DeviceSearchTrackAction;
import acti.xml.action.XmlHandler;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.zendeza.data.UrlManager;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceTimePanel extends TimePanel implements OnActionFinishedListener
{
	/**
	 * Maps "Recording", "DI" and "Motion" to byte arrays with one 0/1 entry per second from
	 * startTime to endTime inclusive; updateTrack sets it on the first fill and onFinished updates
	 * it.
	 */
	private HashMap<String,byte[]> camTrcakData;
	/**
	 * Pipe-separated list of motion and digital-input channels sent with every query; it is null
	 * until start builds it.
	 */
	private String EventQueryType;


	public DeviceTimePanel(Context context, int widthPixel,
			BlueLineClickListener listener)
	{
		super(context, widthPixel, listener);
	}

	public void init(float onePixelToMSec, long startTime, long endTime, long currentTime)
	{
		super.init(onePixelToMSec, startTime, endTime, currentTime);
		// onFinished redraws only after this many milliseconds have passed since the last redraw,
		// unless event loading has just finished.
		period = 1000;
	}

	public void start()
	{
		super.start();
		// Built only on the first start; e.g. 2 motion channels and 1 input give "MD1|MD2|DI1",
		// and a device with neither leaves an empty string.
		if(EventQueryType==null)
		{
			EventQueryType = "";
			Device device = DataManager.getInstance().getDevice(deviceId);
			for(int i=1; i<=device.getMotions(); i++)
				EventQueryType += "MD"+String.valueOf(i) + "|";
			for(int i=1; i<=device.getInput(); i++)
				EventQueryType += "DI"+String.valueOf(i) + "|";
			if(EventQueryType.endsWith("|"))
				EventQueryType = EventQueryType.substring(0, EventQueryType.length()-1);
		}

		updateTrack();
	}
	
	public void updateTrack(long currentTime)
	{
		// Edges of the visible window lie half a panel either side of currentTime; offsetTime
		// extends the end bound by the time 10 dp covers, e.g. 20 px at 1000 ms per pixel adds
		// 20000 ms.
		long currentStartTime = currentTime + onePanelTotalTime/2;
		long currentEndTime = currentTime - onePanelTotalTime/2;
		long offsetTime = JUtil.dip2px(getContext(), 10) * onePixelToMSec;
		// Polling stops when neither window edge lies within the panel's range.
		if(!((currentStartTime >= startTime && currentStartTime <= (endTime+offsetTime))
				|| (currentEndTime >= startTime && currentEndTime <= (endTime+offsetTime))))
		{
			stopUpdateTrack();
			return ;
		}
		if(isTrckInit)
			startUpdateTrack(); 
		else
		{
			// Before the first fill, the init request is posted once, 500 ms later, carrying
			// currentTime; a pending request is not duplicated.
			if(!myHandler.hasMessages(Init_Track))
			{
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putLong("currentTime", currentTime);
				msg.setData(bundle);
				msg.what = Init_Track;
				myHandler.sendMessageDelayed(msg, 500);
			}
		}
	}

	protected void updateTrack()
	{
		// The working unit here is seconds, matching the handler's track index and the device
		// clock value.
		long tempStartTime = startTime/1000;
		long tempEndTime = endTime/1000;
		
		DeviceSearchTrackHandler searchTrackHandler = DeviceSearchTrackHandler.getInstance(getContext());
		long queryTime = searchTrackHandler.getDeviceCurrentTime();
		
		DeviceSearchTrackAction action = new DeviceSearchTrackAction();
		action.setToLowerCase(false);
		// Until the whole range is known to be complete, the query covers all of it; afterwards it
		// covers only the last 60 seconds before the device's current time.
		if(!isQueryFinished)
		{
			action.setStartTime(tempStartTime);
			action.setEndTime(tempEndTime);
		}
		else
		{
			action.setStartTime(queryTime - 60);
			action.setEndTime(queryTime);
		}
		
		// The URL always spans the whole range in seconds; a null channel selects the camera URL,
		// otherwise the VS URL for that channel.
		action.setParameter(channel==null?UrlManager.getInstance().getCamSearchTrackUrl(ip, port, String.valueOf(tempStartTime) , String.valueOf(tempEndTime)):
							UrlManager.getInstance().getVSSearchTrackUrl(ip, port, channel, String.valueOf(tempStartTime) , String.valueOf(tempEndTime)) , account, password, this);
		action.setQueryTime(queryTime);
		
		
		action.setEventQueryType(EventQueryType);

		
		HashMap<String,byte[]> myEventList = null;
		// Case 1: the device clock falls inside the range, so the cached track is decoded and the
		// query still runs to fetch the rest.
		if(queryTime!=0 && queryTime >= tempStartTime && queryTime <= tempEndTime)
		{
			if(!isTrckInit)
			{
				myEventList = new HashMap<String, byte[]>();
				byte[] cloudRecord = new byte[(int) (tempEndTime - tempStartTime + 1)];
				byte[] deviceEvent = new byte[cloudRecord.length];
				byte[] deviceMotion = new byte[cloudRecord.length];
				Integer tracker = null;
				long oldIndex = -1;
				long index = -1;
				int offset = -1;
				for(int i=0; i<cloudRecord.length; ++i)
				{
					// Returns without marking the track initialised once the panel has stopped.
					if(isStop)
						return ;
					// Each cached Integer holds 8 seconds at 4 bits per second; e.g. second 17
					// uses word 2, bits 4 to 7, where bit 0 is recording, bit 1 motion and bit 2
					// DI. A word is fetched only when the index changes.
					offset = (int) ((tempStartTime + i)%8 * 4);
					index = (tempStartTime+i)/8;
					if(oldIndex!=index)
					{
						tracker = searchTrackHandler.getTrackByIndex(index);
						oldIndex = index;
					}
					if(tracker == null)
					{
						cloudRecord[i] = 0;
						deviceEvent[i] = 0;
						deviceMotion[i] = 0;
					}
					else
					{
						byte bit = (byte) (tracker.intValue()>>>offset);
						cloudRecord[i] = (byte) (bit & 0x01);
						deviceMotion[i] = (byte) ((bit & 0x02)>>>1);
						deviceEvent[i] = (byte) ((bit & 0x04)>>>2);
					}
				}
				myEventList.put("Recording", cloudRecord);
				myEventList.put("DI", deviceEvent);
				myEventList.put("Motion", deviceMotion);
			}
		}
		else if(queryTime!=0 && tempStartTime > queryTime)
		{
			if(isTrckInit)
			{
				action = null;
			}
			else
			{					
				myEventList = new HashMap<String, byte[]>();
				byte[] cloudRecord = new byte[(int) (tempEndTime - tempStartTime + 1)];
				byte[] deviceEvent = new byte[cloudRecord.length];
				byte[] deviceMotion = new byte[cloudRecord.length];
				for(int i=0; i<cloudRecord.length; ++i)
				{
					if(isStop)
						return ;
					cloudRecord[i] = 0;
					deviceEvent[i] = 0;
					deviceMotion[i] = 0;
				}
				myEventList.put("Recording", cloudRecord);
				myEventList.put("DI", deviceEvent);
				myEventList.put("Motion", deviceMotion);
				action = null;
			}
		}
		else
		{
			// Case 3: the clock is unknown (0) or the range is wholly in the past. Here bit 3
			// marks a second as fully loaded; one missing word or one clear bit 3 keeps the query
			// going, otherwise the range is complete and no query is sent.
			if(!isTrckInit)
			{					
				myEventList = new HashMap<String, byte[]>();
				byte[] cloudRecord = new byte[(int) (tempEndTime - tempStartTime + 1)];
				byte[] deviceEvent = new byte[cloudRecord.length];
				byte[] deviceMotion = new byte[cloudRecord.length];
				final byte[] isNotFinish=new byte[]{0};
				Integer tracker = null;
				int offset = -1;
				long index = -1;
				long oldIndex = -1;
				for(int i=0; i<cloudRecord.length; ++i)
				{
					if(isStop)
						return ;
					offset = (int) ((tempStartTime+i)%8 * 4);
					index = (tempStartTime+i)/8;
					if(oldIndex!=index)
					{
						tracker = searchTrackHandler.getTrackByIndex(index);
						oldIndex = index;
					}
					if(tracker==null)
					{
						isNotFinish[0]=1;
						cloudRecord[i] = 0;
						deviceEvent[i] = 0;
						deviceMotion[i] = 0;
					}
					else
					{
						byte bit = (byte) (tracker.intValue()>>>offset);
						cloudRecord[i] = (byte) (bit & 0x01);
						deviceMotion[i] = (byte) ((bit & 0x02)>>>1);
						deviceEvent[i] = (byte) ((bit & 0x04)>>>2);
						if(isNotFinish[0]==0 && (bit&0x08)==0)
							isNotFinish[0]=1;
					}
				}
				myEventList.put("Recording", cloudRecord);
				myEventList.put("DI", deviceEvent);
				myEventList.put("Motion", deviceMotion);

				if(isNotFinish[0]==0)
					isQueryFinished =true;
			}
			// Once the range is complete, later calls skip the query as well.
			if(isQueryFinished)
				action = null;
		}
		
		// Only the first fill is published here; later changes come from onFinished.
		if(!isTrckInit)
		{
			synchronized (eventData)
			{
				camTrcakData = myEventList;
				setData();
			}
			postInvalidate();
			isTrckInit = true;
		}
		
		if(action!=null)
			xmlHandler.start(action);
	}
	
	/**
	 * Each pixel column i covers seconds floor(i*ms/1000) to floor((i+1)*ms/1000) inclusive, e.g.
	 * at 500 ms per pixel column 3 reads seconds 1 and 2. DI and motion both paint the motion
	 * colour and outrank recording, and a DI hit ends the column's scan early. isEventEnable[1]
	 * gates DI and isEventEnable[0] gates motion, while recording is always shown.
	 */
	protected void setData()
	{
		initEventData();
		if(camTrcakData.size()>0)
		{
			byte[] recordData = camTrcakData.get("Recording");
			byte[] diData = camTrcakData.get("DI");
			byte[] motionData = camTrcakData.get("Motion");
			for(int i=0; i<eventData.length; ++i)
			{
				long leftTime = startTime + (onePixelToMSec * i);
				int index1 = (int) (leftTime - startTime)/1000;

				
				long rightTime = startTime + (onePixelToMSec * (i + 1));
				int index2 = (int) (rightTime - startTime)/1000;
					
				for(int j=index1; j<=index2; ++j)
				{
					if(isEventEnable[1]==true && diData[j] == 1)
					{
						eventData[i] = this.getContext().getResources().getColor(R.color.timetracker_motion);
						break;
					}
					
					if(isEventEnable[0]==true && motionData[j] == 1 && eventData[i] != this.getContext().getResources().getColor(R.color.timetracker_motion))
					{
						eventData[i] = this.getContext().getResources().getColor(R.color.timetracker_motion);
					}
					
					if(recordData[j] == 1 && eventData[i] != this.getContext().getResources().getColor(R.color.timetracker_motion))
					{
						eventData[i] = this.getContext().getResources().getColor(R.color.timetracker_schedule_record);
					}
				}
			}
		}
	}
	
	/**
	 * On success, merges the query results into the per-second arrays; on failure, re-runs
	 * updateTrack, which decides again whether to query.
	 */
	public void onFinished(XmlHandler.XmlType type, boolean action, Object result)
	{
		if(action)
		{
			HashMap<String,Object> data = (HashMap<String,Object>)result;
			ArrayList<TrackEvent> trackList = (ArrayList<TrackEvent>) data.get("Recording");
			ArrayList<TrackEvent> eventList = (ArrayList<TrackEvent>) data.get("Event");
			boolean isRecordFinish = (Boolean) data.get("isRecordingFinished");
			boolean isEventFinished = (Boolean) data.get("isEventFinished");
			long trackTimeLastUpdate = (Long) data.get("QueryTime");
			// A zero query time falls back to the device's current time for the cache timestamp.
			if(trackTimeLastUpdate == 0)
			{
				trackTimeLastUpdate = DeviceSearchTrackHandler.getInstance(getContext()).getDeviceCurrentTime();
			}
			
			// Index 0 of each array is this second, and event times use the same seconds unit.
			long date = startTime/1000;
			byte[] deviceRecord=null;
			byte[] deviceEvent=null;
			byte[] deviceMotion=null;
			int maxCount=0;
			synchronized (eventData) {
				deviceRecord = camTrcakData.get("Recording");
				deviceEvent = camTrcakData.get("DI");
				deviceMotion = camTrcakData.get("Motion");
			}
			maxCount = deviceRecord.length;
			
			
			// Only intervals for this panel's stream are marked, clipped to the array; e.g. date
			// 1000 and an event from 1005 to 1010 set entries 5 to 10. The cache update spans from
			// the first matched start to the last matched end, or the whole array once recording
			// is finished.
			if(trackList!=null && trackList.size()>0)
			{
				int index1=-1;
				int index2=-1;
				int realStart=-1;	//if recorded data is not completely loaded, we update only the updated part
				for(int i=0; i<trackList.size(); ++i)
				{
					TrackEvent event = trackList.get(i);
					if(event.stream.equals(streamId))
					{
						index1 = (int) (event.startTime - date);
						if(index1<0)
							index1=0;
						if(realStart==-1)
							realStart = index1;
						
						index2 = (int) (event.endTime - date);
						if(index2>=maxCount)
							index2 = maxCount-1;
						
						for(int j=index1; j<=index2; ++j)
							deviceRecord[j] = 1;
					}
				}

				if(isRecordFinish)
				{
					index2 = maxCount-1;
					realStart=0;
				}
				DeviceSearchTrackHandler.getInstance(getContext()).addRecording(date, trackTimeLastUpdate, deviceRecord,realStart,index2);
			}
			// Events are not filtered by stream and count only on seconds already marked as
			// recording, and any type other than DI counts as motion. An end before date also
			// stretches to the array's end.
			if(eventList!=null && eventList.size()>0)
			{
				int index1=-1;	//if event data is not completely loaded, we update only the updated part
				int index2=-1;
				int realStart=-1;
				for(int i=0; i<eventList.size(); ++i)
				{
					TrackEvent event = eventList.get(i);
					index1 = (int) (event.startTime - date);
					if(index1<0)
						index1=0;
					if(realStart==-1)
						realStart = index1;
					
					index2 = (int) (event.endTime - date);
					if(index2<0 || index2>=maxCount)
						index2 = maxCount-1;
					
					for(int j=index1; j<=index2; ++j)
					{
						if(deviceRecord[j]==1)
						{
							if(event.eventType == TrackEvent.EventType.DI)
								deviceEvent[j] = 1;
							else
								deviceMotion[j] = 1;
						}
					}
				}
				// Finishing events also sets isQueryFinished, so updateTrack afterwards polls only
				// the last 60 seconds.
				if(isEventFinished)
				{
					index2 = maxCount-1;
					realStart = 0;
					isQueryFinished=true;
				}
				DeviceSearchTrackHandler.getInstance(getContext()).addEvent(date, trackTimeLastUpdate, deviceRecord, deviceEvent, deviceMotion, realStart,index2);
			}
			
			synchronized (eventData)
			{
				camTrcakData.put("Recording", deviceRecord);
				camTrcakData.put("DI", deviceEvent);
				camTrcakData.put("Motion", deviceMotion);
			}

			// Redraws are throttled to one per period, but a redraw always happens when events
			// finish loading.
			if(System.currentTimeMillis() - lastReDrawTime>=period || isEventFinished)
			{
				synchronized (eventData)
				{
					setData();
				}
				postInvalidate();
				lastReDrawTime = System.currentTimeMillis();
			}
			isTrckInit = true;
		}
		else
			updateTrack();
	}
}
