/*
 * Stand-in for the Agora RTC SDK (io.agora.rtc2): see ../Constants.java.
 */
package io.agora.rtc2.video;

/** How the engine encodes the video it sends. */
public class VideoEncoderConfiguration {
    public enum VIDEO_CODEC_TYPE { VIDEO_CODEC_H264 }

    public enum ORIENTATION_MODE { ORIENTATION_MODE_ADAPTIVE }

    public static class VideoDimensions {
        public int width;
        public int height;

        public VideoDimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public VideoDimensions dimensions;
    public int frameRate;
    public VIDEO_CODEC_TYPE codecType;
    public ORIENTATION_MODE orientationMode;
}
