/*
 * Callbacks for endpoint registration, device token retrieval and unregistration, each with its
 * success and failure outcome.
 */
package acti.tool.listener;

public interface EndPointRegisteredListener {
    void onRegisteredEndpointSuccess(String endpoint);

    void onRegisteredEndpointFail();

    void onGotDeviceTokenSuccess(String token);

    void onGotDeviceTokenFail();

    void onUnRegisteredSuccess();

    void onUnRegisteredFail();

}
