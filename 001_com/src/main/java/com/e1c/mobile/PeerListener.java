/*
 * Peer connection callbacks for open, close and incoming data channels, plus listener setters.
 */
package com.e1c.mobile;

import org.webrtc.DataChannel;

interface PeerListener {

    void onClose();

    void onOpen();

    void onDataChannel(DataChannel dataChannel);

    void setEventListener(ViewHelper eventListener);

    void setStreamListener(TrackListener streamListener);
}
