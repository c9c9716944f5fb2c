/*
 * Per-peer track callbacks: enabled state, removal and renderer slot assignment.
 */
package com.e1c.mobile;

interface TrackListener {
    void onTrackEnabled(int peerId, boolean enabled);

    void onTrackRemoved(int peerId);

    void onRendererSet(int peerId, BitmapSlot rendererSlot);
}
