/*
 * Stand-in for the Agora RTC SDK (io.agora.rtc2), whose engine is native Android code and whose media servers
 * cannot be reached here: only the members that the app's VideoAgora uses. See README.md, "Stand-ins".
 */
package io.agora.rtc2;

/** The SDK's constant values that the app passes or compares. */
public final class Constants {
    private Constants() {}

    public static final int CHANNEL_PROFILE_COMMUNICATION = 0;
    public static final int CLIENT_ROLE_BROADCASTER = 1;

    public static final int CONNECTION_STATE_CONNECTED = 3;
    public static final int CONNECTION_STATE_FAILED = 5;

    public static final int CONNECTION_CHANGED_INVALID_TOKEN = 8;
    public static final int CONNECTION_CHANGED_TOKEN_EXPIRED = 9;
}
