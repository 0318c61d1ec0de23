/*
 * Simulates playback of point-of-sale events against a moving clock. A 300 ms timer advances the
 * clock by the play rate, and whenever the clock leaves the last queried window, a new XML query
 * for that window starts. Results arrive in onFinished, which may chain single-event queries for
 * the invoice open before the window and the next one after it. adjustReturnList then turns the
 * events into a per-second list of begin, continue, end and info entries for the POSListener.
 * pause only detaches listeners; resume reattaches them and replays the last status and list.
 */
package com.zendeza.connection;

import acti.android.ActiveMobileClient.libary.R;
import acti.data.struct.DataManager;
import acti.data.struct.Event;
import acti.data.struct.ListenerGroup;
import acti.data.struct.POSEvent;
import acti.data.struct.PlaybackStreamParameter;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnTimeChangedListener;
import acti.tool.listener.POSListener;
import acti.xml.action.POSPlaybackAction;
import acti.xml.action.POSPlaybackOneAction;
import acti.xml.action.XmlHandler;

import android.content.Context;

import com.zendeza.data.UrlManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class POSPlaybackStream extends Stream implements IPlayback, OnActionFinishedListener {
  private String                            ip;
  private String                            userId;
  private String                            password;
  private String                            deviceId;
  private String                            port;
  private long                              durationTime;
  private Timer                             timer;
  private long                              lastCurrentTime;
  private OnConnectStatusChangeListener     ConnectStatusChangeListener;
  private OnTimeChangedListener             TimeChangedListener;
  private POSListener                       POSListener;
  private XmlHandler                        xmlHandler;
  /**
   * Index 0 guards the clock, the time listener and window queries; index 1 guards the connection
   * listener and status; index 2 guards the POS listener and the handling of query results.
   */
  private Object[]                          locks;
  private boolean                           isPlay;
  private double                            playRate;
  private ArrayList<POSEvent>               eventList;

  /**
   * Time the last list was built, or the time of play or start; the timer reports Disconnection
   * once connectTimeOut ms pass without a newer one.
   */
  private long                              lastGetEventTime;
  private long                              connectTimeOut;
  private OnConnectStatusChangeListener.ConnectStatus status;
  /**
   * Bounds in ms of the last answered window, taken from the query result; the clock leaving them,
   * compared in whole seconds, triggers a new query.
   */
  private long                              lastStartQueryTime;
  private long                              lastEndQueryTime;
  /**
   * Invoice open at the walk's current point: null when unknown, or the InvoiceStatusChanged
   * marker after a status-change event.
   */
  private String                            LastInvoiceNumber;
  /**
   * Invoice number and time of the first event after the window, used to decide whether the
   * window's tail continues the open invoice.
   */
  private String                            NextInvoiceNumber;
  private Long                              NextEventTime;
  private Context                           context;
  private int                               Cell_Count;
  private ArrayList<Event>                  returnList;
  private final long                        Timer_Period = 300;
  /**
   * Marker stored in LastInvoiceNumber; one check compares it with ==, which matches because every
   * marker assignment stores this same field's string.
   */
  private String                            InvoiceStatusChanged = "Invoice Status Changed";

  public POSPlaybackStream(PlaybackStreamParameter PlaybackStreamParameter) {
    this.userId = PlaybackStreamParameter.account;
    this.password = PlaybackStreamParameter.password;
    this.ip = PlaybackStreamParameter.ip;
    this.port = PlaybackStreamParameter.httpPort;
    this.deviceId = PlaybackStreamParameter.deviceId;
    this.Cell_Count = PlaybackStreamParameter.Cell_Count;
    // Window length in ms, one second per cell; 5 cells give 5000 ms.
    this.durationTime = PlaybackStreamParameter.Cell_Count * 1000;
    // connectTimeOut is given in seconds, so "10" becomes 10000 ms.
    this.connectTimeOut = Long.valueOf(PlaybackStreamParameter.connectTimeOut) * 1000L;
    this.ConnectStatusChangeListener = PlaybackStreamParameter.ConnectStatusChangeListener;
    this.TimeChangedListener = PlaybackStreamParameter.TimeChangedListener;
    this.POSListener = PlaybackStreamParameter.POSListener;
    double[] SPEED_VALUES = {0, 0.5, 1, 2, 4, 8};
    int PB_SPEED = DataManager.getInstance().getPlaybackParameter().getPlayRateIndex();
    // Index 0 is read as index 1, so both give 0.5, and index 3 gives 2; an index above 5 throws
    // ArrayIndexOutOfBoundsException.
    this.playRate = SPEED_VALUES[(PB_SPEED == 0) ? 1 : PB_SPEED];

    int lockSize = 3;
    locks = new Object[lockSize];
    for (int i = 0; i < locks.length; i++) {
      locks[i] = new Object();
    }
    this.lastCurrentTime = PlaybackStreamParameter.currentTime;
    this.xmlHandler = new XmlHandler();
    this.isPlay = false;
    this.timer = new Timer();
  }

  public void setContext(Context context) {
    this.context = context;
  }

  @Override
  public void setCurrentTime(long currentTime) {
    synchronized (locks[0]) {
      this.lastCurrentTime = currentTime;
    }
    // A seek clears the invoice continuity state so the new window learns it again; NextEventTime
    // becomes 0 rather than null, so the Long.valueOf comparisons in onFinished never unbox null.
    this.LastInvoiceNumber = null;
    this.NextInvoiceNumber = null;
    this.NextEventTime = 0L;
    startPlaybackAction();
  }

  @Override
  public long getLastCurrentTime() {
    synchronized (locks[0]) {
      return lastCurrentTime;
    }
  }

  @Override
  public void setPlay() {
    // Resetting the event clock keeps time spent paused from counting toward the disconnection
    // timeout.
    lastGetEventTime = System.currentTimeMillis();
    isPlay = true;
  }

  @Override
  public void setPause() {
    isPlay = false;
  }

  @Override
  public boolean isPlay() {
    return isPlay;
  }

  @Override
  public void setPlayMode(String playSpeed, String playRate) {
    // Strips ".0" before parsing: "2.0" becomes "2", which parses to 2.0, while "0.5" is left as
    // it is.
    this.playRate = Double.valueOf(playRate.replace(".0", ""));
  }

  private class TimeOutTask extends TimerTask {
    @Override
    public void run() {
      if (isPlay == true) {
        synchronized (locks[0]) {
          // The clock moves playRate × 300 ms per tick: rate 2 adds 600 ms, and rate 0.5 adds 150
          // ms.
          lastCurrentTime += (long) (playRate * Timer_Period);
          if (TimeChangedListener != null) {
            TimeChangedListener.onFrameTimeChanged(lastCurrentTime, isPlay);
          }

          // Compared in whole seconds because the window bounds fall on second edges, with the
          // start ending in 000 and the end in 999.
          if ((lastCurrentTime / 1000 < lastStartQueryTime / 1000)
              || (lastCurrentTime / 1000 > lastEndQueryTime / 1000)) {
            startPlaybackAction();
          }
        }
        // The status check lets Disconnection be reported only once until a built list sets
        // Success again, but null is delivered to the POS listener each time the timeout elapses.
        if (System.currentTimeMillis() - lastGetEventTime >= connectTimeOut) {
          lastGetEventTime = System.currentTimeMillis();
          synchronized (locks[1]) {
            if (ConnectStatusChangeListener != null
                && status != OnConnectStatusChangeListener.ConnectStatus.Disconnection) {
              status = OnConnectStatusChangeListener.ConnectStatus.Disconnection;
              ConnectStatusChangeListener.onConnectStatusChange(status);
            }
          }
          synchronized (locks[2]) {
            if (POSListener != null) {
              POSListener.onPOSEventReceived(null);
            }
          }
        }
      }
    }
  }

  @Override
  public void start() {
    // Starting as Disconnection makes the first built list trigger a Success callback.
    status = OnConnectStatusChangeListener.ConnectStatus.Disconnection;
    startPlaybackAction();
    lastGetEventTime = System.currentTimeMillis();
    // The first tick runs at once, then every 300 ms.
    timer.schedule(new TimeOutTask(), 0, Timer_Period);
  }

  private void startPlaybackAction() {
    synchronized (locks[0]) {
      POSPlaybackAction action = new POSPlaybackAction();
      // Worked example: clock 12,345 with duration 5000 gives start (7345 / 1000) = 7, then
      // "7000", and end 12, then "12999", so both bounds snap to whole seconds. Integer division
      // truncates toward zero, so a clock earlier than the duration gives a start of 0.
      String Start_Time = String.valueOf((lastCurrentTime - durationTime) / 1000) + "000";
      String End_Time = String.valueOf(lastCurrentTime / 1000) + "999";
      // The URL carries only the end time, with Cell_Count + 1 as its last argument; the window
      // bounds are set on the action separately.
      action.setParameter(UrlManager.getInstance().getPOSSearch(ip, port,
                                                                deviceId, null,
                                                                End_Time,
                                                                "1100,1101,1102,1103,1104,1105,1106,1108,1109,1111,1112,1113,1114,1115,1202,1251,1301,1302,1303,1304,1305,1306,1312,1313,1314,1351,1352",
                                                                String.valueOf(Cell_Count + 1)),
          userId, password, this);
      action.setStartTime(Long.valueOf(Start_Time));
      action.setEndTime(Long.valueOf(End_Time));
      xmlHandler.start(action);
    }
  }

  @Override
  public void stop() {
    // A cancelled Timer rejects any later schedule call, so start cannot follow stop on the same
    // instance.
    timer.cancel();
    timer.purge();
    xmlHandler.stop();
  }

  @Override
  public void pause() {
    // The timer and queries keep running; only the callbacks are dropped until resume.
    synchronized (locks[0]) {
      TimeChangedListener = null;
    }
    synchronized (locks[1]) {
      ConnectStatusChangeListener = null;
    }
    synchronized (locks[2]) {
      POSListener = null;
    }
  }

  @Override
  public void onFinished(XmlHandler.XmlType action, boolean isSuccess, Object Data) {
    // All result handling, including adjustReturnList and the chained queries it starts, runs
    // while holding locks[2].
    synchronized (locks[2]) {
      if (isSuccess) {
        if (action == XmlHandler.XmlType.POSPlayback) {
          HashMap<String, Object> resultMap = (HashMap<String, Object>) Data;
          eventList = (ArrayList<POSEvent>) resultMap.get("eventList");
          lastStartQueryTime = (Long) resultMap.get("startTime");
          lastEndQueryTime = (Long) resultMap.get("endTime");
          // An empty window needs no invoice context and goes straight to placeholders.
          if (eventList.size() == 0) {
            adjustReturnList();
          }
          else if (LastInvoiceNumber == null && ((eventList.get(0).code.equals("1108")
                                            || eventList.get(0).code.equals("1109")
                                            || eventList.get(0).code.equals("1202")
                                            || eventList.get(0).code.equals("1251")
                                            || eventList.get(0).code.equals("1351")
                                            || eventList.get(0).code.equals("1352"))))
           {
            // No invoice is known and the window opens on one of these six codes, so the invoice
            // in progress is fetched first. The query asks for one event ending at
            // lastStartQueryTime - 1, with isGetLast true; its reply re-enters onFinished as
            // POSPlaybackOne.
            POSPlaybackOneAction oneActio = new POSPlaybackOneAction();
            String Time = String.valueOf((lastStartQueryTime - 1));
            oneActio.isGetLast(true);
            oneActio.setParameter(UrlManager.getInstance()
                                          .getPOSSearch(ip, port, 
                                                        deviceId, null,
                                                        Time,
                                                        "1100,1101,1102,1103,1104,1105,1106,1111,1112,1113,1114,1115,1301,1302,1303,1304,1305,1306,1312,1313,1314",
                                                        "1"), 
                userId,password, this);
            xmlHandler.start(oneActio);
          }
          else {
            // If the first event lies before the window start and is not 1112 or 1114, its invoice
            // is treated as open when the window begins.
            if (lastStartQueryTime > eventList.get(0).TimeInUTC
                && eventList.get(0).code.equals("1112") == false
                && eventList.get(0).code.equals("1114") == false) {
              LastInvoiceNumber = eventList.get(0).InvoiceNumber;
            }
            else {
              LastInvoiceNumber = null;
            }

            // Because && binds tighter than ||, the next event is fetched when NextInvoiceNumber
            // is null, or when the window end is past NextEventTime and the last event does not
            // fall in the window's final second.
            if (NextInvoiceNumber == null
                || (lastEndQueryTime != 0 && lastEndQueryTime > Long.valueOf(NextEventTime))
                && (eventList.get(eventList.size() - 1).TimeInUTC / 1000 != lastEndQueryTime / 1000)
                ) {

              POSPlaybackOneAction oneActio = new POSPlaybackOneAction();
              // Asks for one event starting at lastEndQueryTime - 1, with isGetLast false, so the
              // reply fills in NextInvoiceNumber.
              String Time = String.valueOf((lastEndQueryTime - 1));
              oneActio.isGetLast(false);
              oneActio.setParameter(UrlManager.getInstance()
                                            .getPOSSearch(ip, port, deviceId,
                                                          Time, null,
                                                          "1100,1101,1102,1103,1104,1105,1106,1108,1109,1111,1112,1113,1114,1115,1202,1251,1301,1302,1303,1304,1305,1306,1312,1313,1314,1351,1352",
                                                          "1"), userId,
                  password, this);
              xmlHandler.start(oneActio);
            }
            else {
              adjustReturnList();
            }
          }
        }
        else if (action == XmlHandler.XmlType.POSPlaybackOne) {
          HashMap<String, Object> resultMap = (HashMap<String, Object>) Data;

          // Echoes the flag set on the request and tells which of the two chained queries
          // answered.
          boolean isGetLast = (Boolean) resultMap.get("isGetLast");
          POSEvent event = (POSEvent) resultMap.get("eventList");

          if (isGetLast) {
            if (event != null
                && event.code.equals("1112") == false
                && event.code.equals("1114") == false) {
              LastInvoiceNumber = event.InvoiceNumber;
            }
            else {
              // No earlier event, or a status-change event, stores the marker, so the window's
              // first event opens a new invoice.
              LastInvoiceNumber = InvoiceStatusChanged;
            }

            // Same test as in the window branch, but with >=, so an end time equal to
            // NextEventTime also refetches.
            if (NextInvoiceNumber == null
                || (lastEndQueryTime != 0 && lastEndQueryTime >= Long.valueOf(NextEventTime))
                && (eventList.get(eventList.size() - 1).TimeInUTC / 1000 != lastEndQueryTime / 1000)
                ) {

              POSPlaybackOneAction oneActio = new POSPlaybackOneAction();
              String Time = String.valueOf((lastEndQueryTime - 1));
              oneActio.isGetLast(false);
              oneActio.setParameter(UrlManager.getInstance()
                                            .getPOSSearch(ip, port,
                                                          deviceId, Time,
                                                          null,
                                                          "1100,1101,1102,1103,1104,1105,1106,1108,1109,1111,1112,1113,1114,1115,1202,1251,1301,1302,1303,1304,1305,1306,1312,1313,1314,1351,1352",
                                                          "1"), userId,
                  password, this);
              xmlHandler.start(oneActio);
            }
            else {
              adjustReturnList();
            }
          }
          else {
            if (event != null) {
              NextInvoiceNumber = event.InvoiceNumber;
              NextEventTime = event.TimeInUTC;
            }
            else {
              // With no later event, the window's tail is not treated as part of a continuing
              // invoice.
              NextInvoiceNumber = null;
              NextEventTime = 0L;
            }
            adjustReturnList();
          }
        }
      }
      else {
        // A failed query of either kind restarts the window query for the current clock at once,
        // with no delay.
        startPlaybackAction();
      }
    }
  }

  /**
   * Builds one entry per window second plus markers: placeholders with a null deviceId for empty
   * seconds, "6" for seconds inside an invoice, "4" and "5" to begin and end an invoice, "0" to
   * "3" for info rows, and the events themselves. TimeInSecond is a cursor over the window's
   * seconds.
   */
  private void adjustReturnList() {
    long TimeInSecond = (lastStartQueryTime / 1000);
    long EndTimeInSecond = (lastEndQueryTime / 1000);
    returnList = new ArrayList<Event>();
    if (eventList.size() == 0) {
      // Inclusive count: window seconds 7 to 12 give 6 placeholders.
      int count = (int) (EndTimeInSecond - TimeInSecond + 1);
      for (int i = 0; i < count; i++) {
        POSEvent returnEvent = new POSEvent();
        returnEvent.deviceId = null;
        returnList.add(returnEvent);
      }
    }
    else {
      for (int i = 0; i < eventList.size(); i++) {
        POSEvent Peos = eventList.get(i);
        long TimeInSecond2 = (eventList.get(i).TimeInUTC / 1000);
        // Events before the window's first second only update the open invoice; the six listed
        // codes leave it unchanged.
        if ((lastStartQueryTime / 1000) > TimeInSecond2) {
          if (Peos.code.equals("1112") == true
              || Peos.code.equals("1114") == true) {
            LastInvoiceNumber = InvoiceStatusChanged;
          }
          else if( Peos.code.equals("1108") == true
                  || Peos.code.equals("1109") == true
                  || Peos.code.equals("1202") == true
                  || Peos.code.equals("1251") == true
                  || Peos.code.equals("1351") == true
                  || Peos.code.equals("1352") == true)
          {
            continue;
          }
          else {
            LastInvoiceNumber = Peos.InvoiceNumber;
          }
        }
        else {
          // An end marker is added when an invoice was open and either a status change happened or
          // this event carries a different invoice number that is not "0".
          if (LastInvoiceNumber != null && (LastInvoiceNumber.equals(InvoiceStatusChanged) == true || ((Peos.InvoiceNumber != null
              && Peos.InvoiceNumber.equals("0") == false && Peos.InvoiceNumber.equals(LastInvoiceNumber) == false)))) {
            POSEvent END = new POSEvent();
            END.deviceId = this.deviceId;
            END.code = "5";
            returnList.add(END);
          }
          
          // fill the seconds before this event
          if (TimeInSecond < TimeInSecond2) {
            // Cursor 7 with an event at second 10 gives count 3: 2 placeholders if a new invoice
            // starts here, or 3 continuation entries if the open invoice goes on.
            int count = (int) ((TimeInSecond2 - TimeInSecond));
            if (LastInvoiceNumber == null
                || LastInvoiceNumber.equals(InvoiceStatusChanged) == true
                || !(Peos.InvoiceNumber.equals("0") || Peos.InvoiceNumber.equals(LastInvoiceNumber) == true)) {
              count--;
              for (int j = 0; j < count; j++) {
                POSEvent returnEvent = new POSEvent();
                returnEvent.deviceId = null;
                returnList.add(returnEvent);
              }
            }
            else {
              for (int j = 0; j < count; j++) {
                POSEvent BEGIN = new POSEvent();
                BEGIN.deviceId = this.deviceId;
                BEGIN.code = "6";
                returnList.add(BEGIN);
              }
            }

            // The cursor moves past the event's second, so later events in the same second add no
            // filler.
            TimeInSecond = TimeInSecond2 + 1;
          }
          else if (TimeInSecond == TimeInSecond2) {
            TimeInSecond = TimeInSecond2 + 1;
          }

          // The begin marker goes out when no invoice is open, after a status change, or when the
          // invoice number differs and is not "0". LastInvoiceNumber is updated only inside the
          // info-row branch below, so for the listed codes the next event is tested against the
          // old value.
          if (LastInvoiceNumber == null
              || LastInvoiceNumber == InvoiceStatusChanged
              || (Peos.InvoiceNumber.equals("0") == false && Peos.InvoiceNumber.equals(LastInvoiceNumber) == false)) {
            POSEvent BEGIN = new POSEvent();
            BEGIN.deviceId = Peos.deviceId;
            BEGIN.code = "4";
            returnList.add(BEGIN);
            if (Peos.code.equals("1108") == false
                && Peos.code.equals("1109") == false
                && Peos.code.equals("1112") == false
                && Peos.code.equals("1114") == false
                && Peos.code.equals("1115") == false
                && Peos.code.equals("1202") == false
                && Peos.code.equals("1251") == false
                && Peos.code.equals("1351") == false
                && Peos.code.equals("1352") == false)
            {

              POSEvent Time = new POSEvent();
              Time.deviceId = Peos.deviceId;
              Time.code = "0";
              // context must be set through setContext before a list with info rows is built;
              // otherwise getString is called on null.
              Time.infoString = (context.getString(R.string.invoice)
                      + " : " + Peos.InvoiceNumber);
              returnList.add(Time);

              Time = new POSEvent();
              Time.deviceId = Peos.deviceId;
              Time.code = "1";
              Time.infoString = (context.getString(R.string.date_time)
                  + " : " + Peos.Time);
              returnList.add(Time);

              Time = new POSEvent();
              Time.deviceId = Peos.deviceId;
              Time.code = "2";
              Time.infoString = (context.getString(R.string.cashier)
                  + " : " + Peos.cashierID);
              returnList.add(Time);

              Time = new POSEvent();
              Time.deviceId = Peos.deviceId;
              Time.code = "3";
              Time.infoString = (context.getString(R.string.station)
                  + " : " + Peos.stationID);
              returnList.add(Time);

              LastInvoiceNumber = Peos.InvoiceNumber;
            }
          }

          if ( Peos.code.equals("1112") == true
               || Peos.code.equals("1114") == true) {
            LastInvoiceNumber = InvoiceStatusChanged;
          }
          
          // Events with code 1113 shape the markers but are not added to the list.
          if ( Peos.code.equals("1113") == false) {
        	returnList.add(Peos);
          }
        }
      }

      if (TimeInSecond <= EndTimeInSecond) {
        // Tail fill: a cursor at 11 with the window ending at second 12 gives 2 entries.
        int count = (int) ((EndTimeInSecond - TimeInSecond)) + 1;
        if (LastInvoiceNumber == null || LastInvoiceNumber.equals(InvoiceStatusChanged) == true
            || NextInvoiceNumber == null
            || ((!LastInvoiceNumber.equals(NextInvoiceNumber) && (NextInvoiceNumber.equals("0") == false)))) {
          // The end marker takes one of the tail seconds, and it is added only when the list
          // already has entries.
          if (returnList.size() != 0) {
            POSEvent END = new POSEvent();
            END.deviceId = this.deviceId;
            END.code = "5";
            returnList.add(END);
            count--;
          }

          for (int j = 0; j < count; j++) {
            POSEvent BEGIN = new POSEvent();
            BEGIN.deviceId = null;
            returnList.add(BEGIN);
          }
        }
        else {
          // The next event continues the open invoice, so the tail is filled with continuation
          // entries.
          for (int j = 0; j < count; j++) {
            POSEvent BEGIN = new POSEvent();
            BEGIN.deviceId = this.deviceId;
            BEGIN.code = "6";
            returnList.add(BEGIN);
          }
        }
      }
    }

    synchronized (locks[1]) {
      if (ConnectStatusChangeListener != null
          && status != OnConnectStatusChangeListener.ConnectStatus.Success) {
        status = OnConnectStatusChangeListener.ConnectStatus.Success;
        ConnectStatusChangeListener.onConnectStatusChange(status);
      }
    }
    synchronized (locks[2]) {
      if (POSListener != null) {
    	  POSListener.onPOSEventReceived(returnList);
      }
    }

    // Resets the disconnection timeout, because a list was just delivered.
    lastGetEventTime = System.currentTimeMillis();
    long startQueryTimeInSecond = (lastStartQueryTime / 1000);
    synchronized (locks[0]) {
      if (TimeChangedListener != null) {
        TimeChangedListener.onFrameTimeChanged(lastCurrentTime, isPlay);
      }
      // The clock may have left the window while the chained queries ran; if so, a new window is
      // queried.
      if ((lastCurrentTime / 1000 < startQueryTimeInSecond)
          || (lastCurrentTime / 1000 > EndTimeInSecond)) {
        startPlaybackAction();
      }
    }
  }

  @Override
  public void resume(ListenerGroup listenerGroup) {
    synchronized (locks[0]) {
      TimeChangedListener = listenerGroup.TimeChangedListener;
    }
    synchronized (locks[1]) {
      ConnectStatusChangeListener = listenerGroup.ConnectStatusChangeListener;
      if (ConnectStatusChangeListener != null) {
        ConnectStatusChangeListener.onConnectStatusChange(status);
      }
    }
    synchronized (locks[2]) {
      POSListener = listenerGroup.POSListener;
      if (POSListener != null) {
    	  POSListener.onPOSEventReceived(returnList);
      }
    }
  }

  /**
   * This stream produces only POS event lists, so the bitmap, queue and mute hooks have no effect
   * here.
   */
  @Override
  public void setBitmapCallBackAndDecode(boolean isReceiveBitmap) {
  }

  @Override
  public void setBitmapCallBack(boolean isReceiveBitmap) {
  }

  @Override
  public void clearHttpQueue() {
  }

@Override
public void setMute(boolean isMute) {
}
}
