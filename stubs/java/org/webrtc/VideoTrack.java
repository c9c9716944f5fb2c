/*
 * Stand-in for WebRTC's VideoTrack: hands each frame of its source to its sinks while enabled. A
 * sink added later gets the last frame at once (the stand-in's sources send a frame only when they
 * start or change size, where a camera sends one every few milliseconds).
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private VideoFrame lastFrame;

    VideoTrack(String id) {
        super(id);
    }

    public void addSink(VideoSink sink) {
        if (!sinks.contains(sink)) {
            sinks.add(sink);
            if (lastFrame != null && enabled()) {
                sink.onFrame(lastFrame);
            }
        }
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    void deliver(VideoFrame frame) {
        lastFrame = frame;
        if (enabled()) {
            for (VideoSink sink : sinks) {
                sink.onFrame(frame);
            }
        }
    }
}
