/*
 * Streams screen tiles in both directions over a WebRTC DataChannel: as sender it announces a
 * frame id and pushes changed 128-pixel tiles, and as receiver it rebuilds incoming tiles into a
 * bitmap for a TrackListener. Every packet starts with a big-endian 2-byte magic and 2-byte
 * message type, which dispatchPacket routes to a handler on AppExecutors.executor. Sending side:
 * onConnected, then onStreamsChanged assigns pendingInfo and stores tiles, and flushTiles sends
 * them only after the peer's start (0x1000) or ready (0x1002) message sets needsFlush. Receiving
 * side: session info fills currentInfo, onOpen answers with start, and each frame header plus its
 * tiles ends in an ack.
 */
package com.e1c.mobile;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.DataChannel;

public class ScreenStreamer2 implements PeerListener, ConnectionListener {
    private static final int HANDSHAKE_MAGIC = 0x1C00;
    private static final int SYNC_COOKIE = 0;

    private static final int STREAM_MAGIC = 0x1C01;
    private static final int INFO_MESSAGE = 0;
    private static final int CANCEL_MESSAGE = 1;
    private static final int FRAME_MESSAGE = 2;
    private static final int TILE_MESSAGE = 3;
    private static final int RESOLUTION_MESSAGE = 4;

    /**
     * Payload sizes include the 4-byte magic and type: info 13 = six shorts plus a flag byte,
     * frame header 14 = 4 shorts plus an int plus a short, tile header 16 before the data, cancel
     * 6, sync 8, resolution 12.
     */
    private static final int INFO_SIZE = 13;
    private static final int FRAME_SIZE = 14;
    private static final int TILE_SIZE = 16;
    private static final int CANCEL_SIZE = 6;
    private static final int SYNC_SIZE = 8;
    private static final int SIZE_SIZE = 12;

    private int peerId;
    /**
     * Frame id the receiving side accepts headers and tiles for; 0 means no stream is active.
     */
    private short activeFrameId;
    private short expectedSeq;
    /**
     * Tiles still expected for the current frame header; reaching zero completes the bitmap.
     */
    private short pendingChunks;
    boolean sendPending = true;
    /**
     * Static, so ids are shared by all instances; starting at 0 and pre-incremented, the first id
     * assigned is 1, keeping 0 free to mean "no frame".
     */
    private static short frameSeq = 0;
    private ViewHelper frameListener;
    private TrackListener streamListener;
    private boolean peerReady = false;
    private boolean started = false;
    private boolean paused = false;
    private boolean needsFlush = false;
    private FrameBuilder frameBuilder = new FrameBuilder();
    private FrameInfo currentInfo = new FrameInfo();
    private FrameInfo pendingInfo = new FrameInfo();
    private BitmapSlot bitmapStream = new BitmapSlot();
    private DataChannel dataChannel;
    private short width = 0;
    private short height = 0;
    private boolean tilesDirty = false;
    private boolean sizeChanged = false;
    private int streamsCount = 0;
    private short lineNumber = 0;
    private List<Tile> streamList = new ArrayList<>();

    ScreenStreamer2(int peerId) {
        this.peerId = peerId;
    }

    private void onChannelOpen() {
        sendHandshake();
    }

    private void onChannelClosed() {
    }

    /**
     * Packets shorter than the 4-byte magic and type are dropped.
     */
    private void dispatchPacket(ByteBuffer buf) {
        if (buf.limit() < 4)
            return;

        // Copies the remaining bytes so the task queued below reads its own buffer instead of the
        // channel's.
        byte[] bytes = new byte[buf.remaining()];
        buf.get(bytes);

        ByteBuffer packet = ByteBuffer.wrap(bytes);
        AppExecutors.executor.execute(() -> {
            // Message types are read as signed shorts; 0x1000 to 0x1002 stay positive, so they
            // match the int case labels.
            int magic = packet.getShort();
            int message = packet.getShort();

            if (magic == HANDSHAKE_MAGIC) {
                switch (message) {
                    case  SYNC_COOKIE:
                        handleSync(packet);
                        break;
                }
            } else if (magic == STREAM_MAGIC){
                switch (message) {
                    case  INFO_MESSAGE:
                        handleSessionInfo(packet);
                        break;
                    case  CANCEL_MESSAGE:
                        handleCancel(packet);
                        break;
                    case  FRAME_MESSAGE:
                        handleFrameHeader(packet);
                        break;
                    case  TILE_MESSAGE:
                        handleTileData(packet);
                        break;
                    case  RESOLUTION_MESSAGE:
                        handleFrameInfo(packet);
                        break;
                    case 0x1000:
                        handleStart(packet);
                        break;
                    case 0x1001:
                        handleStop(packet);
                        break;
                    case 0x1002:
                        handleReady(packet);
                        break;
                }
            }
        });
    }

    private boolean isPeerReady() {
        return peerReady;
    }

    /**
     * Runs on the executor, so it reads currentInfo after any queued packet handlers; it only sends
     * start once a session info with a nonzero id has arrived.
     */
    private void applyInfo() {
        AppExecutors.executor.execute(() -> {
            FrameInfo frame = currentInfo;
            if (frame.frameId != 0) {
                activeFrameId = frame.frameId;
                bitmapStream.setInfo(frame);
                frameBuilder.setDimensions(frame.width, frame.height);
                sendPending = true;
                sendStart(frame.frameId);
            }
        });
    }

    private void resetSession(short seq) {
        AppExecutors.executor.execute(() -> {
            bitmapStream.setInfo(new FrameInfo());
            streamListener.onTrackRemoved(peerId);
            if (activeFrameId != 0) {
                activeFrameId = 0;
                sendStop(seq);
            }
        });
    }

    /**
     * Sends only when the peer has asked (needsFlush) and onStreamsChanged has stored tiles
     * (tilesDirty); a changed resolution goes out before the frame header so the receiver resizes
     * first.
     */
    private void flushTiles() {
        if (!needsFlush || !tilesDirty)
            return;

        if (sizeChanged) {
            sizeChanged = false;
            pendingInfo.width = width;
            pendingInfo.height = height;
            sendFrameInfo(pendingInfo);
        }

        // The header announces how many tiles follow, so only slots holding data are counted,
        // matching the loop below.
        int chunksCount = 0;
        for (Tile tile : streamList) {
            if (tile.data != null)
                chunksCount++;
        }

        // Cleared before sending so one start or ready message releases exactly one batch.
        needsFlush = false;

        sendFrameHeader(pendingInfo.frameId, lineNumber, streamsCount, (short) chunksCount);
        for (Tile tile : streamList) {
            if (tile.data != null) {
                ByteBuffer data = ByteBuffer.wrap(tile.data);
                sendTileData(pendingInfo.frameId, lineNumber, tile.offsetX, tile.offsetY, data);
                // Emptying the slot means the next flush sends only tiles that changed since.
                tile.data = null;
            }
        }

        tilesDirty = false;
    }

    private void sendBuffer(ByteBuffer packet) {
        // The puts left the position at the end; without the rewind the channel would see zero
        // remaining bytes.
        packet.rewind();
        dataChannel.send(new DataChannel.Buffer(packet, true));
    }

    private void sendHandshake() {
        final short magic = HANDSHAKE_MAGIC;
        final short message = SYNC_COOKIE;
        final int flags = 1;
        ByteBuffer packet = ByteBuffer.allocateDirect(SYNC_SIZE);
        packet.putShort(magic);
        packet.putShort(message);
        packet.putInt(flags);
        sendBuffer(packet);
    }

    /**
     * Dropped until handleSync marks the peer ready; handleSync then resends pendingInfo.
     */
    private void sendInfo(FrameInfo frame) {
        if (!isPeerReady()) {
            return;
        }

        final short magic = STREAM_MAGIC;
        final short message = INFO_MESSAGE;
        final ByteBuffer packet = ByteBuffer.allocateDirect(INFO_SIZE);

        packet.putShort(magic);
        packet.putShort(message);
        packet.putShort(frame.frameId);
        packet.putShort(frame.width);
        packet.putShort(frame.height);
        packet.putShort(frame.dpi);
        packet.put(frame.flags);

        sendBuffer(packet);
    }

    private void sendCancel(short frameId) {
        final short magic = STREAM_MAGIC;
        final short message = CANCEL_MESSAGE;
        final ByteBuffer packet = ByteBuffer.allocateDirect(CANCEL_SIZE);

        packet.putShort(magic);
        packet.putShort(message);
        packet.putShort(frameId);

        sendBuffer(packet);
    }

    private void sendFrameHeader(final short frameId, final short lineNumber, final int caps, final short chunksCount) {
        final short magic = STREAM_MAGIC;
        final short message = FRAME_MESSAGE;
        final ByteBuffer packet = ByteBuffer.allocateDirect(FRAME_SIZE);

        packet.putShort(magic);
        packet.putShort(message);
        packet.putShort(frameId);
        packet.putShort(lineNumber);
        packet.putInt(caps);
        packet.putShort(chunksCount);

        sendBuffer(packet);
    }

    private void sendTileData(final short frameId, final short lineNumber, short offsetX, short offsetY, final ByteBuffer data) {
        final short magic = STREAM_MAGIC;
        final short message = TILE_MESSAGE;
        // A 500-byte tile gives a 516-byte packet: 16 header bytes, then the payload length
        // written as an int, then the bytes.
        final int size = data.capacity() + TILE_SIZE;
        final ByteBuffer packet = ByteBuffer.allocateDirect(size);

        packet.putShort(magic);
        packet.putShort(message);
        packet.putShort(frameId);
        packet.putShort(lineNumber);
        packet.putShort(offsetX);
        packet.putShort(offsetY);
        packet.putInt(data.capacity());
        data.rewind();
        packet.put(data);

        sendBuffer(packet);
    }

    private void sendFrameInfo(FrameInfo info) {
        final short magic = STREAM_MAGIC;
        final short message = RESOLUTION_MESSAGE;
        final ByteBuffer packet = ByteBuffer.allocateDirect(SIZE_SIZE);

        packet.putShort(magic);
        packet.putShort(message);
        packet.putShort(info.frameId);
        packet.putShort(info.width);
        packet.putShort(info.height);
        packet.putShort(info.dpi);

        sendBuffer(packet);
    }

    private void sendStart(short frameId) {
        final short magic = STREAM_MAGIC;
        final short message = 0x1000;
        final ByteBuffer packet = ByteBuffer.allocateDirect(CANCEL_SIZE);

        packet.putShort(magic);
        packet.putShort(message);
        packet.putShort(frameId);

        sendBuffer(packet);
    }

    private void sendStop(short frameId) {
        final short magic = STREAM_MAGIC;
        final short message = 0x1001;
        final ByteBuffer packet = ByteBuffer.allocateDirect(CANCEL_SIZE);

        packet.putShort(magic);
        packet.putShort(message);
        packet.putShort(frameId);

        sendBuffer(packet);
    }

    private void sendAck(short frameId, short lineNumber) {
        final short magic = STREAM_MAGIC;
        final short message = 0x1002;
        final ByteBuffer packet = ByteBuffer.allocateDirect(CANCEL_SIZE + 2);

        packet.putShort(magic);
        packet.putShort(message);
        packet.putShort(frameId);
        packet.putShort(lineNumber);

        sendBuffer(packet);
    }

    /**
     * The magic and type are already read, so the length checks in these handlers subtract 4: here
     * 8 - 4 leaves the 4-byte flags int.
     */
    private void handleSync(ByteBuffer packet) {
        if (packet.limit() - packet.position() < SYNC_SIZE - 4)
            return;

        final int flags = packet.getInt();

        // Bit 0 of the flags marks the peer as ready to receive session info.
        if (0 != (flags & 1)) {
            peerReady = true;
            if (pendingInfo.frameId != 0) {
                sendInfo(pendingInfo);
            }
        }
    }

    private void handleSessionInfo(ByteBuffer packet) {
        if (packet.limit() - packet.position() < INFO_SIZE - 4)
            return;

        final short frameId = packet.getShort();
        final short width = packet.getShort();
        final short height = packet.getShort();
        final short dpi = packet.getShort();
        final byte flags = packet.get();

        // Zero dimensions pass here; only negative ones are rejected.
        if (width < 0 || height < 0)
            return;

        currentInfo = new FrameInfo(frameId, width, height, dpi, flags);
        streamListener.onTrackEnabled(peerId, true);
    }

    /**
     * Ignores cancels for any session but the current one; otherwise clears the bitmap, reports
     * the stream closed, then reports it unavailable and forgets currentInfo.
     */
    private void handleCancel(ByteBuffer packet) {
        if (packet.limit() - packet.position() < 2)
            return;

        final short frameId = packet.getShort();

        if (currentInfo.frameId != frameId)
            return;

        bitmapStream.setInfo(new FrameInfo());
        streamListener.onTrackRemoved(peerId);
        activeFrameId = 0;
        sendPending = false;
        streamListener.onTrackEnabled(peerId, false);
        currentInfo = new FrameInfo();
    }

    /**
     * Frame header: stores which line number and how many tiles to expect; the caps int is
     * skipped.
     */
    private void handleFrameHeader(ByteBuffer packet) {
        if (packet.limit() - packet.position() < FRAME_SIZE - 4)
            return;

        final short frameId = packet.getShort();
        final short lineNumber = packet.getShort();
        packet.getInt();
        final short chunksCount = packet.getShort();

        if (frameId != activeFrameId || chunksCount < 0) {
            return;
        }

        expectedSeq = lineNumber;
        pendingChunks = chunksCount;

        // A header with no tiles completes immediately, so it is acked without touching the
        // bitmap.
        if (chunksCount == 0) {
            sendAck(activeFrameId, lineNumber);
            if (sendPending) {
                streamListener.onRendererSet(peerId, bitmapStream);
                sendPending = false;
            }
        }
    }

    private void handleTileData(ByteBuffer packet) {
        if (packet.limit() - packet.position() < TILE_SIZE - 4)
            return;

        short frameId = packet.getShort();
        short lineNumber = packet.getShort();
        short offsetX = packet.getShort();
        short offsetY = packet.getShort();
        int size = packet.getInt();

        // The declared size must equal the bytes left exactly, so truncated or padded packets are
        // dropped.
        if (activeFrameId != frameId || expectedSeq != lineNumber || (packet.limit() - packet.position() != size))
            return;

        if (pendingChunks <= 0)
            return;

        // Offsets must lie inside the announced size; with width 1080, offsetX 1024 passes and
        // 1152 is rejected.
        if (offsetX < 0 || offsetY < 0 || offsetX >= currentInfo.width || offsetY >= currentInfo.height)
            return;

        pendingChunks--;
        frameBuilder.addChunk(offsetX, offsetY, packet);

        // The last tile of a header builds the bitmap and acks it; sendPending makes only the
        // first finished frame after a start or resize call onCreateStream.
        if (pendingChunks == 0) {
            bitmapStream.setImage(frameBuilder.build());
            sendAck(activeFrameId, expectedSeq);
            if (sendPending) {
                streamListener.onRendererSet(peerId, bitmapStream);
                sendPending = false;
            }
        }
    }

    private void handleFrameInfo(ByteBuffer packet) {
        if (packet.limit() - packet.position() < SIZE_SIZE - 4)
            return;

        short frameId = packet.getShort();
        short width = packet.getShort();
        short height = packet.getShort();
        short dpi = packet.getShort();

        if (currentInfo.frameId != frameId)
            return;

        // Unlike session info, zero is rejected here as well as negatives.
        if (width <= 0 || height <= 0)
            return;

        currentInfo.width = width;
        currentInfo.height = height;
        currentInfo.dpi = dpi;
        bitmapStream.setInfo(currentInfo);
        frameBuilder.setDimensions(currentInfo.width, currentInfo.height);
        // Re-arms onCreateStream so the listener is handed the stream again at the new size.
        sendPending = true;
    }

    /**
     * A start for our pending frame id moves the sender into the paused, flush-wanted state and
     * wakes the frame listener on the main executor; repeats while already paused are ignored.
     */
    private void handleStart(ByteBuffer packet) {
        if (packet.limit() - packet.position() < 2)
            return;

        short frameId = packet.getShort();

        if (pendingInfo.frameId != frameId || paused)
            return;

        paused = true;
        needsFlush = true;

        ViewHelper listener = frameListener;
        if (listener != null)
            AppExecutors.main.execute(() -> {
                listener.notifyListener(this);
            });
    }

    /**
     * Stop leaves the sending state, so flushTiles stays idle until the next start.
     */
    private void handleStop(ByteBuffer packet) {
        if (packet.limit() - packet.position() < 2)
            return;

        short frameId = packet.getShort();

        if (pendingInfo.frameId != frameId)
            return;

        paused = false;
        needsFlush = false;
    }

    private void handleReady(ByteBuffer packet) {
        if (packet.limit() - packet.position() < CANCEL_SIZE - 2)
            return;

        short frameId = packet.getShort();
        if (pendingInfo.frameId != frameId)
            return;
        // The peer's ack releases the next batch, but only while a start is in effect.
        needsFlush = paused;

        // Flushes on the main executor, the same one the frame listener is notified on.
        AppExecutors.main.execute(this::flushTiles);
    }

    @Override
    public void setStreamListener(TrackListener listener) {
        streamListener = listener;
    }

    @Override
    public void onDataChannel(DataChannel dc) {
        dataChannel = dc;
        if (dataChannel.state() == DataChannel.State.OPEN) {
            onChannelOpen();
        }

        DataChannel.Observer observer = new DataChannel.Observer() {
            @Override
            public void onBufferedAmountChange(long l) {

            }

            @Override
            public void onStateChange() {
                if (dc.state() == DataChannel.State.OPEN) {
                    ScreenStreamer2.this.onChannelOpen();
                } else if(dataChannel.state() == DataChannel.State.CLOSED) {
                    ScreenStreamer2.this.onChannelClosed();
                }
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {
                // Incoming messages run through dispatchPacket, so every handler runs on
                // AppExecutors.executor.
                dispatchPacket(buffer.data);
            }
        };

        dataChannel.registerObserver(observer);
    }

    /**
     * Removal of the previous listener and registration of the new one both happen on the main
     * executor.
     */
    @Override
    public void setEventListener(ViewHelper frameListener) {
        ViewHelper previous = this.frameListener;
        if (previous != null)
            AppExecutors.main.execute(() -> {
                previous.removeListener(this);
            });

        this.frameListener = frameListener;
        if (frameListener == null) {
            return;
        }

        AppExecutors.main.execute(() -> {
            frameListener.addListener(this);
        });
    }

    @Override
    public void onOpen() {
        applyInfo();
    }

    @Override
    public void onClose() {
        resetSession(activeFrameId);
    }

    @Override
    public void onConnected() {
        started = true;
    }

    /**
     * Cancels the announced frame and resets pendingInfo so the next onStreamsChanged assigns a
     * fresh id and resends info.
     */
    @Override
    public void onDisconnected() {
        started = false;
        short frameId = pendingInfo.frameId;
        if (frameId == 0)
            return;
        sendCancel(frameId);
        paused = false;
        needsFlush = false;
        pendingInfo = new FrameInfo();
    }

    /**
     * Rebuilds one empty slot per 128x128 cell, rounding partial cells up: 1080x1920 gives
     * ceil(1080/128)=9 by ceil(1920/128)=15, so 135 slots.
     */
    @Override
    public void onResolutionChanged(short w, short h) {
        width = w;
        height = h;
        sizeChanged = true;

        streamList.clear();

        // The screen is split into a grid of 128x128 tiles
        int wPixel = 128;
        int hPixel = 128;
        int countX = (int) Math.ceil(w / (double)wPixel);
        int countY = (int) Math.ceil(h / (double)hPixel);

        for(int x = 0; x < countX; x++) {
            for (int y = 0; y < countY; y++) {
                streamList.add(new Tile());
            }
        }
    }

    /**
     * Ignored until onConnected; the first call after a reset allocates a frame id from frameSeq
     * and announces it with the current size and screen dpi.
     */
    @Override
    public void onStreamsChanged(List<Tile> list, short lineNumber, int streamsCount) {
        if (!started)
            return;

        this.lineNumber = lineNumber;
        this.streamsCount = streamsCount;

        if (pendingInfo.frameId == 0) {
            frameSeq++;

            pendingInfo = new FrameInfo(
                    frameSeq,
                    width,
                    height,
                    (short) Utils.getScreenDpi(),
                    (byte) 0);
            // The new info already carries the current size, so a separate resolution message is
            // not needed.
            sizeChanged = false;
            sendInfo(pendingInfo);
        }

        // Copies each tile into the slot for its 128-pixel cell: x 256 and y 384 with width 1080
        // give xS 2, yS 3, countX 9, slot 3*9+2 = 29.
        for (Tile tile : list) {
            int yS = tile.offsetY / 128;
            int xS = tile.offsetX / 128;

            int countX = (int) Math.ceil(width / 128.0);
            Tile stream = streamList.get(yS * countX + xS);
            stream.offsetX = tile.offsetX;
            stream.offsetY = tile.offsetY;
            stream.data = tile.data;
        }

        tilesDirty = true;
        flushTiles();
    }

    /**
     * Active while a peer start awaits a flush, or while no frame id is assigned yet.
     */
    @Override
    public boolean isActive() {
        return (paused && needsFlush) || pendingInfo.frameId == 0;
    }
}
