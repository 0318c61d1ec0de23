/*
 * Callbacks for the success or failure of notify and alarm sends.
 */
package acti.tool.listener;

public interface NotificationSendedListener {
    void onNotifySuccess();

    void onNotifyFail();

    void onAlarmSuccess();

    void onAlarmFail();
}
