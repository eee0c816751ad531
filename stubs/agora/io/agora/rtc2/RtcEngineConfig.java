/*
 * Stand-in for the Agora RTC SDK (io.agora.rtc2): see Constants.java.
 */
package io.agora.rtc2;

import android.content.Context;

/** What RtcEngine.create is given. */
public class RtcEngineConfig {
    public Context mContext;
    public String mAppId;
    public int mAreaCode;
    public int mChannelProfile;
    public IRtcEngineEventHandler mEventHandler;
}
