/*
 * Stand-in for the Agora RTC SDK (io.agora.rtc2): see Constants.java.
 */
package io.agora.rtc2;

/** How an engine joins a channel. */
public class ChannelMediaOptions {
    public Integer channelProfile;
    public Integer clientRoleType;
    public Boolean publishCameraTrack;
    public Boolean publishMicrophoneTrack;
    public Boolean autoSubscribeAudio;
    public Boolean autoSubscribeVideo;
}
