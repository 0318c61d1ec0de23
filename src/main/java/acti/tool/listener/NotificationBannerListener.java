/*
 * Callback fired when the notification banner is clicked.
 */
package acti.tool.listener;

public interface NotificationBannerListener {
    void onNotificationBannerClick();
}
