/*
 * Shows a point-of-sale transaction feed as a stack of fixed-height text rows inside a monitor
 * panel, either live or in playback. The lifecycle calls (startShow, resumeShow, startPlayback,
 * resumePlayback) only post message codes to a private Handler. That Handler measures the frame,
 * inflates one row view per visible slot, and creates or resumes the stream. The stream calls back
 * into onPOSEventReceived. In live mode the incoming events are grouped into invoice blocks with
 * added header and border rows, then cut down to the number of visible rows. In playback the
 * received list replaces the stored one. adjustEventItem then paints the newest events into the
 * rows from the bottom up. viewHolderList also serves as the lock that guards eventList between
 * the stream callback and the painting step.
 */
package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.Element;
import acti.data.struct.Event;
import acti.data.struct.ListenerGroup;
import acti.data.struct.MessageParameter;
import acti.data.struct.POS;
import acti.data.struct.POSEvent;
import acti.data.struct.PlaybackStreamParameter;
import acti.data.struct.ProductInfo;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendeza.connection.IPlayback;
import com.zendeza.connection.MessageStream;
import com.zendeza.connection.POSPlaybackStream;
import com.zendeza.connection.Stream;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Monitor panel that lists POS events. It uses the stream, playbackTool, progress, lock and status
 * views it inherits, and acts as the stream's POS listener.
 */
public class POSListModeMonitor extends MonitorFragment{

    /**
     * Created in initView. Every message posted through sendMessage goes to this handler, so
     * initView must run before any start, resume or stop call.
     */
    private MyHandler myHandler;
    /**
     * One holder per visible row; index 0 is the top row. It is also the monitor object that
     * guards reads and writes of eventList.
     */
    private ArrayList<ViewHolder> viewHolderList;
    /**
     * Events to display, oldest first. In live mode it is appended to and trimmed to totalEvent
     * entries; in playback it is replaced wholesale by each received list.
     */
    private ArrayList<Event> eventList;

    /**
     * Container for playback rows. Start_Playback and Resume_Playback size their rows from its
     * measured height.
     */
    private LinearLayout EventFrame;
    /**
     * Container for live rows, shown only in live mode when the element grants Live permission.
     */
    private LinearLayout LiveFrame;
    /**
     * Wrapper around the playback list. initView registers it as the click target that toggles
     * play and pause.
     */
    private LinearLayout PlaybackFrame;

    /**
     * Shows eventTime as date, time and milliseconds. It is refreshed by the Update_Event_Time
     * message.
     */
    private TextView FrameTimeText;;

    /**
     * Row height in pixels: 30dp plus an even share of the frame's leftover height, so the rows
     * fill the frame with no gap at the bottom.
     */
    private int eventItemHeight;
    /**
     * Latest playback time in milliseconds, stored by OnCurrentTimeChanged and read when the
     * handler formats it.
     */
    private long eventTime;
    /**
     * Number of rows that fit in the active frame: frame height divided by 30dp, rounded down. It
     * also caps the live eventList length and bounds the painting loop.
     */
    private int totalEvent;

    /**
     * Message codes handled by MyHandler. removeMessage clears every code except Update_Event_Time
     * and PROGRESS_INVISIBLE.
     */
    private final int Update_POS_list = 0;
    private final int PROGRESS_VISIBLE = 1;
    private final int Start_Playback = 2;
    private final int Update_Event_Time = 3;
    private final int PLAYBACK_STATUS_INVISIBLE = 4;
    private final int Resume_Playback = 5;
    private final int Start_Live = 6;
    private final int Resume_Live = 7;
    private final int PROGRESS_INVISIBLE = 8;

    /**
     * The monitored element, cast from the Element passed to initView. It supplies permissions,
     * source id and device id.
     */
    private POS pos;
    /**
     * Invoice whose block is currently open in the live list. null means the next event opens a
     * new block with a fresh header.
     */
    private String invoiceNumber = null;


    /**
     * Only looks up the frames inside the given view. The handler and row holders do not exist
     * until initView runs.
     */
    public POSListModeMonitor(View view){
        super(view);

        LiveFrame = (LinearLayout) view.findViewById(R.id.carpark_live_frame);
        EventFrame = (LinearLayout) view.findViewById(R.id.playback_event_frame);
        PlaybackFrame = (LinearLayout) view.findViewById(R.id.playback_frame);
        FrameTimeText = (TextView) view.findViewById(R.id.frame_time);
    }

    /**
     * Resets per-element state and picks the frame to show. With permission, the matching live or
     * playback frame is shown and the progress view stays up until data arrives. Without
     * permission, progress is hidden and the lock view is shown instead.
     */
    public void initView(Element element, PTZHandler ptzHandler, boolean isPlayback){
        viewHolderList = new ArrayList<ViewHolder>();
        myHandler = new MyHandler();

        pos = (POS) element;

        frameTime = 0;

        this.isPlayback = isPlayback;

        playbackStatus.setVisibility(View.GONE);
        progressBarFrame.setVisibility(View.VISIBLE);
        lockView.setVisibility(View.GONE);

        // Live mode checks Live permission and playback mode checks Playback permission; the two
        // checks are independent.
        if(isPlayback == false){
            if(pos.getPOSPermission().Live == true){
                PlaybackFrame.setVisibility(View.GONE);
                LiveFrame.setVisibility(View.VISIBLE);
            }else{
                progressBarFrame.setVisibility(View.GONE);
                lockView.setVisibility(View.VISIBLE);
            }
        }else{
            if(pos.getPOSPermission().Playback == true){
                PlaybackFrame.setVisibility(View.VISIBLE);
                PlaybackFrame.setOnClickListener(this);
                LiveFrame.setVisibility(View.GONE);
            }else{
                progressBarFrame.setVisibility(View.GONE);
                lockView.setVisibility(View.VISIBLE);
            }
        }

        // Starts empty so that live events can be appended and the first block gets no closing
        // marker before it.
        eventList = new ArrayList<Event>();
    }

    /**
     * Reuses a stream that already exists. The Resume_Live message rebuilds the rows and
     * reattaches this instance as the stream's listener.
     */
    public void resumeShow(String channelName, Stream stream){

        this.stream = stream;
        sendMessage(Resume_Live, 0);
    }

    /**
     * Positions the playback tool at the given time first. An existing stream is resumed;
     * otherwise Start_Playback builds a new one. A resumed stream that is not playing shows the
     * play icon right away.
     */
    public void resumePlayback(long time, Stream stream, String channelName){

        playbackTool.start(time, channelName);

        this.stream = stream;

        if(stream != null){
            sendMessage(Resume_Playback, 0);

            if(((IPlayback)stream).isPlay() == false){
                onPlaybackStatusChanged(false);
            }
        }else{
            sendMessage(Start_Playback, 0);
        }

        // Puts the time label at the resume point before any stream callback arrives.
        OnCurrentTimeChanged(time);

        progressBarFrame.setVisibility(View.GONE);
    }

    /**
     * Stream creation and row layout both happen in the handler under Start_Live.
     */
    public void startShow(String channelName){
        sendMessage(Start_Live, 0);
    }

    /**
     * Shows the play icon, the paused state, before the Start_Playback message builds and starts
     * the stream.
     */
    public void startPlayback(long time, String channelName, DetailViewContent.PlaybackSource playbackSource){
        playbackTool.start(time, channelName);

        onPlaybackStatusChanged(false);
        sendMessage(Start_Playback, 0);
    }

    /**
     * Drops queued messages first, so a pending start or resume cannot rebuild rows or a stream
     * after the stop. Then it stops the stream and shows the progress view.
     */
    public void stop(){

        removeMessage();

        if(stream != null){
            stream.stop();
        }

        progressBarFrame.setVisibility(View.VISIBLE);
    }

    /**
     * Does what stop does, also stops the playback tool, and clears eventList under the same lock
     * that painting uses.
     */
    public void stopPlayback(){

        removeMessage();

        stop();
        playbackTool.stop();
        synchronized (viewHolderList){
            eventList = null;
        }

    }

    /**
     * Like stop, but pauses the stream so it can be resumed later.
     */
    public void pause(){

        removeMessage();

        if(stream != null){
            stream.pause();
        }

        progressBarFrame.setVisibility(View.VISIBLE);
    }

    /**
     * Pauses the stream through pause and then stops the playback tool.
     */
    public void pausePlayback(){

        removeMessage();

        pause();
        playbackTool.stop();
    }

    public void reDraw(){

    }

    /**
     * Walks eventList from the newest entry backwards while walking viewHolderList from the bottom
     * row up, so the newest event lands in the bottom row. Example: totalEvent 5 with 3 events
     * fills rows 4, 3 and 2 with events 2, 1 and 0, then breaks; rows 0 and 1 keep their previous
     * state.
     */
    private void adjustEventItem(){
        synchronized(viewHolderList){
            int index = eventList.size() - 1;
            // An empty list leaves every row as it is.
            if(index < 0)return;
            String EventString = null;
            String DescriptionString = null;

            for(int i = 0;i < totalEvent;i++){
                POSEvent posEvent = (POSEvent) eventList.get(index);
                ViewHolder viewHolder = viewHolderList.get(totalEvent - 1 - i);

                // Events without a deviceId leave their row INVISIBLE, which keeps the row's
                // height in the layout.
                if(posEvent.deviceId != null){
                    viewHolder.background.setVisibility(View.VISIBLE);
                    viewHolder.eventFrame.setVisibility(View.VISIBLE);

                    // Resets color, background, typeface and gravity on every pass, because
                    // holders are reused between redraws. A row that was red, bordered or
                    // right-aligned before would otherwise carry that style over.
                    viewHolder.eventText.setTextColor(Color.BLACK);
                    viewHolder.background.setBackgroundColor(Color.WHITE);
                    viewHolder.eventText.setTypeface(null, Typeface.BOLD);
                    viewHolder.descriptionText.setGravity(Gravity.LEFT);

                    // EventString holds a string resource id; 0 means there is no label and the
                    // text stays empty.
                    EventString = "";
                    if(posEvent.EventString != 0){
                        EventString = context.getString(posEvent.EventString);
                    }

                    DescriptionString = "";

                    // The code string is parsed as an integer, and Integer.valueOf throws
                    // NumberFormatException on a code that is not numeric. Codes 0 to 5 are rows
                    // that adjustPOSLiveList creates itself; the other codes come from the stream.
                    switch(Integer.valueOf(posEvent.code)){

                        // Header rows already carry their full text, with label and value, in
                        // infoString.
                        case 0: //invoice
                        case 1: //date_time
                        case 2: //cashier
                            DescriptionString += posEvent.infoString;
                            break;

                        // The station row is the last header row, so its bottom border separates
                        // the header from the item lines.
                        case 3: //station
                            DescriptionString += posEvent.infoString;
                            viewHolder.background.setBackgroundResource(R.drawable.border_bottom);
                            break;

                        // Block opening marker: the text area is hidden and only the thick top
                        // border shows.
                        case 4: //top listview
                            viewHolder.eventFrame.setVisibility(View.GONE);
                            viewHolder.background.setBackgroundResource(R.drawable.border_top_5dp);
                            break;

                        // Block closing marker, drawn as a thick bottom border. adjustPOSLiveList
                        // adds one before each new block except the first.
                        case 5: //bottom listview
                            viewHolder.eventFrame.setVisibility(View.GONE);
                            viewHolder.background.setBackgroundResource(R.drawable.border_bottom_5dp);
                            break;

                        // Blank spacer row. adjustPOSLiveList never produces this code.
                        case 6:
                            viewHolder.eventFrame.setVisibility(View.GONE);
                            break;

                        // Item line: description, quantity and extended price joined by two
                        // spaces. String concatenation turns a null field into the text null;
                        // several later cases avoid that by testing fields before appending them.
                        case 1100:
                        case 1102:
                            DescriptionString += "  " + posEvent.description + "  " + posEvent.quantity + "  " + posEvent.extendedPrice;
                            break;

                        case 1101:
                            DescriptionString += "  " + posEvent.description + "  " + posEvent.quantity;
                            break;

                        // Price change: shows originalPrice when it is present, otherwise price,
                        // followed by the new price after a dash.
                        case 1103:
                            if(posEvent.originalPrice != null){
                                DescriptionString += "  " + posEvent.description + "  " + posEvent.originalPrice + " - " + posEvent.newPrice;
                            }else{
                                DescriptionString += "  " + posEvent.description + "  " + posEvent.price + " - " + posEvent.newPrice;
                            }
                            break;

                        // Discount-style lines append only the fields that are present.
                        // discountPercentage takes precedence over price, and discountAmount over
                        // extendedPrice.
                        case 1104:
                        case 1303:
                        case 1313:
                            if(posEvent.description != null){
                                DescriptionString += "  " + posEvent.description;
                            }

                            if(posEvent.discountPercentage != null){
                                DescriptionString += "  " + posEvent.discountPercentage;
                            }else{
                                if(posEvent.price != null){
                                    DescriptionString += "  " + posEvent.price;
                                }
                            }

                            if(posEvent.quantity != null){
                                DescriptionString += "  " + posEvent.quantity;
                            }

                            if(posEvent.discountAmount != null){
                                DescriptionString += "  " + posEvent.discountAmount;
                            }else{
                                if(posEvent.extendedPrice != null){
                                    DescriptionString += "  " + posEvent.extendedPrice;
                                }
                            }
                            break;

                        // paymentMethod is always appended. tenderAmount is preferred, and
                        // paymentAmount is used only when tenderAmount is null.
                        case 1105:
                            DescriptionString += "  " + posEvent.paymentMethod;
                            if(posEvent.tenderAmount != null){
                                DescriptionString += "  " + posEvent.tenderAmount;
                            }else{
                                if(posEvent.paymentAmount != null){
                                    DescriptionString += "  " + posEvent.paymentAmount;
                                }
                            }
                            break;

                        // Same pattern as the 1104 group, but with the amount placed before
                        // quantity and no extended-price fallback.
                        case 1106:
                        case 1304:
                        case 1314:
                            if(posEvent.description != null){
                                DescriptionString += "  " + posEvent.description;
                            }

                            if(posEvent.discountAmount != null){
                                DescriptionString += "  " + posEvent.discountAmount;
                            }else{
                                if(posEvent.price != null){
                                    DescriptionString += "  " + posEvent.price;
                                }
                            }

                            if(posEvent.quantity != null){
                                DescriptionString += "  " + posEvent.quantity;
                            }
                            break;

                        case 1107: //transaction info row, label left and amount right
                            viewHolder.eventText.setTypeface(null, Typeface.NORMAL);

                            // The label and amount were split out of one transactionInfo entry by
                            // adjustPOSLiveList. The label is appended after any resource label.
                            EventString += posEvent.infoString;
                            DescriptionString += posEvent.price;

                            viewHolder.descriptionText.setGravity(Gravity.RIGHT);
                            break;

                        // Cashier line stamped with timeStamp in live mode or with Time in
                        // playback.
                        case 1108:
                        case 1109:
                            DescriptionString += "  " + posEvent.cashierID;

                            if(isPlayback == false){
                                DescriptionString += "  " + posEvent.timeStamp;
                            }else{
                                DescriptionString += "  " + posEvent.Time;
                            }
                            break;

                        // Only draws a top border; the text is just the resource label.
                        case 1111:
                            viewHolder.background.setBackgroundResource(R.drawable.border_top);
                            break;

                        // Shown in red. The top border is skipped when the row above is a block
                        // opener (code 4), so the row does not get a second line next to that
                        // opener's border. index - 1 is the event painted just above.
                        case 1112:
                            DescriptionString += "  " + posEvent.InvoiceNumber;
                            viewHolder.eventText.setTextColor(Color.RED);

                            if(index != 0){
                                if(!((POSEvent) eventList.get(index - 1)).code.equals("4")){
                                    viewHolder.background.setBackgroundResource(R.drawable.border_top);
                                }
                            }
                            break;

                        // Same border rule as 1112, without the red text.
                        case 1114:
                        case 1115:
                            DescriptionString += "  " + posEvent.InvoiceNumber;
                            if(index != 0){
                                if(!((POSEvent) eventList.get(index - 1)).code.equals("4")){
                                    viewHolder.background.setBackgroundResource(R.drawable.border_top);
                                }
                            }
                            break;

                        // Cashier line with a time stamp, shown in red.
                        case 1202:
                            DescriptionString += "  " + posEvent.cashierID;

                            if(isPlayback == false){
                                DescriptionString += "  " + posEvent.timeStamp;
                            }else{
                                DescriptionString += "  " + posEvent.Time;
                            }
                            viewHolder.eventText.setTextColor(Color.RED);
                            break;

                        // Shows totalCounted followed by the time stamp for the current mode.
                        case 1251:
                            DescriptionString += "  " + posEvent.totalCounted;

                            if(isPlayback == false){
                                DescriptionString += "  " + posEvent.timeStamp;
                            }else{
                                DescriptionString += "  " + posEvent.Time;
                            }
                            break;

                        // discountPercentage is appended without a null check, unlike description.
                        case 1301:
                        case 1305:
                            if(posEvent.description != null){
                                DescriptionString += "  " + posEvent.description;
                            }

                            DescriptionString += "  " + posEvent.discountPercentage;
                            break;

                        case 1302:
                        case 1306:
                            if(posEvent.description != null){
                                DescriptionString += "  " + posEvent.description;
                            }

                            if(posEvent.discountAmount != null){
                                DescriptionString += "  " + posEvent.discountAmount;
                            }else{
                                if(posEvent.extendedPrice != null){
                                    DescriptionString += "  " + posEvent.extendedPrice;
                                }
                            }
                            break;

                        // Description if present, then discountAmount, which is appended
                        // unconditionally.
                        case 1312:
                            if(posEvent.description != null){
                                DescriptionString += "  " + posEvent.description;
                            }
                            DescriptionString += "  " + posEvent.discountAmount;
                            break;

                        // Cashier, an optional payment method, then the tender amount, falling
                        // back to the payment amount.
                        case 1351:
                        case 1352:
                            DescriptionString += "  " + posEvent.cashierID;

                            if(posEvent.paymentMethod != null){
                                DescriptionString += "  " + posEvent.paymentMethod;
                            }

                            if(posEvent.tenderAmount != null){
                                DescriptionString += "  " + posEvent.tenderAmount;
                            }else{
                                if(posEvent.paymentAmount != null){
                                    DescriptionString += "  " + posEvent.paymentAmount;
                                }
                            }
                            break;

                        // Any other code shows only its resource label with an empty description.
                        default:
                            break;
                    }

                    viewHolder.eventText.setText(EventString);
                    viewHolder.descriptionText.setText(DescriptionString);
                }else{
                    // INVISIBLE rather than GONE, so the row keeps its height.
                    viewHolder.background.setVisibility(View.INVISIBLE);
                }

                // Moves to the next older event; the loop ends early once none remain.
                index--;

                if(index < 0)break;
            }
        }
    }

    /**
     * Created with the no-argument constructor, so it handles messages on the looper of the thread
     * that ran initView. Every view rebuild and stream creation happens here, in the order the
     * messages were posted.
     */
    private class MyHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {

            switch(msg.what){
                // Paints the current eventList and then drops the loading indicator.
                case Update_POS_list:
                    adjustEventItem();
                    progressBarFrame.setVisibility(View.GONE);
                    break;

                case PROGRESS_VISIBLE:
                    progressBarFrame.setVisibility(View.VISIBLE);
                    break;

                case PROGRESS_INVISIBLE:
                    progressBarFrame.setVisibility(View.GONE);
                    break;

                // Rebuilds the playback rows from the measured frame height, so the frame must
                // already be laid out. Example: a 500px frame with 30dp = 60px gives totalEvent 8,
                // a remainder of 20 px and 20 / 8 = 2, so eventItemHeight is 62 and the rows fill
                // 496px.
                case Start_Playback:
                    EventFrame.removeAllViews();
                    viewHolderList.clear();

                    int eventHeight = JUtil.dip2px(context, 30);

                    totalEvent = EventFrame.getHeight() / eventHeight;

                    eventItemHeight = eventHeight + (EventFrame.getHeight()%eventHeight)/totalEvent;

                    // Cell_Count is the longer screen side divided by the row height, for example
                    // 1920 / 62 = 30. It is handed to the stream as a row count that does not
                    // depend on the frame's current orientation.
                    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    int mHeight = wm.getDefaultDisplay().getHeight();
                    int mWidth = wm.getDefaultDisplay().getWidth();

                    int Cell_Count = ( mHeight > mWidth ? mHeight : mWidth) / eventItemHeight;

                    for(int i = 0;i < totalEvent;i++){

                        View v = LayoutInflater.from(context).inflate(R.layout.pos_list_item, null);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, eventItemHeight);
                        v.setLayoutParams(params);

                        ViewHolder viewHolder = new ViewHolder();
                        viewHolder.eventText = (TextView) v.findViewById(R.id.event_text);
                        viewHolder.descriptionText = (TextView) v.findViewById(R.id.description_text);
                        viewHolder.background = (RelativeLayout) v.findViewById(R.id.background);
                        viewHolder.eventFrame = (RelativeLayout) v.findViewById(R.id.event_frame);

                        viewHolderList.add(viewHolder);

                        EventFrame.addView(v, i);
                    }

                    SitesListData sitesListData = DataManager.getInstance().getSitesListData();
                    // ServerType.CMS takes credentials, address and device id from the element's
                    // own source. Other products use the site login and the element's id.
                    if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
                        Source source = DataManager.getInstance().getSource(pos.getSourceId());

                        PlaybackStreamParameter playbackStreamParameter = new PlaybackStreamParameter();

                        playbackStreamParameter.account = source.getAccount();
                        playbackStreamParameter.password = source.getPassword();
                        playbackStreamParameter.ip = source.getIP();
                        playbackStreamParameter.httpPort = source.getHTTPPort();

                        playbackStreamParameter.deviceId = pos.getDeviceId();

                        playbackStreamParameter.connectTimeOut = sitesListData.TimeoutValue;
                        playbackStreamParameter.Cell_Count = Cell_Count;
                        playbackStreamParameter.currentTime = playbackTool.getCurrentTime();

                        playbackStreamParameter.ConnectStatusChangeListener = ConnectStatusChangeListener;
                        playbackStreamParameter.TimeChangedListener = playbackTool.getTimeChangedListener();
                        playbackStreamParameter.POSListener = POSListModeMonitor.this;

                        stream = new POSPlaybackStream(playbackStreamParameter);
                    }else{
                        PlaybackStreamParameter playbackStreamParameter = new PlaybackStreamParameter();

                        playbackStreamParameter.account = sitesListData.LoginAccount;
                        playbackStreamParameter.password = sitesListData.LoginPassword;
                        playbackStreamParameter.ip = sitesListData.LoginHost;
                        playbackStreamParameter.httpPort = sitesListData.LoginPort;

                        playbackStreamParameter.deviceId = pos.getId();

                        playbackStreamParameter.connectTimeOut = sitesListData.TimeoutValue;
                        playbackStreamParameter.Cell_Count = Cell_Count;
                        playbackStreamParameter.currentTime = playbackTool.getCurrentTime();

                        playbackStreamParameter.ConnectStatusChangeListener = ConnectStatusChangeListener;
                        playbackStreamParameter.TimeChangedListener = playbackTool.getTimeChangedListener();
                        playbackStreamParameter.POSListener = POSListModeMonitor.this;

                        stream = new POSPlaybackStream(playbackStreamParameter);
                    }

                    ((POSPlaybackStream)stream).setContext(context);
                    // Hands the stream to the playback tool as IPlayback before starting it, so
                    // the tool's play and pause controls and time listener act on this stream.
                    playbackTool.setPlaybackStream((IPlayback) stream);
                    stream.start();

                    break;

                // Rebuilds the rows as Start_Playback does, but keeps the existing stream and
                // passes it no Cell_Count. The stream is resumed with a fresh listener group so
                // its callbacks reach this instance.
                case Resume_Playback:
                    EventFrame.removeAllViews();
                    viewHolderList.clear();

                    int eventHeight1 = JUtil.dip2px(context, 30);

                    totalEvent = EventFrame.getHeight() / eventHeight1;

                    eventItemHeight = eventHeight1 + (EventFrame.getHeight()%eventHeight1)/totalEvent;


                    for(int i = 0;i < totalEvent;i++){

                        View v = LayoutInflater.from(context).inflate(R.layout.pos_list_item, null);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, eventItemHeight);
                        v.setLayoutParams(params);

                        ViewHolder viewHolder = new ViewHolder();
                        viewHolder.eventText = (TextView) v.findViewById(R.id.event_text);
                        viewHolder.descriptionText = (TextView) v.findViewById(R.id.description_text);
                        viewHolder.background = (RelativeLayout) v.findViewById(R.id.background);
                        viewHolder.eventFrame = (RelativeLayout) v.findViewById(R.id.event_frame);

                        viewHolderList.add(viewHolder);

                        EventFrame.addView(v, i);
                    }

                    playbackTool.setPlaybackStream((IPlayback) stream);

                    ListenerGroup listenerGroup = new ListenerGroup();

                    listenerGroup.TimeChangedListener = playbackTool.getTimeChangedListener();
                    listenerGroup.ConnectStatusChangeListener = ConnectStatusChangeListener;
                    listenerGroup.POSListener = POSListModeMonitor.this;

                    stream.resume(listenerGroup);

                    break;

                // Live mode builds a message stream with the same ServerType.CMS versus site-login
                // split as playback, then lays out the rows.
                case Start_Live:
                    sitesListData = DataManager.getInstance().getSitesListData();

                    MessageParameter messageParameter = new MessageParameter();

                    if(DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.CMS){
                        Source source = DataManager.getInstance().getSource(pos.getSourceId());
                        messageParameter.userId = source.getAccount();
                        messageParameter.password = source.getPassword();
                        messageParameter.ip = source.getIP();
                        messageParameter.port = source.getHTTPPort();

                        messageParameter.deviceId = pos.getDeviceId();
                    }else{
                        messageParameter.userId = sitesListData.LoginAccount;
                        messageParameter.password = sitesListData.LoginPassword;
                        messageParameter.ip = sitesListData.LoginHost;
                        messageParameter.port = sitesListData.LoginPort;

                        messageParameter.deviceId = pos.getId();
                    }

                    // Timeout and listeners are set the same way for both server types.
                    messageParameter.connectTimeOut = sitesListData.TimeoutValue;
                    messageParameter.ConnectStatusChangeListener = ConnectStatusChangeListener;
                    messageParameter.POSLiveListener = POSListModeMonitor.this;
                    stream = new MessageStream(messageParameter);
                    stream.start();

                    //Init View
                    LiveFrame.removeAllViews();
                    viewHolderList.clear();

                    int eventHeight2 = JUtil.dip2px(context, 30);

                    totalEvent = LiveFrame.getHeight() / eventHeight2;

                    eventItemHeight = eventHeight2 + (LiveFrame.getHeight()%eventHeight2)/totalEvent;

                    for(int i = 0;i < totalEvent;i++){

                        View v = LayoutInflater.from(context).inflate(R.layout.pos_list_item, null);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, eventItemHeight);
                        v.setLayoutParams(params);

                        ViewHolder viewHolder = new ViewHolder();
                        viewHolder.eventText = (TextView) v.findViewById(R.id.event_text);
                        viewHolder.descriptionText = (TextView) v.findViewById(R.id.description_text);
                        viewHolder.background = (RelativeLayout) v.findViewById(R.id.background);
                        viewHolder.eventFrame = (RelativeLayout) v.findViewById(R.id.event_frame);
                        viewHolder.background.setVisibility(View.GONE);

                        viewHolderList.add(viewHolder);

                        LiveFrame.addView(v, i);
                    }
                    break;

                // Rebuilds the live rows and resumes the existing stream. Its listener group has
                // no TimeChangedListener, because live mode has no timeline.
                case Resume_Live:
                    //Init View
                    LiveFrame.removeAllViews();
                    viewHolderList.clear();

                    int eventHeight3 = JUtil.dip2px(context, 30);

                    totalEvent = LiveFrame.getHeight() / eventHeight3;

                    eventItemHeight = eventHeight3 + (LiveFrame.getHeight()%eventHeight3)/totalEvent;

                    for(int i = 0;i < totalEvent;i++){

                        View v = LayoutInflater.from(context).inflate(R.layout.pos_list_item, null);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, eventItemHeight);
                        v.setLayoutParams(params);

                        ViewHolder viewHolder = new ViewHolder();
                        viewHolder.eventText = (TextView) v.findViewById(R.id.event_text);
                        viewHolder.descriptionText = (TextView) v.findViewById(R.id.description_text);
                        viewHolder.background = (RelativeLayout) v.findViewById(R.id.background);
                        viewHolder.eventFrame = (RelativeLayout) v.findViewById(R.id.event_frame);
                        viewHolder.background.setVisibility(View.GONE);

                        viewHolderList.add(viewHolder);

                        LiveFrame.addView(v, i);
                    }

                    ListenerGroup listenerGroup2 = new ListenerGroup();

                    listenerGroup2.ConnectStatusChangeListener = ConnectStatusChangeListener;
                    listenerGroup2.POSListener = POSListModeMonitor.this;

                    stream.resume(listenerGroup2);
                    break;

                // Formats eventTime in the default time zone with milliseconds, for example
                // 2020-01-02 03:04:05 678.
                case Update_Event_Time:

                    SimpleDateFormat dateFormat8 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
                    FrameTimeText.setText(dateFormat8.format(eventTime));

                    break;

                // Posted two seconds after playback starts, so the pause icon hides itself.
                case PLAYBACK_STATUS_INVISIBLE:
                    playbackStatus.setVisibility(View.GONE);
                    break;
            }

        }
    }

    /**
     * A delay of 0 queues the message at once; any other value queues it that many milliseconds
     * later.
     */
    private void sendMessage(int id, long delayMillis){
        Message m = new Message();
        m.what = id;

        if(delayMillis == 0){
            myHandler.sendMessage(m);
        }else{
            myHandler.sendMessageDelayed(m, delayMillis);
        }
    }

    /**
     * Cancels pending rebuild, progress, status-hide and stream start or resume messages for this
     * handler.
     */
    private void removeMessage(){
        myHandler.removeMessages(Update_POS_list);
        myHandler.removeMessages(PROGRESS_VISIBLE);
        myHandler.removeMessages(Start_Playback);
        myHandler.removeMessages(PLAYBACK_STATUS_INVISIBLE);
        myHandler.removeMessages(Resume_Playback);
        myHandler.removeMessages(Start_Live);
        myHandler.removeMessages(Resume_Live);
    }

    /**
     * Toggles play and pause only in playback, only when loading is finished and only when the
     * shared UI lock is off. The stream is cast to IPlayback, and the tool is told to pause when
     * it reports playing.
     */
    @Override
    public void onClick(View v){
        if(isPlayback == true && progressBarFrame.getVisibility() != View.VISIBLE && PlaybackUILockListener.getLockUIStatus() == false){
            if(((IPlayback)stream).isPlay() == true){
                playbackTool.pause(true);
            }else{
                playbackTool.play(true);
            }
        }
    }

    /**
     * May be called from the stream's thread. Only the message crosses to the handler, which reads
     * eventTime when it formats the label.
     */
    public void OnCurrentTimeChanged(long time){

        eventTime = time;

        sendMessage(Update_Event_Time, 0);
    }

    /**
     * Shows the play icon while paused and the pause icon while playing. The pause icon hides two
     * seconds later unless progress is visible. A pending hide is cancelled first, so an older
     * timer cannot hide a newly shown paused icon. The tag records the current state.
     */
    public void onPlaybackStatusChanged(boolean isPlay){

        playbackStatus.setVisibility(View.VISIBLE);

        myHandler.removeMessages(PLAYBACK_STATUS_INVISIBLE);

        if(isPlay == false){
            playbackStatus.setBackgroundResource(R.drawable.media_control_play_2x);
        }else{
            playbackStatus.setBackgroundResource(R.drawable.media_control_pause_2x);

            if(progressBarFrame.getVisibility() != View.VISIBLE){
                sendMessage(PLAYBACK_STATUS_INVISIBLE, 2000);
            }
        }

        playbackStatus.setTag(isPlay);
    }

    public void snapshot(){

    }

    /**
     * A null list means the stream is loading and shows progress. In live mode a non-empty list is
     * merged only when its first event has a deviceId. In playback the list replaces eventList
     * under the lock. Painting is then posted to the handler.
     */
    public void onPOSEventReceived(ArrayList<Event> list){
        if(list == null){
            sendMessage(PROGRESS_VISIBLE, 0);
        }else{
            if(isPlayback == false){
                if(progressBarFrame.getVisibility() == View.VISIBLE){
                    sendMessage(PROGRESS_INVISIBLE, 0);
                }

                if(list.size() > 0){
                    if(list.get(0).deviceId != null){
                        adjustPOSLiveList(list);

                        sendMessage(Update_POS_list, 0);
                    }
                }
            }else{
                synchronized(viewHolderList){
                    eventList = list;
                }
                sendMessage(Update_POS_list, 0);
            }
        }
    }

    /**
     * Appends incoming live events to eventList and wraps each invoice in a block: closing marker
     * (5), opening marker (4), header rows (0 to 3), then the item events. Finally it drops the
     * oldest entries so that at most totalEvent remain.
     */
    private void adjustPOSLiveList(ArrayList<Event> src){

        synchronized(viewHolderList){
            int index = 0;
            POSEvent pos_addEvent;

            for(int i = 0;i < src.size();i++){
                POSEvent addEvent = (POSEvent) src.get(i);

                // A new block starts when no invoice is open, or when the event carries an invoice
                // number that is neither "0" nor the open invoice.
                if(invoiceNumber == null || (addEvent.InvoiceNumber != null && (!addEvent.InvoiceNumber.equals("0") && !invoiceNumber.equals(addEvent.InvoiceNumber)))){

                    // The closing marker of the previous block is added only when something is
                    // already listed, so the first block has no marker above it.
                    if(eventList.size() > 0){
                        pos_addEvent = new POSEvent();
                        pos_addEvent.deviceId = addEvent.deviceId;
                        pos_addEvent.code = "5";
                        eventList.add(pos_addEvent);
                    }

                    pos_addEvent = new POSEvent();
                    pos_addEvent.deviceId = addEvent.deviceId;
                    pos_addEvent.code = "4";
                    eventList.add(pos_addEvent);

                    // invoice header rows: invoice, date/time, cashier, station
                    if(!addEvent.code.equals("1108") &&
                            !addEvent.code.equals("1109") &&
                            !addEvent.code.equals("1112") &&
                            !addEvent.code.equals("1114") &&
                            !addEvent.code.equals("1202") &&
                            !addEvent.code.equals("1251") &&
                            !addEvent.code.equals("1351") &&
                            !addEvent.code.equals("1352") ||
                            (addEvent.code.equals("1202") && (addEvent.InvoiceNumber != null && invoiceNumber == null))){

                        // The condition above reads as all the listed codes are absent OR the 1202
                        // case, because && binds tighter than ||. A 1202 event gets a header only
                        // when it carries an invoice number and no invoice is open.
                        pos_addEvent = new POSEvent();
                        pos_addEvent.deviceId = addEvent.deviceId;
                        pos_addEvent.code = "0";
                        pos_addEvent.infoString = context.getString(R.string.invoice) + " : " + addEvent.InvoiceNumber;
                        eventList.add(pos_addEvent);

                        pos_addEvent = new POSEvent();
                        pos_addEvent.deviceId = addEvent.deviceId;
                        pos_addEvent.code = "1";
                        if(isPlayback == false){
                            pos_addEvent.infoString = context.getString(R.string.date_time) + " : " + addEvent.timeStamp;
                        }else{
                            pos_addEvent.infoString = context.getString(R.string.date_time) + " : " + addEvent.Time;
                        }

                        eventList.add(pos_addEvent);
                        pos_addEvent = new POSEvent();
                        pos_addEvent.deviceId = addEvent.deviceId;
                        pos_addEvent.code = "2";
                        pos_addEvent.infoString = context.getString(R.string.cashier) + " : " + addEvent.cashierID;
                        eventList.add(pos_addEvent);

                        pos_addEvent = new POSEvent();
                        pos_addEvent.deviceId = addEvent.deviceId;
                        pos_addEvent.code = "3";
                        pos_addEvent.infoString = context.getString(R.string.station) + " : " + addEvent.stationID;
                        eventList.add(pos_addEvent);

                        // The open invoice is recorded only when a header is written. After a
                        // block opened by an excluded code it stays null, so the next event opens
                        // another block.
                        invoiceNumber = addEvent.InvoiceNumber;
                    }
                }

                // These codes end the current invoice, so the next event opens a fresh block.
                if(addEvent.code.equals("1112") ||
                        addEvent.code.equals("1114") ||
                        addEvent.code.equals("1107")){
                    invoiceNumber = null;
                }

                // 1107 expands into one row per transactionInfo entry, and 1113 adds no row at
                // all.
                if(addEvent.code.equals("1107") ||
                        addEvent.code.equals("1113")){

                    if(addEvent.code.equals("1107")){
                        for(int j = 0;j < addEvent.transactionInfo.size();j++){
                            // Each entry is split on colons into a label and an amount. Example:
                            // "Total: 12.5" gives the label Total and the price currencyUnitSymbol
                            // followed by 12.50. An entry without a colon gets an empty price, and
                            // a non-numeric amount makes Double.valueOf throw.
                            String Info[] = addEvent.transactionInfo.get(j).split(":");

                            pos_addEvent = new POSEvent();
                            pos_addEvent.deviceId = addEvent.deviceId;
                            pos_addEvent.code = addEvent.code;
                            pos_addEvent.infoString = Info[0].trim();

                            if(Info.length > 1){
                                pos_addEvent.price = addEvent.currencyUnitSymbol + String.format("%.2f", Double.valueOf(Info[1])).trim();
                            }else{
                                pos_addEvent.price = "";
                            }
                            eventList.add(pos_addEvent);
                        }
                    }
                }else{
                    // Every other event, including ones that just opened a block, is listed as
                    // received, after any header rows.
                    eventList.add(addEvent);
                }

            }

            // Keeps only the newest totalEvent entries. Example: 12 entries with totalEvent 8
            // removes 4 from the front.
            if(eventList.size() > totalEvent){
                index = eventList.size() - totalEvent;
                for(int i = 0;i < index;i++){
                    eventList.remove(0);
                }
            }
        }
    }

    /**
     * Cached views of one inflated row, so repainting does not repeat the findViewById lookups.
     */
    private class ViewHolder{
        public TextView eventText;
        public TextView descriptionText;
        public RelativeLayout background;
        public RelativeLayout eventFrame;
    }

}
