/*
 * The call engine behind RTCProcessImpl. Each CallEventListener method does what its message means
 * (RTCProcessImpl's table): connect and receive set up a peer connection as caller or callee,
 * then SDP offers, answers and ICE candidates connect it; the local stream is the microphone and a
 * camera; mute, capture device, media info, video profile and proximity change it; screen streams
 * are opened and closed per peer, screen sharing is started and stopped, and shutdown ends it all.
 * What the call reports goes into a queue of CallInfo events, which receiveMessage reads one at a
 * time through getCurrentCall. Video tracks and shared-screen slots are kept in RtcVideoManager
 * under the peer id, where the video and screen views find them; AudioRouter routes the sound while
 * a call runs, and the screen is shared with ScreenStreamer and one ScreenStreamer2 per peer.
 */
package com.e1c.mobile;

import android.content.Context;
import android.util.SparseArray;

import com.e1c.mobile.CallInfo.CallEvent;
import com.e1c.mobile.CallInfo.CameraType;
import com.e1c.mobile.CallInfo.ConnectStatus;
import com.e1c.mobile.CallInfo.ConnectionType;
import com.e1c.mobile.CallInfo.MicMode;

import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

class MediaCall implements CallEventListener {
    private static final String SCREEN_CHANNEL = "screen";

    private final Deque<CallInfo> events = new ArrayDeque<>();
    private final SparseArray<Peer> peers = new SparseArray<>();
    private PeerConnectionFactory factory;

    private int localId = -1;
    private MediaStream localStream;
    private AudioTrack audioTrack;
    private VideoSource videoSource;
    private VideoTrack videoTrack;
    private CameraVideoCapturer capturer;
    private SurfaceTextureHelper textureHelper;
    private CameraType camera = CameraType.None;
    private int width = 640;
    private int height = 480;
    private int frameRate = 30;
    private boolean defaultProfile = true;

    private AudioRouter audioRouter;
    private ScreenStreamer screenStreamer;

    //region Events

    private static CallInfo info(CallEvent event, int peerId) {
        CallInfo info = new CallInfo();
        info.event = event;
        info.errorCode = peerId;
        return info;
    }

    private void post(CallInfo info) {
        synchronized (events) {
            events.add(info);
        }
    }

    /** The next event; when none is waiting, a fresh CallInfo, which serializes to an empty object. */
    @Override
    public CallInfo getCurrentCall() {
        synchronized (events) {
            CallInfo next = events.poll();
            return next != null ? next : new CallInfo();
        }
    }

    private void postStreamChange(int peerId, boolean audio, boolean video, int videoWidth, int videoHeight) {
        CallInfo info = info(CallEvent.OnChangeStream, peerId);
        info.startTime = peerId;
        info.connectStatus = audio ? ConnectStatus.Acquired : ConnectStatus.NotFound;
        info.screenStatus = video ? ConnectStatus.Acquired : ConnectStatus.NotFound;
        info.stats.width = videoWidth;
        info.stats.height = videoHeight;
        post(info);
    }

    /** Reports the stream at once, and again whenever its video's size changes. */
    private void watchStream(final int peerId, final boolean audio, VideoTrack video, boolean videoAcquired) {
        postStreamChange(peerId, audio, videoAcquired, 0, 0);
        if (video != null) {
            video.addSink(new VideoSink() {
                int frameWidth;
                int frameHeight;

                @Override
                public void onFrame(VideoFrame frame) {
                    if (frame.getRotatedWidth() != frameWidth || frame.getRotatedHeight() != frameHeight) {
                        frameWidth = frame.getRotatedWidth();
                        frameHeight = frame.getRotatedHeight();
                        postStreamChange(peerId, audio, true, frameWidth, frameHeight);
                    }
                }
            });
        }
    }

    //endregion
    //region Peers

    private Context context() {
        return App.sActivity.getApplicationContext();
    }

    private void startCall() {
        if (factory == null) {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context()).createInitializationOptions());
            factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        }
        if (audioRouter == null) {
            audioRouter = new AudioRouter();
        }
        audioRouter.start();
    }

    /** connect and receive: a new peer connection; the local stream goes with it unless it only shares a screen. */
    @Override
    public void onConnectionTypeChanged(int peerId, ConnectionType type) {
        startCall();
        Peer old = peers.get(peerId);
        if (old != null) {
            old.close();
        }
        Peer peer = new Peer(peerId);
        peers.put(peerId, peer);
        peer.connection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()), peer);
        if (localStream != null && type != ConnectionType.RTCCT_ScreenShare) {
            peer.connection.addStream(localStream);
        }
    }

    /** connect, for peer-to-peer and screen-share connections: the channel shared screens travel on. */
    @Override
    public void onStreamAdded(int peerId) {
        Peer peer = peers.get(peerId);
        if (peer != null) {
            peer.screen.onDataChannel(peer.connection.createDataChannel(SCREEN_CHANNEL, new DataChannel.Init()));
        }
    }

    /** connect's last step: the caller's offer. */
    @Override
    public void onError(int peerId) {
        describe(peers.get(peerId), SessionDescription.Type.OFFER);
    }

    /** setSDPOffer: the caller's offer. */
    @Override
    public void onCallUpdated(CallInfo info) {
        setRemote(peers.get(info.errorCode), SessionDescription.Type.OFFER, info.streamId);
    }

    /** setSDPOffer's second step: the callee's answer. */
    @Override
    public void onQualityChanged(int peerId) {
        describe(peers.get(peerId), SessionDescription.Type.ANSWER);
    }

    /** setSDPAnswer: the callee's answer. */
    @Override
    public void onCallStarted(CallInfo info) {
        setRemote(peers.get(info.errorCode), SessionDescription.Type.ANSWER, info.streamId);
    }

    /** Creates the offer or the answer, queues it for the engine and makes it the local description. */
    private void describe(final Peer peer, final SessionDescription.Type type) {
        if (peer == null) {
            return;
        }
        EmptySdpObserver created = new EmptySdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription description) {
                CallInfo info = info(type == SessionDescription.Type.OFFER ? CallEvent.OnSDPOffer : CallEvent.OnSDPAnswer, peer.id);
                info.streamId = description.description;
                post(info);
                // set after the description is queued, so that the candidates it gathers follow it
                peer.connection.setLocalDescription(new EmptySdpObserver(), description);
            }
        };
        if (type == SessionDescription.Type.OFFER) {
            peer.connection.createOffer(created, new MediaConstraints());
        } else {
            peer.connection.createAnswer(created, new MediaConstraints());
        }
    }

    private void setRemote(Peer peer, SessionDescription.Type type, String sdp) {
        if (peer != null) {
            peer.connection.setRemoteDescription(new EmptySdpObserver(), new SessionDescription(type, sdp));
        }
    }

    /** setIceCandidate: the other end's candidate (text in streamId, sdpMid in remoteName, index in duration). */
    @Override
    public void onCallEnded(CallInfo info) {
        Peer peer = peers.get(info.errorCode);
        if (peer != null) {
            peer.connection.addIceCandidate(new IceCandidate(info.remoteName, info.duration, info.streamId));
        }
    }

    /** closeMediaStream: ends the call with the peer. */
    @Override
    public void onStreamRemoved(int peerId) {
        Peer peer = peers.get(peerId);
        if (peer != null) {
            peers.remove(peerId);
            peer.close();
            post(info(CallEvent.OnCloseStream, peerId));
        }
    }

    /** openScreenStream: asks the peer for its shared screen. */
    @Override
    public void onPeerTalking(int peerId) {
        Peer peer = peers.get(peerId);
        if (peer != null) {
            peer.screen.onOpen();
        }
    }

    /** closeScreenStream: stops taking the peer's shared screen. */
    @Override
    public void onPeerLeft(int peerId) {
        Peer peer = peers.get(peerId);
        if (peer != null) {
            peer.screen.onClose();
        }
    }

    //endregion
    //region Local stream

    /** makeLocalStream: the microphone and a camera (front if there is one) under the given id. */
    @Override
    public void onStreamEvent(int peerId) {
        startCall();
        closeCamera();
        localId = peerId;
        localStream = factory.createLocalMediaStream("local" + peerId);
        audioTrack = factory.createAudioTrack("audio" + peerId, factory.createAudioSource(new MediaConstraints()));
        videoSource = factory.createVideoSource(false);
        videoTrack = factory.createVideoTrack("video" + peerId, videoSource);
        localStream.addTrack(audioTrack);
        localStream.addTrack(videoTrack);
        RtcVideoManager.getInstance().setActiveTrack(peerId, videoTrack);
        boolean hasCamera = openCamera(CameraType.FrontCamera) || openCamera(CameraType.BackCamera);
        // the track hands its last frame to the watcher, so the camera's first frame is reported too
        watchStream(peerId, true, videoTrack, hasCamera);
    }

    private boolean openCamera(CameraType type) {
        Camera1Enumerator enumerator = new Camera1Enumerator(false);
        for (String name : enumerator.getDeviceNames()) {
            if (type == CameraType.FrontCamera ? enumerator.isFrontFacing(name) : type == CameraType.BackCamera && enumerator.isBackFacing(name)) {
                closeCamera();
                capturer = enumerator.createCapturer(name, null);
                textureHelper = SurfaceTextureHelper.create("CaptureThread", RtcVideoManager.getInstance().getEglBase().getEglBaseContext());
                capturer.initialize(textureHelper, context(), videoSource.getCapturerObserver());
                capturer.startCapture(width, height, frameRate);
                camera = type;
                return true;
            }
        }
        return false;
    }

    private void closeCamera() {
        if (capturer != null) {
            capturer.dispose();
            textureHelper.dispose();
            capturer = null;
            textureHelper = null;
        }
        camera = CameraType.None;
    }

    /** setCaptureDevice: switches to the front or back camera if the device has it, or to none; reports the camera in use. */
    @Override
    public void setCameraType(CameraType type) {
        if (videoSource != null && type != camera) {
            if (type == CameraType.None) {
                closeCamera();
            } else {
                openCamera(type);
            }
        }
        CallInfo info = info(CallEvent.OnChangeCaptureDevice, localId);
        info.camera = camera;
        post(info);
    }

    /** mute: turns the microphone and the camera's track on or off. */
    @Override
    public void setMediaState(boolean audio, boolean video) {
        if (audioTrack != null) {
            audioTrack.setEnabled(audio);
            videoTrack.setEnabled(video);
        }
        CallInfo info = info(CallEvent.OnMute, localId);
        info.screenSharing = audio;
        info.hasVideo = video;
        post(info);
    }

    private void postMediaInfo() {
        CallInfo info = info(CallEvent.OnMediaInfo, localId);
        info.stats.width = width;
        info.stats.height = height;
        info.stats.frameRate = frameRate;
        info.stats.defaultProfile = defaultProfile;
        post(info);
    }

    /** setMediaInfo: the capture size and frame rate. */
    @Override
    public void onCallCreated(CallInfo info) {
        if (info.stats.width > 0 && info.stats.height > 0) {
            width = info.stats.width;
            height = info.stats.height;
        }
        if (info.stats.frameRate > 0) {
            frameRate = info.stats.frameRate;
        }
        defaultProfile = info.stats.defaultProfile;
        if (capturer != null) {
            capturer.changeCaptureFormat(width, height, frameRate);
        }
        postMediaInfo();
    }

    /** setVideoProfile: default sends the full size, low half of it at half the rate, off no video. */
    @Override
    public void onCallConnecting(CallInfo info) {
        defaultProfile = info.audioMode == MicMode.Default;
        int profileWidth = defaultProfile ? width : width / 2;
        int profileHeight = defaultProfile ? height : height / 2;
        int profileRate = defaultProfile ? frameRate : frameRate / 2;
        if (videoTrack != null) {
            videoTrack.setEnabled(info.audioMode != MicMode.Mute);
        }
        if (capturer != null && info.audioMode != MicMode.Mute) {
            capturer.changeCaptureFormat(profileWidth, profileHeight, profileRate);
        }
        postMediaInfo();
    }

    /** setProximityState: with the phone at the ear the sound goes to the earpiece. */
    @Override
    public void setMuted(boolean near) {
        if (audioRouter != null) {
            audioRouter.setPreferEarpiece(near);
        }
    }

    //endregion
    //region Screen sharing

    /** startScreenSharing: this screen goes to every peer that opens it. */
    @Override
    public void start() {
        if (screenStreamer == null) {
            screenStreamer = new ScreenStreamer();
        }
        screenStreamer.onResume();
        for (int i = 0; i < peers.size(); i++) {
            peers.valueAt(i).screen.setEventListener(screenStreamer);
        }
        CallInfo info = info(CallEvent.OnLocalScreenSharing, localId);
        info.recording = true;
        post(info);
    }

    /** stopScreenSharing: the peers are told that the shared screen is gone. */
    @Override
    public void stop() {
        if (screenStreamer != null) {
            screenStreamer.onPause();
        }
        CallInfo info = info(CallEvent.OnLocalScreenSharing, localId);
        info.recording = false;
        post(info);
    }

    //endregion

    /** shutdown: ends every connection, releases the camera, the video state and the sound routing. */
    @Override
    public void hangUp() {
        for (int i = 0; i < peers.size(); i++) {
            peers.valueAt(i).close();
        }
        peers.clear();
        if (screenStreamer != null) {
            screenStreamer.onPause();
            screenStreamer = null;
        }
        closeCamera();
        if (localStream != null) {
            localStream.dispose();
            localStream = null;
            audioTrack = null;
            videoTrack = null;
            videoSource = null;
        }
        RtcVideoManager.getInstance().release();
        if (audioRouter != null) {
            audioRouter.stop();
        }
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
        post(info(CallEvent.OnShutdown, localId));
    }

    /** One other end: its connection, its screen channel, and what it sends. */
    private class Peer implements PeerConnection.Observer, TrackListener {
        final int id;
        final ScreenStreamer2 screen;
        PeerConnection connection;

        Peer(int id) {
            this.id = id;
            screen = new ScreenStreamer2(id);
            screen.setStreamListener(this);
            if (screenStreamer != null) {
                screen.setEventListener(screenStreamer);
            }
        }

        void close() {
            connection.close();
            RtcVideoManager.getInstance().removeVideoTrack(id);
            RtcVideoManager.getInstance().removeRenderer(id);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            Utils.log("MediaCall peer " + id + " " + newState);
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            CallInfo info = info(CallEvent.OnICECandidate, id);
            info.streamId = candidate.sdp;
            info.remoteName = candidate.sdpMid;
            info.duration = candidate.sdpMLineIndex;
            post(info);
        }

        @Override
        public void onAddStream(MediaStream stream) {
            VideoTrack video = stream.videoTracks.isEmpty() ? null : stream.videoTracks.get(0);
            if (video != null) {
                RtcVideoManager.getInstance().putVideoTrack(id, video);
            }
            post(info(CallEvent.OnOpenStream, id));
            watchStream(id, !stream.audioTracks.isEmpty(), video, video != null);
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
            RtcVideoManager.getInstance().removeVideoTrack(id);
            post(info(CallEvent.OnCloseStream, id));
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
            if (SCREEN_CHANNEL.equals(dataChannel.label())) {
                screen.onDataChannel(dataChannel);
            }
        }

        /** The peer started or stopped sharing its screen. */
        @Override
        public void onTrackEnabled(int peerId, boolean enabled) {
            CallInfo info = info(CallEvent.OnRemoteScreenSharing, peerId);
            info.recording = enabled;
            post(info);
        }

        @Override
        public void onTrackRemoved(int peerId) {
            RtcVideoManager.getInstance().removeRenderer(peerId);
            post(info(CallEvent.OnCloseScreen, peerId));
        }

        /** The peer's first shared picture is ready in the slot, which the screen view shows. */
        @Override
        public void onRendererSet(int peerId, BitmapSlot rendererSlot) {
            RtcVideoManager.getInstance().putRenderer(peerId, rendererSlot);
            FrameInfo frame = rendererSlot.getInfo();
            CallInfo info = info(CallEvent.OnOpenScreen, peerId);
            info.startTime = peerId;
            info.stats.width = frame.width;
            info.stats.height = frame.height;
            info.volume = frame.dpi;
            post(info);
        }
    }
}
