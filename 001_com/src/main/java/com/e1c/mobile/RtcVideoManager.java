/*
 * Process-wide holder of WebRTC video state: one EglBase, per-peer video tracks and BitmapSlot
 * renderers kept in SparseArrays keyed by peer id, and the id of the active peer. getInstance
 * creates the singleton on first use, and also creates a new EglBase whenever the previous one was
 * released.
 */
package com.e1c.mobile;

import android.util.SparseArray;

import org.webrtc.EglBase;
import org.webrtc.VideoTrack;

public class RtcVideoManager {
    private static RtcVideoManager instance;
    private EglBase eglBase;
    private SparseArray<VideoTrack> videoTracks;
    private SparseArray<BitmapSlot> renderers;
    /**
     * -1 means no active track until setActiveTrack is called.
     */
    private int activeTrackId;

    private RtcVideoManager() {
        videoTracks = new SparseArray<>();
        renderers = new SparseArray<>();
        activeTrackId = -1;
    }

    public static RtcVideoManager getInstance() {
        if (instance == null) {
            instance = new RtcVideoManager();
        }
        // release clears both maps and the EglBase but keeps the instance and activeTrackId, so
        // the next getInstance call recreates only the EglBase.
        if (instance.eglBase == null) {
            instance.eglBase = EglBase.create();
        }
        return instance;
    }


    void putVideoTrack(int peerId, VideoTrack videoTrack) {
        videoTracks.put(peerId, videoTrack);
    }

    public void putRenderer(int peerId, BitmapSlot bitmapEventSource) {
        renderers.put(peerId, bitmapEventSource);
    }

    /**
     * Also stores the track, replacing any earlier track for that peer.
     */
    void setActiveTrack(int peerId, VideoTrack track) {
        activeTrackId = peerId;
        putVideoTrack(peerId, track);
    }

    boolean isActiveTrack(int trackId) {
        return trackId == activeTrackId;
    }

    VideoTrack getVideoTrack(int peerId) {
        return videoTracks.get(peerId);
    }

    public BitmapSlot getRenderer(int peerId) {
        return renderers.get(peerId);
    }

    public void removeVideoTrack(int peerId) {
        videoTracks.remove(peerId);
    }

    public void removeRenderer(int peerId) {
        renderers.remove(peerId);
    }

    public void release() {
        videoTracks.clear();
        renderers.clear();
        eglBase.release();
        eglBase = null;
    }

    EglBase getEglBase() {
        return eglBase;
    }
}
