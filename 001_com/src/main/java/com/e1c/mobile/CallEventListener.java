/*
 * Declares the notifications a call session receives: creation, connecting, start, updates, end,
 * errors, quality and connection type changes, and peer and stream events. It also declares
 * control calls for hang-up, camera, microphone and media state, plus start and stop. Peers are
 * identified by integer ids, and call state is passed as CallInfo.
 */
package com.e1c.mobile;

/**
 * Callback-интерфейс, сигнализирующий об изменении состояния звонка.
 */
public interface CallEventListener {

    void onConnectionTypeChanged(int peerId, CallInfo.ConnectionType type);

    void setMediaState(boolean audio, boolean video);

    void onStreamEvent(int peerId);

    void onStreamRemoved(int peerId);

    void onStreamAdded(int peerId);

    void onQualityChanged(int peerId);

    void onCallStarted(CallInfo info);

    void onError(int errorCode);

    void onCallUpdated(CallInfo info);

    void onCallEnded(CallInfo info);

    void onCallConnecting(CallInfo info);

    void onCallCreated(CallInfo info);

    /**
     * @return текущий звонок.
     */
    CallInfo getCurrentCall();

    /**
     * Вызывается, когда на локальной стороне повесили трубку.
     */
    void hangUp();

    /**
     * Переключает камеру в заданный режим (Back/Front).
     */
    void setCameraType(CallInfo.CameraType type);

    /**
     * Включает/выключает микрофон.
     */
    void setMuted(boolean muted);

    void onPeerTalking(int peerId);

    void onPeerLeft(int peerId);

    void start();

    void stop();
}
