/*
 * Holds at most one Action at a time and forwards start, stop, running checks and listener
 * registration to it. The XmlType values tag which request finished when actions call
 * OnActionFinishedListener.onFinished. start stores and starts a new action only when none is held
 * or the held one has stopped running. setListener affects only the action already held, so
 * calling it before any start has no effect.
 */
package acti.xml.action;

import acti.tool.listener.OnActionFinishedListener;

import java.io.Serializable;

public class XmlHandler implements Serializable{
    private static final long serialVersionUID = 6299852031980202574L;
    /**
     * This is the last action that start accepted. It is kept after it finishes, so isRunning and
     * stop still act on it.
     */
    private Action action;

    /**
     * Each action passes its own constant to onFinished. For example, UserListAction reports
     * GetUserList and ZnrDeviceCurrentTimeAction reports ZnrGetCurrentTime.
     */
    public static enum XmlType {
        SearchTrack,
        SearchEventTrack,
        DeviceSearchTrack,
        DeviceMotionConfig,
        NearTime,
        SearchEventBefore,
        SearchEventAfter,
        GetNearEventBefore,
        GetNearEventAfter,
        GetProductInfo,
        GetUserConfig,
        GetSourceConfig,
        GetDeviceConfig,
        GetViewConfig,
        GetMap,
        GetDeviceCurrentTime,
        GetExtendedDeviceConfig,
        DeviceSearchEventBefore,
        DeviceSearchEventAfter,
        DevicePlaybackTest,
        DeviceDiskStatus,
        DeviceDiskState,
        DeviceDIOPortConfig,
        DeviceDIOPortBinding,
        DeviceNearRecordingTimeForward,
        DeviceConfig,
        DeviceNearRecordingTimeBackward,
        DeviceNearEventTimeForward,
        DeviceNearEventTimeBackward,
        DeviceNextRecordingTime,
        DevicePreviousRecordingTime,
        SearchEventQueryDatabase,
        GetDeviceLocation,
        GetServerLocation,
        GetCameraGPS,
        GetCamSystemInfo,
        GetDevicePort,
        GetDevicePresetGet,
        GetDeviceSystemInfo,
        GetSearchPlaceGPS,
        GetSearchPlaceRef,
        ENRViewInfo,
        NetworkDIOLive,
        NetworkDIOPlayback,
        AddBookmark,
        MessageEvent,
        NetworkDIOSearch,
        LiveMessage,
        SearchBookmark,
        SearchBookmarkBefore,
        SearchBookmarkAfter,
        GetNearBookmarkAfter,
        GetNearBookmarkBefore,
        GetUserList,
        NetworkDIOSearchBefore,
        NetworkDIOSearchAfter,
        TVWallSetting,
        TVWallScreenList,
        TVWallSend,
        TVWallSetCurrentTime,
        CarParkSearchBefore,
        CarParkSearchAfter,
        CarParkPlayback,
        RegisterDevice,
        GetRegisteredDeviceConfig,
        NotificationGetCamSystemInfo,
		GetDeviceTokenAction,
		RegisterEndpontAction,
		SubscribeAction,
		UnsubscribeAction,
		ReplaceTopicAction,
		GetPOSDeviceConfig,
		CloudGetRecordingList,
        CloudGetProject,
        CloudGetGroup,
        CloudGetDevice,
		OBJMotionConfig,
		OBJMotionExclude,
		POSPlayback,
		POSPlaybackOne,
		POSSearchBefore,
		POSSearchAfter,
		AccessPlayback,
		AccessSearchBefore,
		AccessSearchAfter,
		ServerRegistered,
		CheckRegisteredWithNewServer,
		CheckRegisteredWithOldServer,
		GetServerUUID,
		RegisterMobile,
		GetMobileDeviceConfig,
        Alarm,
        Notify,
    GetUserGroupList,
    GetTopicList,
    GetDevicePresetTour,
    GetPatrolList,
    UnRegisterEndpontAction,
    GetDeviceTourGet,
    GetSystemConfig,
    GetMapPreset,
    GetSourceGPS,
    GetSearchModification,
	NetworkBinding,
	GetZNRDeviceInfo,
	GetZNRDeviceInfos,
	GetZNRChannelDetail,
	ZnrGetLiveViewURL,
	ZnrGetPlayBackViewURL,
	ZnrGetPTZPermission,
    ZnrGetPreset,
    ZnrGetPatrols,
    ZnrGetCurrentTime,
    GetDeviceMoveMaxSpeed
    };

    public void start(Action action) {
        // && binds tighter than ||, so this reads as "no action yet, or the current one is not
        // running". While an action runs, the new one is neither stored nor started.
        if (this.action == null || this.action != null && !this.action.isRunning()) {
        	this.action = action;
            this.action.start();
        }
    }

    /**
     * Does nothing before the first accepted start. Otherwise it stops the stored action, even if
     * that action has already finished.
     */
    public void stop() {
        if (this.action != null) {
            this.action.stop();
        }
    }

    /**
     * Returns false until an action has been stored. After that it reflects that action's own
     * running state.
     */
    public boolean isRunning() {
        if (this.action == null) {
            return false;
        }

        return action.isRunning();
    }

    /**
     * When start ignored a new action because one was still running, the listener goes to the
     * running one instead.
     */
    public void setListener(OnActionFinishedListener listener) {
        if (this.action != null) {
            this.action.setListener(listener);
        }
    }
}
