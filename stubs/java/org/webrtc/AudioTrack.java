/*
 * Stand-in for WebRTC's AudioTrack; its enabled flag is the microphone's mute.
 */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
