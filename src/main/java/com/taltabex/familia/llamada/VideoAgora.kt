package com.taltabex.familia.llamada

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.TextureView
import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.Constants
import io.agora.rtc2.IRtcEngineEventHandler
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.RtcEngineConfig
import io.agora.rtc2.video.CameraCapturerConfiguration
import io.agora.rtc2.video.VideoCanvas
import io.agora.rtc2.video.VideoEncoderConfiguration

/**
 * Envuelve el motor de video de Agora.
 *
 * Agora avisa de todo por callbacks desde su propio hilo, y cada callback
 * salta al hilo principal antes de decir nada.
 */
class VideoAgora(
    context: Context,
    private val alEntrarOtro: () -> Unit,
    private val alSalirOtro: () -> Unit,
    private val alCaducar: () -> Unit,
    private val alFallar: () -> Unit,
) {

    /** `applicationContext`, no el contexto a secas: el motor lo guarda. */
    private val contexto: Context = context.applicationContext

    /**
     * Null means outside the call. It is set as soon as the engine is created, before the join is
     * confirmed, and cleared first thing in salir.
     */
    private var motor: RtcEngine? = null

    // Hilo principal: Agora da sus callbacks desde un hilo interno.
    private val principal = Handler(Looper.getMainLooper())

    /**
     * These lambdas read motor when called, so while there is no engine they do nothing. That is
     * why entrar calls vinculo.enlazar again once the engine exists.
     */
    private val vinculo = Vinculo<TextureView>(
        enlazarLocal = { vista -> motor?.setupLocalVideo(VideoCanvas(vista, VideoCanvas.RENDER_MODE_HIDDEN, 0)) },
        enlazarRemoto = { vista, uid -> motor?.setupRemoteVideo(VideoCanvas(vista, VideoCanvas.RENDER_MODE_HIDDEN, uid)) },
    )

    /** El uid del otro mientras está en el canal. */
    private var uidOtro: Int? = null

    /** La cuenta atrás tras perder la conexión. Se arma y se suelta. */
    private var perdida: Runnable? = null

    /** Monta la vista propia y la del otro. */
    fun ponerVistas(propia: TextureView, otra: TextureView) = vinculo.ponerVistas(propia, otra)

    fun quitarVistas() = vinculo.quitarVistas()

    /**
     * True from engine creation onward, even if joinChannel later fails, until salir runs.
     */
    val dentro: Boolean get() = motor != null

    /**
     * Entra en el canal. Si ya está dentro, no hace nada.
     */
    fun entrar(p: PermisoAgora) {
        // Calling this twice would create a second engine over the first, so a repeat call is a
        // no-op.
        if (motor != null) return
        try {
            RtcEngine.create(
                RtcEngineConfig().apply {
                    mContext = contexto
                    mAppId = p.appId
                    // Área de Europa.
                    mAreaCode = 4
                    mChannelProfile = Constants.CHANNEL_PROFILE_COMMUNICATION
                    mEventHandler = manejador
                },
            ).also { m ->
                motor = m
                m.enableAudio()
                // Cámara frontal.
                m.setCameraCapturerConfiguration(
                    CameraCapturerConfiguration(CameraCapturerConfiguration.CAMERA_DIRECTION.CAMERA_FRONT),
                )
                val conCamara = contexto.checkSelfPermission(Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED
                // Video activado aunque la cámara se tenga negada: se ve al
                // otro, y la cámara propia solo se publica si hay permiso.
                m.enableVideo()
                m.setVideoEncoderConfiguration(
                    VideoEncoderConfiguration().apply {
                        // 640x480 at 15 fps is 640 * 480 * 15 = 4,608,000 pixels per second to
                        // encode.
                        dimensions = VideoEncoderConfiguration.VideoDimensions(ANCHO, ALTO)
                        frameRate = FPS
                        codecType = VideoEncoderConfiguration.VIDEO_CODEC_TYPE.VIDEO_CODEC_H264
                        orientationMode = VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE
                    },
                )
                // Por el altavoz, no por el auricular.
                m.setDefaultAudioRoutetoSpeakerphone(true)
                m.setEnableSpeakerphone(true)

                // Las vistas que ya estén puestas se enlazan ahora que hay motor.
                vinculo.enlazar()

                // Preview and publishCameraTrack both follow conCamara, so the camera is only
                // opened when it will also be sent.
                if (conCamara) m.startPreview()

                val joined = m.joinChannel(
                    p.token,
                    p.canal,
                    p.uid,
                    ChannelMediaOptions().apply {
                        channelProfile = Constants.CHANNEL_PROFILE_COMMUNICATION
                        clientRoleType = Constants.CLIENT_ROLE_BROADCASTER
                        publishCameraTrack = conCamara
                        publishMicrophoneTrack = true
                        autoSubscribeAudio = true
                        autoSubscribeVideo = true
                    },
                )
                Log.i(TAG, "joinChannel -> $joined")
                // A negative return means the join was rejected outright, with no callback to
                // report it.
                if (joined < 0) fallar()
            }
        } catch (e: Exception) {
            // Only the exception class is logged, not its message.
            Log.w(TAG, "no arrancó el motor (${e.javaClass.simpleName})")
            fallar()
        }
    }

    /**
     * Renueva el permiso a mitad de llamada sin salir del canal.
     */
    fun renovar(token: String) {
        // Does nothing outside the call.
        motor?.renewToken(token)
    }

    /** Avisa del fallo en el hilo principal. */
    private fun fallar() = principal.post { alFallar() }

    /** Sale y destruye el motor. Si ya no hay motor, no hace nada. */
    fun salir() {
        val m = motor ?: return
        // A pending loss countdown must not report a failure after a deliberate exit.
        perdida?.let(principal::removeCallbacks)
        perdida = null
        // Cleared before leaving so callbacks already posted see no engine and drop themselves.
        motor = null
        uidOtro = null
        try {
            m.stopPreview()
            m.leaveChannel()
        } catch (e: Exception) {
            Log.w(TAG, "al salir (${e.javaClass.simpleName})")
        }
        RtcEngine.destroy()
        Log.i(TAG, "salió y destruyó el motor")
    }

    private val manejador = object : IRtcEngineEventHandler() {

        override fun onUserJoined(uid: Int, elapsed: Int) {
            principal.post {
                // May run after salir, since the post was queued earlier.
                if (motor == null) return@post
                uidOtro = uid
                vinculo.otroEntro(uid)
                alEntrarOtro()
            }
        }

        override fun onUserOffline(uid: Int, reason: Int) {
            principal.post {
                // Only the tracked peer counts. Other uids, or any uid after salir, are ignored.
                if (uidOtro != uid) return@post
                uidOtro = null
                vinculo.otroSalio()
                alSalirOtro()
            }
        }

        override fun onTokenPrivilegeWillExpire(token: String) {
            principal.post { alCaducar() }
        }

        override fun onRequestToken() {
            // El permiso ya caducó sin renovarse.
            Log.w(TAG, "el permiso caducó sin renovarse")
            // fallar already posts to the main thread.
            fallar()
        }

        override fun onConnectionStateChanged(state: Int, reason: Int) {
            principal.post {
                // Failure checks come first, so a token problem is reported even alongside another
                // state.
                when {
                    state == Constants.CONNECTION_STATE_FAILED ||
                        reason == Constants.CONNECTION_CHANGED_INVALID_TOKEN ||
                        reason == Constants.CONNECTION_CHANGED_TOKEN_EXPIRED -> {
                        Log.w(TAG, "conexión fallida (estado=$state motivo=$reason)")
                        alFallar()
                    }
                    state == Constants.CONNECTION_STATE_CONNECTED -> {
                        // Reconnecting within PERDIDA_MS cancels the countdown.
                        perdida?.let(principal::removeCallbacks)
                        perdida = null
                    }
                }
            }
        }

        override fun onConnectionLost() {
            // Si la conexión no vuelve en PERDIDA_MS, la llamada se da por fallida.
            principal.post {
                // One countdown at a time. Repeated losses do not restart the 30 s window.
                if (motor == null || perdida != null) return@post
                val r = Runnable {
                    // Cleared before reporting so a later loss can arm a new countdown.
                    perdida = null
                    alFallar()
                }
                perdida = r
                principal.postDelayed(r, PERDIDA_MS)
            }
        }

        override fun onError(err: Int) {
            Log.w(TAG, "error de Agora $err")
        }
    }

    companion object {
        private const val TAG = "FamiliaVideo"

        const val ANCHO = 640
        const val ALTO = 480
        const val FPS = 15

        // Cuánto se aguanta sin conexión antes de dar la llamada por muerta.
        const val PERDIDA_MS = 30_000L
    }
}
