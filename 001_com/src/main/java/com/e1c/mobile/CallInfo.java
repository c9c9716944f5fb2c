/*
 * Fields are package-private and written directly by callers. The defaults describe a fresh call:
 * no error, zero duration and start time, good quality, default microphone mode, no camera,
 * unknown connect statuses and a peer-to-peer connection. Nested enums name the events, statuses
 * and modes, and Stats holds packet counters.
 */
package com.e1c.mobile;

/**
 * Информация о состоянии звонка.
 */
class CallInfo {
    int errorCode = 0;
    String remoteName;
    int duration = 0;
    long startTime = 0;

    /**
     * OnLog, which neither direction acts on, until a message or the call engine sets it.
     */
    CallEvent event = CallEvent.OnLog;

    /**
     * Идентификатор видео-потока
     */
    String streamId;

    boolean hasVideo;
    MicMode audioMode = MicMode.Default;
    QualityLevel quality = QualityLevel.eRTC_Quality_Good;
    CameraType camera = CameraType.None;
    boolean talking;
    boolean screenSharing;
    int volume = 0;
    boolean recording;
    boolean connected;
    /**
     * Screen sharing status is tracked separately from the main connect status, using the same
     * ConnectStatus values.
     */
    ConnectStatus connectStatus = ConnectStatus.Unknown;
    ConnectStatus screenStatus = ConnectStatus.Unknown;
    ConnectionType connectionType = ConnectionType.RTCCT_P2P;
    /**
     * Each CallInfo gets its own Stats; hasData stays false until a writer sets it.
     */
    Stats stats = new Stats();

    /**
     * Command names come first; after the blank line come notification names, each prefixed with
     * On.
     */
    enum CallEvent {
        CreateLocalStream,
        Connect,
        Receive,
        CloseStream,
        OpenScreen,
        CloseScreen,
        ShareScreen,
        UnshareScreen,
        Mute,
        SDPOffer,
        SDPAnswer,
        ICECandidate,
        SetMediaInfo,
        SetVideoProfile,
        Shutdown,
        SetCaptureDevice,
        SetProximityState,

        OnOpenStream,
        OnChangeStream,
        OnCloseStream,
        OnLocalScreenSharing,
        OnRemoteScreenSharing,
        OnOpenScreen,
        OnCloseScreen,
        OnMute,
        OnSDPOffer,
        OnSDPAnswer,
        OnICECandidate,
        OnLog,
        OnMediaInfo,
        OnQuality,
        OnShutdown,
        OnChangeCaptureDevice,
        OnPeerTalking,

    }

    enum ConnectStatus {
        Unknown,
        NotFound,
        Error,
        Busy,
        Acquired,
    }

    static class Stats {
        int packetsSent = 0;
        int packetsReceived = 0;
        int packetsLost = 0;
        boolean hasData = false;
        int width = 0;
        int height = 0;
        int frameRate = 0;
        boolean defaultProfile = false;
    }

    enum ConnectionType {
        RTCCT_P2P,
        RTCCT_LocalServerBased,
        RTCCT_RemoteServerBased,
        RTCCT_ScreenShare
    }

    enum QualityLevel {
        eRTC_Quality_Good,
        eRTC_Quality_Average,
        eRTC_Quality_Bad
    }

    enum MicMode {
        Mute,
        Low,
        Default
    }

    enum CameraType {
        None,
        FrontCamera,
        BackCamera
    }
}
