/*
 * Plays back recorded video and audio from a ZNR server over RTSP through one native ActiStream
 * session held in handle. Three worker threads and a 300 ms timer share that session.
 * GetFrameRunnable asks the server for a playback URL, connects and pulls frames. DecodeRunnable
 * turns frames into two alternating bitmaps and advances the playback clock. AudioDecodeRunnable
 * feeds an AudioTrack, and TimeOutTaskZNR drives the clock through gaps in the recording and
 * reports timeouts. Seeking or changing the rate clears the stored URI and raises isRTSPReConnect,
 * which makes the connect loop fetch a new URL and reconnect. The threads are built once in the
 * constructor, so start can run only once per instance.
 */
package com.zendeza.connection;

import acti.com.util.ZnrUtil;
import acti.data.struct.DataManager;
import acti.data.struct.ListenerGroup;
import acti.data.struct.ProductInfo;
import acti.data.struct.RTSPPlaybackStreamParameter;
import acti.mobile.client.detail.view.DeviceSearchTrackHandler;
import acti.tool.listener.OnActionFinishedListener;
import acti.tool.listener.OnConnectStatusChangeListener;
import acti.tool.listener.OnConnectStatusChangeListener.ConnectStatus;
import acti.tool.listener.OnDataReceivedListener;
import acti.tool.listener.OnTimeChangedListener;
import acti.tool.stream.ActiStream;
import acti.xml.action.XmlHandler;
import acti.xml.action.XmlHandler.XmlType;
import acti.xml.action.ZnrGetLiveViewURLAction;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.zendeza.data.UrlManager;

import java.nio.ByteBuffer;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/** Structure of RTSPPlaybackStream, only for ZNR */
public class RTSPZnrPlaybackStream extends Stream implements IPlayback, OnActionFinishedListener {

    /**
     * Shared with the caller; its uri field set to null is the signal that a new playback URL must
     * be fetched from the server.
     */
    private RTSPPlaybackStreamParameter rtspStreamParameter;
    private Thread decodeThread;
    private Thread audioThread;

    private volatile boolean isStart;
    private ActiStream stream;
    private double playRate;


    private OnDataReceivedListener dataReceivedListener;
    private OnConnectStatusChangeListener ConnectStatusChangeListener;
    private OnTimeChangedListener TimeChangedListener;
    /**
     * Native session returned by initRTSPPreview; every ActiStream call in this class takes it,
     * and stream.exit releases it only after both decode threads have been joined.
     */
    private ByteBuffer handle;
    /**
     * Double buffer: bitmapIndex is the slot the next frame is decoded into, and (bitmapIndex + 1)
     * % 2 holds the last frame handed to the listener.
     */
    private Bitmap[] bitmapBuf;
    private int bitmapIndex;
    /**
     * 32 KiB scratch buffer for decoded PCM, zeroed before each audio decode.
     */
    byte[] audioOutput;

    private long timeout; // 如果超過此時間都沒收到bitmap，視為逾時
    private long lastGetFrameTime; // 接收圖片並char到佔存中的時間
    private long lastCallbackTime;

    /**
     * Index 0 guards the data listener and bitmaps, 1 the status listener and status, 2 the time
     * listener, and 3 currentTime together with isRTSPReConnect.
     */
    private Object[] listenerLock;
    private boolean isMute;
    private volatile boolean isPlay;
    /**
     * While true, decoding pauses and the frame loop drops its connection so GetFrameRunnable
     * reconnects.
     */
    private boolean isRTSPReConnect;

    /**
     * Cleared by stop, or by a finished non-URL action that fails; the timer then reports
     * Disconnection on timeout.
     */
    private boolean isConnect;
    /**
     * Playback position in epoch milliseconds, written by the decoder, the connect loop, the timer
     * and seeks.
     */
    private volatile long currentTime;


    /**
     * Timer tick in ms; also the step for the clock in recording gaps, e.g. rate 2 moves it 600 ms
     * per tick.
     */
    private final long Timer_Period = 300;
    private byte mVideoRotation;
    /**
     * Set from the track handler each tick: 1 lets the connect loop run, 0 makes the timer advance
     * the clock itself, -1 shows a blank while paused.
     */
    private volatile byte recordingState;
    private ConnectStatus status;
    private Timer timer;

    private AudioTrack mAudioTrack;

    /**
     * Upper bound for the clock: once currentTime reaches it in a gap, onFrameTimeGreater is sent
     * instead of advancing.
     */
    private  long MaxTime;
    private XmlHandler xmlHandler;
    private String playFileName;
    /**
     * Lets the first decoded frame after a connect skip the continuity check in DecodeRunnable.
     */
    private boolean firstShow = true;


    /**
     * Creates the threads and native session but starts nothing; start must follow before any
     * frame is fetched.
     */
    public RTSPZnrPlaybackStream(RTSPPlaybackStreamParameter parameter) {
        this.rtspStreamParameter = parameter;
        decodeThread = new Thread(new DecodeRunnable());
        audioThread = new Thread(new AudioDecodeRunnable());

        isStart = false;
        stream = new ActiStream();

        // The stored index picks a rate from the table, e.g. index 3 gives 2.0 and index 0 gives
        // 0.
        int playRateIndex = DataManager.getInstance().getPlaybackParameter().getPlayRateIndex();
        double[] playRateArray = new double[] {0,0.5, 1, 2, 4, 8};
        playRate = playRateArray[playRateIndex];

        dataReceivedListener = parameter.dataReceivedListener;
        ConnectStatusChangeListener = parameter.ConnectStatusChangeListener;
        TimeChangedListener = parameter.TimeChangedListener;
        // The rate is passed as text from String.valueOf, so 2.0 goes in as "2.0"; the port and
        // timeout strings are parsed here.
        handle = stream.initRTSPPreview(rtspStreamParameter.account, rtspStreamParameter.password,
                rtspStreamParameter.ip, Long.valueOf(rtspStreamParameter.rtspPort), 0L, (byte) 0,
                Short.valueOf(rtspStreamParameter.connectTimeOut), String.valueOf(playRate), rtspStreamParameter.protocol);
        bitmapBuf = new Bitmap[2];
        bitmapIndex = 0;

        audioOutput = new byte[32 * 1024];
        // connectTimeOut is in seconds; "10" gives a 10000 ms frame timeout.
        timeout = Long.valueOf(rtspStreamParameter.connectTimeOut) * 1000L;

        listenerLock = new Object[4];
        for (int i = 0; i < listenerLock.length; i++) {
            listenerLock[i] = new Object();
        }
        isMute = false;
        isPlay = false;
        isRTSPReConnect = false;
        isConnect = true;
        // Starts at 1 so the connect loop is allowed to run before the first timer tick sets the
        // real state.
        recordingState = 1;
        currentTime = rtspStreamParameter.currentTime;

        // Default path, e.g. channel 2 and stream 1 give "/playback/channel2&video1&audio"; for
        // ZNR products a null uri makes GetFrameRunnable request a URL instead.
        if(rtspStreamParameter.uri == null) {
            if (rtspStreamParameter.channel == null) {
                playFileName = "/playback/video" + rtspStreamParameter.streamId + "&audio";
            } else {
                playFileName = "/playback/channel" + rtspStreamParameter.channel + "&video" + rtspStreamParameter.streamId + "&audio";
            }
        }
        else{
            playFileName = rtspStreamParameter.uri;
            ZnrUtil.Log("peter", "XXXXXXplayFileNameUri" +playFileName);
        }
        mVideoRotation = 0;

        // Parses a fixed far-future instant into MaxTime to cap the clock in recording gaps.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS");
        try {
            Date date = sdf.parse("2099-12-31 23:59:59 999");
            MaxTime = date.getTime();

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void setCurrentTime(long time) {
        // The clock and reconnect flag change first, under lock 3, so the decoder stops publishing
        // frames at the old position before the bitmaps are dropped.
        synchronized (listenerLock[3]) {
            currentTime = time;
            rtspStreamParameter.uri = null;
            isRTSPReConnect = true;
        }

        synchronized (listenerLock[0]) {
            // Clearing both slots makes the next decode see a null bitmap and rebuild the buffers;
            // the null frame tells the listener to blank the view.
            recycleBitmap();
            if (dataReceivedListener != null  && isConnect) {
                dataReceivedListener.onBitmapReceived(null, true, mVideoRotation);
            }
        }

        synchronized (listenerLock[1]) {
            if (isConnect) {
                if (status != ConnectStatus.No_Content) {
                    status = ConnectStatus.No_Content;
                    if (ConnectStatusChangeListener!= null)
                        ConnectStatusChangeListener.onConnectStatusChange(status);
                }
            }
        }
    }

    /**
     * Recycles and nulls both slots; decode skips a null slot with ERROR_BITMAP until resetBitmap
     * recreates them.
     */
    private void recycleBitmap() {
        if (bitmapBuf[0] != null)
        {
            bitmapBuf[0].recycle();
            bitmapBuf[0] = null;
        }
        if (bitmapBuf[1] != null)
        {
            bitmapBuf[1].recycle();
            bitmapBuf[1] = null;
        }
    }

    @Override
    public void start() {
        status = ConnectStatus.Disconnection;
        isStart = true;
        // 8 kHz mono 16-bit PCM at the platform's minimum buffer size for that format.
        int bufferSize = AudioTrack.getMinBufferSize(8000, // sampleRateInHz
                AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

        decodeThread.start();
        audioThread.start();
        // Timer delay 0 runs the first state check at once, then every 300 ms.
        new Thread(new GetFrameRunnable()).start();

        xmlHandler = new XmlHandler();
        timer = new Timer();
        //Send a TimerTask to be run every period milliseconds
        timer.schedule(new TimeOutTaskZNR(), 0, Timer_Period);

    }

    @Override
    public void stop() {

        // Stops the URL request handler and timer first so no callbacks or ticks run against a
        // stopped stream.
        if(xmlHandler != null)
            xmlHandler.stop();

        if(timer != null) {
            timer.cancel();
            timer.purge();
        }
        if(mAudioTrack != null) {
            mAudioTrack.flush();
            mAudioTrack.stop();
        }
        isConnect = false;
        isPlay = false;
        // Clearing isStart ends all three worker loops; AudioDecodeRunnable then releases the
        // track and GetFrameRunnable closes the session.
        isStart = false;

        synchronized (listenerLock[0]) {
            dataReceivedListener = null;
        }

        synchronized (listenerLock[1]) {
            // Disconnection is reported at most once, then the listener is detached under its lock
            // so a callback already running finishes first.
            if(ConnectStatusChangeListener != null&& status != ConnectStatus.Disconnection){
                status = ConnectStatus.Disconnection;
                ConnectStatusChangeListener.onConnectStatusChange(status);
            }
            ConnectStatusChangeListener = null;
        }

        synchronized (listenerLock[2]) {
            TimeChangedListener = null;
        }
    }


    @Override
    public void pause() {

        // Only detaches listeners; the threads keep decoding and the clock keeps moving, and
        // resume re-attaches them.
        synchronized (listenerLock[0]) {
            dataReceivedListener = null;
        }

        synchronized (listenerLock[1]) {
            ConnectStatusChangeListener = null;
        }

        synchronized (listenerLock[2]) {
            TimeChangedListener = null;
        }
    }

    @Override
    public void resume(ListenerGroup group) {
        // Re-attaches and replays the current state: the last shown frame if status is Success,
        // otherwise a blank; the group's three listeners must be non-null because each is called
        // without a check.
        synchronized (listenerLock[0]) {
            dataReceivedListener = group.dataReceivedListener;
            if (status == ConnectStatus.Success) {
                // (bitmapIndex + 1) % 2 is the slot last handed out, since the index flips after
                // each published frame.
                dataReceivedListener.onBitmapReceived(bitmapBuf[(bitmapIndex + 1)%2], stream.getStreamId(handle), mVideoRotation);
            }else{
                dataReceivedListener.onBitmapReceived(null, stream.getStreamId(handle), mVideoRotation);
            }
        }

        synchronized (listenerLock[1]) {
            ConnectStatusChangeListener = group.ConnectStatusChangeListener;
            ConnectStatusChangeListener.onConnectStatusChange(status);
        }

        synchronized (listenerLock[2]) {
            TimeChangedListener = group.TimeChangedListener;
            // lastCallbackTime is the last time sent to a listener, so the view returns to where
            // it was.
            TimeChangedListener.onFrameTimeChanged(lastCallbackTime, isPlay);
        }
    }

    @Override
    public long getLastCurrentTime() {
        return currentTime;
    }

    @Override
    public void setPlay() {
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
    public void setPlayMode(String playMode, String rate) {
        // Strips ".0", so "1.0" becomes "1" and "2.0" becomes "2", while "0.5" is unchanged.
        String newRate = rate.replace(".0","");
        playRate = Double.valueOf(newRate);
        stream.setRTSPPlayrate(handle, newRate);
        // A new rate needs a new server session, so the URI is cleared and reconnect is raised as
        // for a seek.
        synchronized (listenerLock[3]) {
            rtspStreamParameter.uri = null;
            isRTSPReConnect = true;
        }
    }

    @Override
    public void setMute(boolean mute) {
        isMute = mute;
    }


    @Override
    public void setBitmapCallBack(boolean cb) {

    }

    @Override
    public void setBitmapCallBackAndDecode(boolean onOff) {

    }

    @Override
    public void clearHttpQueue() {

    }

    /**
     * @brief decode a frame and put in bitmap buffer
     */
    private class DecodeRunnable implements Runnable {
        @Override
        public void run() {
            // Spins until the codec initializes or stop is called; buffers can only be sized once
            // the codec knows the resolution.
            while (isStart && stream.initCodec(handle) != ActiStream.INIT_CODEC_SUUCESS) {
                Thread.yield();
            }
            if (isStart) {
                resetBitmap();
            }
            while (isStart) {

                // Decodes only while connected, playing and not reconnecting, so frames from a
                // connection being dropped are not shown.
                if (isConnect && isPlay && !isRTSPReConnect) {
                    int result = ActiStream.ERROR_BITMAP;
                    synchronized (listenerLock[0]) {
                        if (bitmapBuf[bitmapIndex] != null) {
                            result = stream.decode(bitmapBuf[bitmapIndex], false, handle);
                        }
                    }
                    if (result == ActiStream.SUCCESS) {
                        // The rotation is kept so later blank or repeat frames carry the same
                        // orientation.
                        mVideoRotation = stream.getVideoRotation(handle);
                        synchronized (listenerLock[3]) {
                            if (!isRTSPReConnect && isPlay) {
                                // The frame time is seconds times 1000 plus microseconds over
                                // 1000, e.g. 100 s and 250000 us give 100250 ms; oldCurrentTime
                                // keeps the prior value for the continuity check below.
                                long oldCurrentTime = currentTime;
                                currentTime = (stream.getFrameTimeSec(handle) * 1000
                                        + stream.getFrameTimeUSec(handle) / 1000);
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS");
								Timestamp ts= new Timestamp(currentTime);
								ZnrUtil.Log("peter", "playRate"+playRate);
								ZnrUtil.Log("peter", "currentTime"+sdf.format(new Timestamp(currentTime)));
								ZnrUtil.Log("peter", "oldTime"+sdf.format(new Timestamp(oldCurrentTime)));
								ZnrUtil.Log("peter", "-----:" + (oldCurrentTime-currentTime) );
								// 如果錄影有不連續，需hold5秒不能有間隔的問題圖片
                                if (recordingState == 1
                                        && (firstShow || (Math.abs(oldCurrentTime - currentTime) <= 1000 * ((playRate == 8) ? playRate : 5)))) {
                                    // Accepted when the recording is present and this is the first
                                    // frame or the jump is at most 5000 ms (8000 ms at rate 8);
                                    // e.g. 3 s after the last frame at rate 1 passes, 7 s does
                                    // not.
                                    firstShow = false;
                                    lastGetFrameTime = System.currentTimeMillis();

                                    synchronized (listenerLock[0]) {
                                        if (dataReceivedListener != null) {
                                            dataReceivedListener.onBitmapReceived(
                                                    bitmapBuf[bitmapIndex],
                                                    stream.getStreamId(handle), mVideoRotation);
                                        }
                                    }

                                    synchronized (listenerLock[1]) {
                                        if (ConnectStatusChangeListener != null
                                                && status != ConnectStatus.Success) {
                                            status = ConnectStatus.Success;
                                            ConnectStatusChangeListener.onConnectStatusChange(status);
                                        }
                                    }

                                    synchronized (listenerLock[2]) {
                                        if (TimeChangedListener != null) {
                                            TimeChangedListener.onFrameTimeChanged(currentTime, isPlay);
                                            lastCallbackTime = currentTime;
                                        }
                                    }
                                    // Flipping the index makes the next decode write the other
                                    // slot, leaving the bitmap just handed out untouched.
                                    bitmapIndex = (bitmapIndex + 1) % 2;
                                } else {
                                    // 不在可播放的時間 從1000毫秒之後再重播一次
                                    currentTime = oldCurrentTime + 1000;
                                    // Rejected frame: the clock was set one second past the last
                                    // accepted time, and clearing uri makes the connect loop fetch
                                    // a URL starting there.
                                    rtspStreamParameter.uri = null;
                                    isRTSPReConnect = true;
                                }
                            }
                        }
                    } else if (result == ActiStream.ERROR_RESOLUTION || result == ActiStream.ERROR_BITMAP) {
                        // On a size change or missing buffer, both bitmaps are rebuilt at the
                        // stream's current width and height.
                        synchronized (listenerLock[0]) {
                            resetBitmap();
                        }
                    }
                }


            }
            // After stop, the codec and bitmaps are released on this thread, which owns decoding.
            stream.codecRelease(handle);
            recycleBitmap();

        }

        /**
         * If width or height is still 0, both slots stay null and decode keeps returning
         * ERROR_BITMAP, so this runs again until the size is known.
         */
        private void resetBitmap() {
            recycleBitmap();
            int w = stream.getWidth(handle);
            int h = stream.getHeight(handle);
            if (w > 0 && h > 0) {
                bitmapBuf[0] = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                bitmapBuf[1] = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                bitmapBuf[0].setHasAlpha(false);
                bitmapBuf[1].setHasAlpha(false);
            }
            bitmapIndex = 0;
        }
    }

    /**
     * @brief decode audio frame
     */
    private class AudioDecodeRunnable implements Runnable {
        @Override
        public void run() {
            // Playback starts once; each pass below decodes even when muted or off 1.0 rate, with
            // the output flag passed to the decoder and nothing written to the track.
            mAudioTrack.play();
            while (isStart) {
                // for audio
                Arrays.fill(audioOutput, (byte)0);
                // audio is output only when not muted and play rate is 1.0
                boolean outputAudio = !isMute && playRate == 1.0;
                int outSize = stream.decodeAudio(audioOutput, handle, outputAudio);
                if (outSize > 0 && outputAudio) {
                    mAudioTrack.write(audioOutput, 0, outSize);
                }
        }

            // The track and audio codec are released here after stop, which is why stop only
            // flushes and stops the track.
            mAudioTrack.release();
            mAudioTrack = null;
            stream.audioCodecRelease(handle);
        }
    }

    /**
     * @brief connect and get frame
     */
    private class GetFrameRunnable implements Runnable {
        /**
         * Connect loop: each pass moves the clock ahead one second, waits 500 ms, and gives up the
         * pass if anything else changed currentTime meanwhile (a seek or the decoder).
         */
        @Override
        public void run() {

            while (isStart) {
                if (isConnect && isPlay && recordingState == 1) {

                    long sleepTime = 500;

                    new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    long expectedTime;
                    synchronized (listenerLock[3]) {
                        // expectedTime snapshots the clock so each later step can tell whether a
                        // seek happened during the slow calls.
                        currentTime += 1000;
                        expectedTime = currentTime;
                    }

                    try {
                        Thread.sleep(sleepTime);
                    } catch (Exception e) {

                    }

                    // time was changed meanwhile
                    if (expectedTime != currentTime) {
                        continue;
                    }
					
                    // Before reconnecting, the view is blanked and Disconnection is reported.
                    synchronized (listenerLock[0]) {
                        if (dataReceivedListener != null) {
                            dataReceivedListener.onBitmapReceived(null, false, mVideoRotation);
                        }
                    }

                    synchronized (listenerLock[1]) {
                        if (ConnectStatusChangeListener != null) {
                            status = ConnectStatus.Disconnection;
                            ConnectStatusChangeListener.onConnectStatusChange(status);
                        }
                    }

                    // On ZNR a null uri means a fresh URL is needed; until onFinished stores a
                    // path, each pass sends another request starting at expectedTime.
                    if (DataManager.getInstance().getProductInfo().getProduct() == ProductInfo.ServerType.ZNR) {
                        ZnrUtil.Log("peter", "setRTSPPlayFileName:" + playFileName);
                        if(rtspStreamParameter.uri == null) {
                            startZnrStreamUrlAction(expectedTime);
                            continue;
                        }
                        // The path from the server is used, and firstShow is raised so the first
                        // frame of this connection is shown whatever its time.
                        stream.setRTSPPlayFileName(handle, playFileName);
                        //Only for ZNR end
                        firstShow = true ;
                    }

                    // A failed connect or a seek during it tears down and retries on the next
                    // pass.
                    if (isStart && (!stream.connect(handle) || expectedTime != currentTime)) {
                        stream.disconnect(handle);
                        continue;
                    }

                    if (isStart && (!stream.startStreaming(handle) || expectedTime != currentTime)) {
                        stream.stopStreaming(handle);
                        stream.disconnect(handle);
                        continue;
                    }

                    stream.setUniViewCamera(handle, true);
                    // Clearing the flag only after streaming starts lets DecodeRunnable resume. A
                    // seek that set it meanwhile keeps it set, so this connection is dropped.
                    synchronized (listenerLock[3]) {
                        if (expectedTime == currentTime) {
                            isRTSPReConnect = false; // is ReConnect, and then set false
                        }
                    }
                    while (isStart) {
                        // When not allowed to play, getNextFrame is skipped and -1 stands as the
                        // result.
                        boolean play = isConnect && isPlay && !isRTSPReConnect;
                        int nRet = play ? stream.getNextFrame(handle) : -1;
                        // On failure the queue is emptied when a reconnect or pause caused it, so
                        // stale frames are not decoded after the next connect; the break returns
                        // to the outer loop.
                        if (nRet == ActiStream.FRAME_FAIL) {
                            if (isRTSPReConnect || !isPlay) {
                                stream.resetQueue(handle);
                            }
                            stream.stopStreaming(handle);
                            stream.disconnect(handle);
                            break;
                        }
                    }
                }
            }
            // After stop, the session is closed and both other threads joined before stream.exit,
            // since they still use the handle.
            stream.stopStreaming(handle);
            stream.disconnect(handle);
            try {
                audioThread.join();
                decodeThread.join();
            } catch (Exception ex) {

            }
            stream.exit(handle);
        }
    }


    private class TimeOutTaskZNR extends TimerTask {
        /**
         * Runs every 300 ms on the timer thread: reads the recording state at the current second,
         * serves gaps and pauses without the stream, and then checks the frame timeout.
         */
        @Override
        public void run() {
            if(isConnect){
                DeviceSearchTrackHandler handler = DeviceSearchTrackHandler.getInstance();

                if(handler != null){
                    // currentTime is in ms and the handler takes seconds; with no handler the
                    // position is treated as a gap.
                    recordingState = handler.getRecordingState(currentTime / 1000);
                } else{
                    recordingState = 0;
                }

                if(recordingState == 1 ){
                    // Paused over a recording: the last shown frame and time are re-sent each
                    // tick, and No_Content is reported if there is no frame yet.
                    if(!isPlay){
                        synchronized (listenerLock[0]) {
                            if (dataReceivedListener != null) {
                                dataReceivedListener.onBitmapReceived(bitmapBuf[(bitmapIndex + 1)%2], true, mVideoRotation);
                            }
                        }

                        lastGetFrameTime = System.currentTimeMillis();

                        synchronized (listenerLock[2]) {
                            if (TimeChangedListener != null) {
                                TimeChangedListener.onFrameTimeChanged(currentTime, isPlay);
                                lastCallbackTime = currentTime;
                            }
                        }

                        if (status != ConnectStatus.No_Content && bitmapBuf[(bitmapIndex + 1)%2] == null) {
                            status = ConnectStatus.No_Content;
                            synchronized (listenerLock[1]) {
                                if (ConnectStatusChangeListener != null) {
                                    ConnectStatusChangeListener.onConnectStatusChange(status);
                                }
                            }
                        }
                    }
                }else if(recordingState == 0 ){
                    // Gap: the view is blanked and the clock is moved by the timer, e.g. rate 0.5
                    // adds 150 ms per 300 ms tick, so time passes at half speed.
                    synchronized (listenerLock[0]) {
                        if (dataReceivedListener != null) {
                            dataReceivedListener.onBitmapReceived(null, true, mVideoRotation);
                        }
                    }
                    if (status != ConnectStatus.No_Content) {
                        Log.e("peter","ConnectStatus.No_ContentConnectStatus.No_Content");
                        status = ConnectStatus.No_Content;
                        synchronized (listenerLock[1]) {
                            if (ConnectStatusChangeListener!= null) {
                                ConnectStatusChangeListener.onConnectStatusChange(status);
                            }
                        }
                    }

                    // 超出了最大范围，就不在持续増加了
                    if(currentTime < MaxTime){
                        synchronized (listenerLock[2]) {
                            if (TimeChangedListener!= null) {
                                TimeChangedListener.onFrameTimeChanged(currentTime, isPlay);
                                lastCallbackTime = currentTime;
                            }
                        }
                        if(isPlay) {
                            synchronized (listenerLock[3]) {
                                currentTime = currentTime + (long) (playRate * Timer_Period);
                            }
                        }
                    }else{
                        if(isPlay) {
                            synchronized (listenerLock[2]) {
                                if (TimeChangedListener!= null) {
                                    TimeChangedListener.onFrameTimeGreater();
                                }
                            }
                        }
                    }

                    // Refreshing lastGetFrameTime keeps the timeout from firing while the timer
                    // itself is supplying time in a gap.
                    lastGetFrameTime = System.currentTimeMillis();
                }else if(recordingState == -1){
                    // Value -1 only acts while paused, showing a blank at a fixed time with isPlay
                    // reported as false.
                    if(!isPlay) {
                        synchronized (listenerLock[0]) {
                            if (dataReceivedListener != null) {
                                dataReceivedListener.onBitmapReceived(null, true, mVideoRotation);
                            }
                        }

                        if (status != ConnectStatus.No_Content) {
                            status = ConnectStatus.No_Content;
                            synchronized (listenerLock[1]) {
                                if (ConnectStatusChangeListener!= null) {
                                    ConnectStatusChangeListener.onConnectStatusChange(status);
                                }
                            }
                        }

                        synchronized (listenerLock[2]) {
                            if (TimeChangedListener!= null) {
                                TimeChangedListener.onFrameTimeChanged(currentTime, false);
                                lastCallbackTime = currentTime;
                            }
                        }

                        lastGetFrameTime = System.currentTimeMillis();
                    }
                }
            }

            // no frame received within timeout
            if((System.currentTimeMillis() - lastGetFrameTime) >= timeout) {
                // Reached when frames stop arriving while playing a recording, or when
                // disconnected, since only those paths leave lastGetFrameTime stale.
                synchronized (listenerLock[0]) {
                    if (dataReceivedListener != null) {
                        dataReceivedListener.onBitmapReceived(null, false, mVideoRotation);
                    }
                }

                synchronized (listenerLock[1]) {
                    // Connected streams report VideoLoss; disconnected ones report Disconnection
                    // and raise reconnect. Refreshing lastGetFrameTime afterwards limits this to
                    // once per timeout window.
                    if (ConnectStatusChangeListener != null && isConnect && status != ConnectStatus.VideoLoss) {
                        status = ConnectStatus.VideoLoss;
                        ConnectStatusChangeListener.onConnectStatusChange(status);
                    } else if (ConnectStatusChangeListener != null && !isConnect && status != ConnectStatus.Disconnection) {
                        status = ConnectStatus.Disconnection;
                        ConnectStatusChangeListener.onConnectStatusChange(status);
                        isRTSPReConnect = true;
                    }
                }
                lastGetFrameTime = System.currentTimeMillis();
            }
        }
    }

    private void startZnrStreamUrlAction(long prevCurrentTime){
        // Asks for a stream covering two days from the given time, both ends in seconds, e.g.
        // 3600000 ms gives start 3600 and end 176400.
        ZnrGetLiveViewURLAction urlAction = new ZnrGetLiveViewURLAction();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        long endTime = 172800000;// 2 days
        Timestamp ts = new Timestamp(currentTime);
        long CurrentTime =  prevCurrentTime/1000;
        long EndTime = (prevCurrentTime+endTime)/1000;
        ZnrUtil.Log("peter", "startTime:"+CurrentTime);
        ZnrUtil.Log("peter", "startTime:"+sdf.format(new Timestamp(prevCurrentTime)));
        ZnrUtil.Log("peter", "EndTime:"+EndTime);
        ZnrUtil.Log("peter", "EndTime:"+sdf.format(new Timestamp(prevCurrentTime+999999999L)));
        // The site's login host, port and credentials come from DataManager; the reply goes to
        // onFinished through this listener.
        String playbackURL = UrlManager.getInstance().getZNRPlayBackStreamUrl(DataManager.getInstance().getSitesListData().LoginHost,
                DataManager.getInstance().getSitesListData().LoginPort, rtspStreamParameter.deviceId,CurrentTime,EndTime);

        ZnrUtil.Log("peter", "playbackUrl:"+playbackURL);

        urlAction.setParameter(playbackURL, DataManager.getInstance().getSitesListData().LoginAccount,
                DataManager.getInstance().getSitesListData().LoginPassword, this,true);
        xmlHandler.start(urlAction);

    }

    @Override
    public void onFinished(XmlType type, boolean success, Object result) {
        // A playback URL reply stores the RTSP path; any other type is treated as a connect check
        // whose Boolean result sets isConnect.
        if (type == XmlType.ZnrGetPlayBackViewURL ) {
            if(success){
                ZnrUtil.Log("peter", "XXXXXXplaybackSuccess");
                String uriResult = (String)(((HashMap) result).get("URL"));
                ZnrUtil.Log("peter", "result:"+uriResult);
                String[] splitResult  = uriResult.split(":");
                String playFileName = null;
                String ip = null;
                String port = null;
                if(splitResult.length > 2) {
                    port = splitResult[2].split("/")[0];
                    ip = splitResult[1].replace("//", "");
                    playFileName = splitResult[2].replaceFirst(port, "");
                }
                ZnrUtil.Log("peter", "rtspPort:"+port);
                ZnrUtil.Log("peter", "ip:"+ip);
                ZnrUtil.Log("peter", "fileName:"+playFileName);

                // With fewer than three parts the path stays null, so uri stays null and the
                // connect loop requests the URL again; the ip and port are only logged.
                rtspStreamParameter.uri = playFileName;
                this.playFileName = playFileName;
                isRTSPReConnect = true;

            }
        }else{
            // A failed action or a false result marks the stream disconnected, so the connect loop
            // stops and the timer reports Disconnection.
            if(success && (Boolean) result)
            {
                isConnect = true;
            }else
                isConnect = false;
        }

    }


}
