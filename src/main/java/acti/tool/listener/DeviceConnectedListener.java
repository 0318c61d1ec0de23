/*
 * Callbacks that report whether connecting to a device succeeded or failed.
 */
package acti.tool.listener;

public interface DeviceConnectedListener {
    void onDeviceConnectedSuccess();
    void onDeviceConnectedFail();
}
