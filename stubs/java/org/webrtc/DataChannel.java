/*
 * Stand-in for WebRTC's DataChannel: once its peer connection is connected it is joined to the
 * other end's channel of the same label, and each buffer sent arrives there as a copy, in order,
 * on the sender's thread.
 */
package org.webrtc;

import java.nio.ByteBuffer;

/**
 * Unlike WebRTC, which queues sends and delivers them on its own thread, sends here run the
 * receiver's onMessage inside send, and onBufferedAmountChange never fires.
 */
public class DataChannel {
    public static class Init {
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State {
        CONNECTING, OPEN, CLOSING, CLOSED
    }

    private final String label;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;
    DataChannel remote;

    DataChannel(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    public State state() {
        return state;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public boolean send(Buffer buffer) {
        DataChannel other = remote;
        if (state != State.OPEN || other == null) {
            return false;
        }
        ByteBuffer copy = ByteBuffer.allocate(buffer.data.remaining());
        copy.put(buffer.data.duplicate()).flip();
        Observer receiver = other.observer;
        if (receiver != null) {
            receiver.onMessage(new Buffer(copy, buffer.binary));
        }
        return true;
    }

    void setState(State newState) {
        state = newState;
        Observer current = observer;
        if (current != null) {
            current.onStateChange();
        }
    }

    /**
     * Jumps to CLOSED without the CLOSING state.
     */
    public void close() {
        DataChannel other = remote;
        remote = null;
        if (state != State.CLOSED) {
            setState(State.CLOSED);
        }
        if (other != null) {
            other.close();
        }
    }
}
