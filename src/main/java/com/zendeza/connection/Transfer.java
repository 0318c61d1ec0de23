/*
 * Keeps a bounded queue of frames and tracks connection state and stability, reporting changes to
 * a TransferStatusListener. Producers call push. The connect state, moved by callbackConnect and
 * callbackDisconnect, decides whether frames are kept or the queue is emptied. startTransfer
 * resets the state and starts a thread on run, whose body here is empty; stopTransfer marks the
 * transfer disconnected, reports Stable and clears the queue. pauseTransfer and resumeTransfer
 * detach and reattach the listener, and resume replays the connect state and the level.
 */
package com.zendeza.connection;

import acti.data.struct.Frame;
import acti.data.struct.ListenerGroup;
import acti.tool.listener.TransferStatusListener;
import acti.tool.stream.ActiStream;

import java.util.LinkedList;
import java.util.Queue;

public class Transfer implements Runnable {
    public static final int Connection_Stable = 0;
    public static final int Connection_Unstable = 1;

    /**
     * This is the queue size at which frames that are not special frames start being dropped.
     */
    private final int Frame_Count_Limit = 60;
    /**
     * More than 10 overflows in a row make push report Connection_Unstable.
     */
    private final int Connection_Unstable_Limit = 10;
    /**
     * Once a frame drop clears this flag, checkGroup pushes are ignored until a special frame
     * arrives.
     */
    protected boolean bIsCompleteGroup;
    // 0: not yet connected, 1: disconnected, 2: connected
    protected byte mConnectStatus;
    protected int iConnectionUnstableTimes;
    protected int iConnectionLevel;
    protected volatile boolean mIsRunning;
    protected Thread mThread;
    protected ActiStream mStream;
    protected Queue<Frame> mFrameQueue;
    protected Object mListenerLock;
    protected TransferStatusListener mTransferStatusListener;

    public Transfer() {
        mStream = new ActiStream();
        mFrameQueue = new LinkedList<Frame>();
        mListenerLock = new Object();
    }

    public void setTransferStatusListener(TransferStatusListener transferStatusListener) {
        synchronized (mListenerLock) {
            mTransferStatusListener = transferStatusListener;
        }
    }

    /*
   Frames are only queued while connected.
   If checkGroup is true, a frame is queued only once a group is complete or the frame is a special frame.
   When the queue is full, only special frames are still queued, and every overflow counts as unstable.
   */
    public int push(Frame frame, boolean checkGroup) {
        synchronized (mFrameQueue) {
            int connectionLevel = Connection_Stable;

            if (mConnectStatus == 2) {
                // For example, with 60 frames queued, 11 pushes of ordinary frames raise the count
                // to 11, which is over 10, so Unstable is returned. The next frame accepted below
                // the limit resets the count to 0.
                if (mFrameQueue.size() < Frame_Count_Limit) {
                    if (checkGroup) {
                        if (bIsCompleteGroup || frame.isSpecialFrame) {
                            mFrameQueue.add(frame);
                            bIsCompleteGroup = true;
                            iConnectionUnstableTimes = 0;
                        }
                    } else {
                        mFrameQueue.add(frame);
                        bIsCompleteGroup = true;
                        iConnectionUnstableTimes = 0;
                    }
                } else if (mFrameQueue.size() >= Frame_Count_Limit && frame.isSpecialFrame) {
                    bIsCompleteGroup = true;
                    mFrameQueue.add(frame);
                    iConnectionUnstableTimes++;
                } else {
                    bIsCompleteGroup = false;
                    iConnectionUnstableTimes++;
                }
            } else {
                // While not connected, queued frames are dropped and the count reset, so push
                // returns Stable.
                if (mFrameQueue.size() > 0) {
                    mFrameQueue.clear();
                }

                iConnectionUnstableTimes = 0;
            }

            synchronized (mListenerLock) {
                if (iConnectionUnstableTimes > Connection_Unstable_Limit) {
                    connectionLevel = Connection_Unstable;
                }

                // The listener hears only changes of level, and iConnectionLevel is not updated
                // while no listener is set.
                if (mTransferStatusListener != null && connectionLevel != iConnectionLevel) {
                    iConnectionLevel = connectionLevel;
                    mTransferStatusListener.onTransferConnectionStatus(iConnectionLevel);
                }
            }

            return connectionLevel;
        }
    }

    @Override
    public void run() {

    }

    public void startTransfer() {
        mIsRunning = true;
        bIsCompleteGroup = false;
        mConnectStatus = 0;
        // The level starts at Unstable, so the first stable push with a listener attached reports
        // Stable.
        iConnectionLevel = Connection_Unstable;
        iConnectionUnstableTimes = 0;

        mThread = new Thread(this);
        mThread.start();
    }

    public void stopTransfer() {
        // Status is set directly, so onTransferDisconnect is not called here.
        mConnectStatus = 1;

        synchronized (mListenerLock) {
            if (mTransferStatusListener != null) {
                mTransferStatusListener.onTransferConnectionStatus(Connection_Stable);
            }
        }

        mIsRunning = false;

        synchronized (mFrameQueue) {
            mFrameQueue.clear();
        }
    }

    public void exit() {
        if (mIsRunning) {
            // The listener is cleared before stopTransfer, so this path sends no Stable callback.
            mTransferStatusListener = null;
            stopTransfer();
        }
    }

    protected void callbackConnect() {
        // The listener is notified only on a change into the connected state, and the state is set
        // after the callback.
        if (mConnectStatus != 2) {
            synchronized (mListenerLock) {
                if (mTransferStatusListener != null) {
                    mTransferStatusListener.onTransferConnect();
                }
            }

            mConnectStatus = 2;
        }
    }

    protected void callbackDisconnect() {
        if (mConnectStatus != 1) {
            synchronized (mListenerLock) {
                if (mTransferStatusListener != null) {
                    mTransferStatusListener.onTransferDisconnect();
                }
            }

            mConnectStatus = 1;
        }
    }

    public void pauseTransfer() {
        synchronized (mListenerLock) {
            mTransferStatusListener = null;
        }
    }

    public void resumeTransfer(ListenerGroup listenerGroup) {
        synchronized (mListenerLock) {
            mTransferStatusListener = listenerGroup.TransferStatusListener;

            // Replay happens only while running; state 0 sends no connect callback, but the level
            // is always resent.
            if (mIsRunning) {
                if (mConnectStatus == 2) {
                    mTransferStatusListener.onTransferConnect();
                } else if (mConnectStatus == 1) {
                    mTransferStatusListener.onTransferDisconnect();
                }

                mTransferStatusListener.onTransferConnectionStatus(iConnectionLevel);
            }
        }
    }

    public boolean isRunning() {
        return mIsRunning;
    }
}
