/*
 * Stand-in for WebRTC's PeerConnection (the media engine is native and Android-only). Each
 * connection is an end in this process with a port of its own, which its SDP (o= line) and its one
 * host candidate name. An end connects once it holds a local and a remote description and has been
 * given the candidate of the end its remote description names, and that end names it back: both
 * then report CONNECTED, each gets the other's streams (video frames of a sent track reach the
 * received one) and the data channels of the same label are joined, the answering end hearing of
 * them through onDataChannel. Observers are called on the caller's thread.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {
    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public static class IceServer {
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onIceConnectionChange(IceConnectionState newState);

        void onIceCandidate(IceCandidate candidate);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);
    }

    private static final Map<Integer, PeerConnection> ENDS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_PORT = new AtomicInteger(50000);
    private static final Pattern SDP_PORT = Pattern.compile("^o=- (\\d+) ", Pattern.MULTILINE);
    private static final Pattern CANDIDATE_PORT = Pattern.compile(" 127\\.0\\.0\\.1 (\\d+) typ host");

    private final int port = NEXT_PORT.getAndIncrement();
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<MediaStream> receivedStreams = new ArrayList<>();
    private final List<DataChannel> channels = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private int remotePort = -1;
    private boolean remoteCandidateHeard;
    private PeerConnection peer;
    private IceConnectionState iceState = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
        ENDS.put(port, this);
    }

    /**
     * Constraints are ignored here, where WebRTC reads options such as whether to offer to receive
     * audio or video.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
        } else {
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe()));
        }
    }

    private String describe() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + port + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (MediaStream stream : localStreams) {
            if (!stream.audioTracks.isEmpty()) {
                sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=msid:").append(stream.getId()).append("\r\n");
            }
            if (!stream.videoTracks.isEmpty()) {
                sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:").append(stream.getId()).append("\r\n");
            }
        }
        if (!channels.isEmpty()) {
            sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n");
        }
        return sdp.toString();
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        setIceState(IceConnectionState.CHECKING);
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host"));
        tryConnect();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        // Only the origin line is looked at; WebRTC parses the whole SDP and rejects it when any
        // part is malformed.
        Matcher matcher = SDP_PORT.matcher(sdp.description == null ? "" : sdp.description);
        if (!matcher.find()) {
            sdpObserver.onSetFailure("SetRemoteDescription failed: no origin line");
            return;
        }
        remotePort = Integer.parseInt(matcher.group(1));
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        tryConnect();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        // Only a loopback host candidate is understood and any other gives false, where WebRTC
        // accepts any well-formed candidate.
        Matcher matcher = CANDIDATE_PORT.matcher(candidate.sdp == null ? "" : candidate.sdp);
        if (!matcher.find()) {
            return false;
        }
        if (Integer.parseInt(matcher.group(1)) == remotePort) {
            remoteCandidateHeard = true;
            tryConnect();
        }
        return true;
    }

    public boolean addStream(MediaStream stream) {
        localStreams.add(stream);
        return true;
    }

    /**
     * The init settings are ignored, so channels are always joined by label; WebRTC applies them,
     * including a negotiated id.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(label);
        channels.add(channel);
        return channel;
    }

    private void setIceState(IceConnectionState state) {
        if (iceState != state) {
            iceState = state;
            observer.onIceConnectionChange(state);
        }
    }

    private boolean ready() {
        return localDescription != null && remoteDescription != null;
    }

    private synchronized void tryConnect() {
        PeerConnection other = ENDS.get(remotePort);
        if (peer != null || !ready() || !remoteCandidateHeard || other == null || other.remotePort != port || !other.ready()) {
            return;
        }
        peer = other;
        other.peer = this;
        PeerConnection offerer = localDescription.type == SessionDescription.Type.OFFER ? this : other;
        PeerConnection answerer = offerer == this ? other : this;
        setIceState(IceConnectionState.CONNECTED);
        other.setIceState(IceConnectionState.CONNECTED);
        sendStreams(other);
        other.sendStreams(this);
        for (DataChannel channel : offerer.channels) {
            DataChannel received = new DataChannel(channel.label());
            channel.remote = received;
            received.remote = channel;
            answerer.channels.add(received);
            answerer.observer.onDataChannel(received);
            received.setState(DataChannel.State.OPEN);
            channel.setState(DataChannel.State.OPEN);
        }
    }

    private void sendStreams(PeerConnection to) {
        for (MediaStream stream : localStreams) {
            MediaStream received = new MediaStream(stream.getId());
            for (AudioTrack track : stream.audioTracks) {
                received.addTrack(new AudioTrack(track.id()));
            }
            for (VideoTrack track : stream.videoTracks) {
                final VideoTrack receivedTrack = new VideoTrack(track.id());
                track.addSink(receivedTrack::deliver);
                received.addTrack(receivedTrack);
            }
            to.receivedStreams.add(received);
            to.observer.onAddStream(received);
        }
    }

    /** Ends the connection; the other end sees its streams removed and the connection lost. */
    public void close() {
        ENDS.remove(port);
        PeerConnection other = peer;
        peer = null;
        for (DataChannel channel : channels) {
            channel.close();
        }
        setIceState(IceConnectionState.CLOSED);
        if (other != null) {
            other.peer = null;
            // WebRTC raises no onRemoveStream when the far end closes; there the loss shows as
            // DISCONNECTED only after connectivity checks lapse.
            for (MediaStream stream : other.receivedStreams) {
                other.observer.onRemoveStream(stream);
            }
            other.receivedStreams.clear();
            other.setIceState(IceConnectionState.DISCONNECTED);
        }
    }
}
