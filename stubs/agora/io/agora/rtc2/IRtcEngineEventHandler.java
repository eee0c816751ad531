/*
 * Stand-in for the Agora RTC SDK (io.agora.rtc2): see Constants.java.
 */
package io.agora.rtc2;

/** The engine's callbacks; each does nothing unless overridden. */
public abstract class IRtcEngineEventHandler {
    public void onUserJoined(int uid, int elapsed) {}

    public void onUserOffline(int uid, int reason) {}

    public void onTokenPrivilegeWillExpire(String token) {}

    public void onRequestToken() {}

    public void onConnectionStateChanged(int state, int reason) {}

    public void onConnectionLost() {}

    public void onError(int err) {}
}
