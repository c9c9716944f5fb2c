package com.e1c.mobile;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Implements every SdpObserver callback as a no-op, for use wherever a session description result
 * or failure needs no handling.
 */
class EmptySdpObserver implements SdpObserver {
    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {

    }

    @Override
    public void onSetSuccess() {

    }

    @Override
    public void onCreateFailure(String s) {

    }

    @Override
    public void onSetFailure(String s) {

    }
}
