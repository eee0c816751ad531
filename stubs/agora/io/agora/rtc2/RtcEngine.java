/*
 * Stand-in for the Agora RTC SDK (io.agora.rtc2): see Constants.java. No media flows: engines created in this
 * process that join the same channel see each other through their event handlers, and every setting is recorded.
 */
package io.agora.rtc2;

import io.agora.rtc2.video.CameraCapturerConfiguration;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RtcEngine {
    /** Error code of a join with no channel name. */
    public static final int ERR_INVALID_ARGUMENT = -2;
    /** Error code of a join by an engine already in a channel. */
    public static final int ERR_JOIN_CHANNEL_REJECTED = -17;
    /** The reason given to the others when an engine leaves its channel. */
    public static final int USER_OFFLINE_QUIT = 0;

    /** The engines in each channel of this process, in joining order. */
    private static final Map<String, List<RtcEngine>> CANALES = new HashMap<>();

    public final RtcEngineConfig config;
    public String channel;
    public int uid;
    public String token;
    public ChannelMediaOptions options;
    public boolean audio;
    public boolean video;
    public boolean preview;
    public boolean speakerphone;
    public boolean defaultRouteToSpeakerphone;
    public CameraCapturerConfiguration camera;
    public VideoEncoderConfiguration encoder;
    public VideoCanvas localVideo;
    public final Map<Integer, VideoCanvas> remoteVideo = new HashMap<>();

    private RtcEngine(RtcEngineConfig config) {
        this.config = config;
    }

    public static RtcEngine create(RtcEngineConfig config) {
        return new RtcEngine(config);
    }

    /** Nothing to release: the stand-in holds no native resources. */
    public static void destroy() {}

    public int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options) {
        if (channelId == null || channelId.isEmpty()) return ERR_INVALID_ARGUMENT;
        List<RtcEngine> already;
        synchronized (CANALES) {
            if (channel != null) return ERR_JOIN_CHANNEL_REJECTED;
            this.token = token;
            this.channel = channelId;
            this.uid = uid;
            this.options = options;
            List<RtcEngine> members = CANALES.computeIfAbsent(channelId, c -> new ArrayList<>());
            already = new ArrayList<>(members);
            members.add(this);
        }
        for (RtcEngine other : already) {
            handler().onUserJoined(other.uid, 0);
            other.handler().onUserJoined(uid, 0);
        }
        return 0;
    }

    public int leaveChannel() {
        List<RtcEngine> others;
        int left;
        synchronized (CANALES) {
            if (channel == null) return 0;
            List<RtcEngine> members = CANALES.get(channel);
            members.remove(this);
            if (members.isEmpty()) CANALES.remove(channel);
            others = new ArrayList<>(members);
            left = uid;
            channel = null;
        }
        for (RtcEngine other : others) other.handler().onUserOffline(left, USER_OFFLINE_QUIT);
        return 0;
    }

    public int renewToken(String token) {
        this.token = token;
        return 0;
    }

    public int enableAudio() {
        audio = true;
        return 0;
    }

    public int enableVideo() {
        video = true;
        return 0;
    }

    public int startPreview() {
        preview = true;
        return 0;
    }

    public int stopPreview() {
        preview = false;
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        speakerphone = enabled;
        return 0;
    }

    public int setDefaultAudioRoutetoSpeakerphone(boolean defaultToSpeaker) {
        defaultRouteToSpeakerphone = defaultToSpeaker;
        return 0;
    }

    public int setCameraCapturerConfiguration(CameraCapturerConfiguration config) {
        camera = config;
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        encoder = config;
        return 0;
    }

    public int setupLocalVideo(VideoCanvas canvas) {
        localVideo = canvas.view == null ? null : canvas;
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas canvas) {
        if (canvas.view == null) remoteVideo.remove(canvas.uid);
        else remoteVideo.put(canvas.uid, canvas);
        return 0;
    }

    private IRtcEngineEventHandler handler() {
        return config.mEventHandler;
    }
}
