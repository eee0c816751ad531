/*
 * Stand-in for the Agora RTC SDK (io.agora.rtc2): see ../Constants.java.
 */
package io.agora.rtc2.video;

/** Which camera the engine captures from. */
public class CameraCapturerConfiguration {
    public enum CAMERA_DIRECTION { CAMERA_REAR, CAMERA_FRONT }

    public CAMERA_DIRECTION cameraDirection;

    public CameraCapturerConfiguration(CAMERA_DIRECTION cameraDirection) {
        this.cameraDirection = cameraDirection;
    }
}
