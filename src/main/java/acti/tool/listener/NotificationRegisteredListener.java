/*
 * Callbacks for notification registration, checking whether the mobile is registered,
 * unsubscribing, adding or updating a site, and subscribing to or replacing topics. Failures
 * report either an error code or a map of Integer values, and one callback reports a failure to
 * get the camera topic.
 */
package acti.tool.listener;

import java.util.HashMap;

public interface NotificationRegisteredListener {
    void onRegisteredSuccess(String clientId);

    void onMobileIsRegistered();

    void onMobileNotRegistered();

    void onCheckRegisteredFail();

    void onRegisteredFail(HashMap<String, Integer> map);

    void onUnsubscributeSuccess();

    void onUnsubscributeFail(Integer errorCode);

    void onAddSite();

    void onUpdateSite();

    void onSubscribedSuccess(String topic);

    void onSubscribedFail(Integer errorCode);

    void onReplacedTopicSuccess(String topic);

    void onReplacedTopicFail(Integer errorCode);

    void onGetCameraTopicFail();

}
