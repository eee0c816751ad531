/*
 * Stand-in for the Agora RTC SDK (io.agora.rtc2): see ../Constants.java.
 */
package io.agora.rtc2.video;

import android.view.View;

/** Where a user's video is drawn: a view (null to unbind), how, and whose. */
public class VideoCanvas {
    public static final int RENDER_MODE_HIDDEN = 1;

    public View view;
    public int renderMode;
    public int uid;

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
