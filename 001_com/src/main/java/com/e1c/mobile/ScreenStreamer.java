/*
 * Periodically takes screenshots of the app and sends only the changed 128x128 JPEG tiles to the
 * registered ConnectionListeners. onResume and onPause set running and call reschedule, which recreates
 * a Timer that fires captureFrame every 200 ms and tells listeners about connect or disconnect.
 * captureFrame moves the work to a background executor and takes the snapshot on the UI thread
 * while the background task waits. sendTiles compares the whole frame and then each tile against
 * earlier JPEG bytes. tiles, lastBitmap, sequence and timestamp persist, so a listener added later
 * can receive the full current tile set.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Стриммер изображения на устройстве отправляющего окна
 * Делает скриншоты
 */
@SuppressWarnings("WeakerAccess")
class ScreenStreamer implements ViewHelper{

    private boolean running;

    private Timer timer;
    /**
     * Set on the timer thread and cleared by the background task, so a tick that arrives while a
     * capture is still running is dropped.
     */
    private boolean capturing;

    private List<ConnectionListener> listeners;

    /**
     * One Tile per grid cell, stored row by row, holding the last JPEG bytes sent for that
     * cell.
     */
    private List<Tile> tiles;
    private Bitmap lastBitmap;

    /**
     * Incremented once per changed frame; as a short it wraps past 32767.
     */
    private short sequence;
    private int timestamp;

    ScreenStreamer(){
        running = false;
        listeners = new CopyOnWriteArrayList<>();

        tiles = new ArrayList<>();
        capturing = false;

        sequence = 0;
        timestamp = 0;

        lastBitmap = null;
        timer = null;
    }

    private void reschedule(){
        // A cancelled Timer cannot be reused, so each resume builds a new one.
        if(timer != null){
            timer.cancel();
            timer = null;
        }

        if(running){
            timer = new Timer();
            notifyStart();

            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    captureFrame();
                }
            }, 0, 200);
        }
        else{
            notifyStop();
        }
    }

    private void captureFrame(){
        if(capturing) return;
        capturing = true;

        AppExecutors.backgroundExecutor.execute(() -> {
            // Захват кадра
            boolean flush = lastBitmap == null;
            // A snapshot is taken only when there is no frame yet or at least one listener is
            // active; otherwise the task just clears capturing.
            for(ConnectionListener l : listeners) flush |= l.isActive();

            if(flush){
                // Used here as a one-shot wait: arm before posting, signal from the UI runnable,
                // and awaitSignal blocks the background thread until the snapshot exists.
                App.ThreadSignal listener = new App.ThreadSignal();
                // A one-element array lets the UI-thread lambda pass its result back, since
                // lambdas capture only effectively final locals.
                final Bitmap[] screenshot = new Bitmap[1];

                listener.arm();
                App.sActivity.runOnUiThread(() ->{
                    screenshot[0] = App.createSnapshot();
                    listener.notifyWaiter();
                });

                listener.awaitSignal();
                // A null snapshot sends nothing, and capturing is still cleared below.
                if(screenshot[0] != null){
                    sendTiles(screenshot[0]);
                }
            }

            capturing = false;
        });
    }

    private void sendTiles(Bitmap screenshot){
        short frameWidth = (short) screenshot.getWidth();
        short frameHeight = (short) screenshot.getHeight();

        // Screenshot is split into 128x128 tiles
        int horzCount = (int)Math.ceil(frameWidth / 128.0);
        // Rounding up counts a partial edge tile: a width of 1080 gives 8.4375, so 9 columns.
        int vertCount = (int)Math.ceil(frameHeight / 128.0);

        // On the first frame or a size change the grid is rebuilt with empty blocks, and clearing
        // lastBitmap makes hasChanged return true, so every tile is sent.
        if(sizeChanged(screenshot)){
            lastBitmap = null;

            tiles = new ArrayList<>();
            for (int k = 0; k < horzCount * vertCount; k++) {
                tiles.add(new Tile());
            }
            for(ConnectionListener l : listeners){
                l.onResolutionChanged(frameWidth, frameHeight);
            }
        }

        // A whole-frame JPEG comparison skips all per-tile work when nothing changed.
        if(hasChanged(screenshot)){
            lastBitmap = screenshot;
            sequence++;
            // The cast keeps only the low 32 bits of the millisecond clock.
            timestamp = (int)System.currentTimeMillis();

            List<Tile> diffTiles = new ArrayList<>();
            for (int i = 0; i < vertCount; i++) {
                for (int j = 0; j < horzCount; j++) {
                    int xOffset = j * 128;
                    int yOffset = i * 128;

                    // Edge tiles are clipped: in the ninth column of a 1080-wide frame, 1080 -
                    // 1024 gives 56 pixels.
                    int blockWidth = Math.min(128, frameWidth - xOffset);
                    int blockHeight = Math.min(128, frameHeight - yOffset);

                    Bitmap tile = Bitmap.createBitmap(screenshot, xOffset, yOffset, blockWidth, blockHeight);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    tile.compress(Bitmap.CompressFormat.JPEG, 100, stream);

                    Tile block = tiles.get(j + i * horzCount);
                    // Only tiles whose JPEG bytes differ from the last ones sent are updated and
                    // added to the diff.
                    if (block.data == null || !Arrays.equals(block.data, stream.toByteArray())) {
                        block.data = stream.toByteArray();
                        block.offsetX = (short)xOffset;
                        block.offsetY = (short)yOffset;
                        diffTiles.add(block);
                    }
                }
            }
            //Уведомляем обработчиков о изменении
            if(!diffTiles.isEmpty()){
                // Listeners receive the shared Tile objects for the changed cells only.
                for (ConnectionListener l : listeners) l.onStreamsChanged(diffTiles, sequence, timestamp);
            }
        }
    }
    //region Listeners

    private void notifyStart(){
        // Listener callbacks run on the background executor, not on the timer thread or the
        // calling thread.
        AppExecutors.backgroundExecutor.execute(() -> {
            for (ConnectionListener l : listeners) l.onConnected();
        });
    }

    private void notifyStop(){
        AppExecutors.backgroundExecutor.execute(() -> {
            for (ConnectionListener l : listeners) l.onDisconnected();
        });
    }

    //endregion
    //region Helpers

    private boolean hasChanged(Bitmap current){
        if(current == null) return false;
        if(lastBitmap == null) return true;

        ByteArrayOutputStream streamCurrent = new ByteArrayOutputStream();
        ByteArrayOutputStream streamLast = new ByteArrayOutputStream();

        current.compress(Bitmap.CompressFormat.JPEG, 100, streamCurrent);
        lastBitmap.compress(Bitmap.CompressFormat.JPEG, 100, streamLast);

        return !Arrays.equals(streamCurrent.toByteArray(), streamLast.toByteArray());
    }

    private boolean sizeChanged(Bitmap current){
        if(current == null) return false;
        return lastBitmap == null || lastBitmap.getHeight() != current.getHeight() || lastBitmap.getWidth() != current.getWidth();
    }

    //endregion
    //region Public API

    @Override
    public void onResume(){
        running = true;
        reschedule();
    }

    @Override
    public void onPause(){
        running = false;
        reschedule();
    }

    @Override
    public void addListener(ConnectionListener listener){
        // Duplicates are ignored. A listener added while running gets onConnected at once and, if
        // a frame exists, the size and the full tile set on the caller's thread.
        if(!listeners.contains(listener)){
            listeners.add(listener);

            if(running){
                listener.onConnected();
                if(lastBitmap != null){
                    listener.onResolutionChanged((short)lastBitmap.getWidth(), (short)lastBitmap.getHeight());
                    listener.onStreamsChanged(tiles, sequence, timestamp);
                }
            }
        }
    }

    @Override
    public void removeListener(ConnectionListener listener){
        // Removal sends no onDisconnected to the listener.
        listeners.remove(listener);
    }

    @Override
    public void notifyListener(ConnectionListener listener){
        // Resends the size and the full tile set to one registered listener, but only while
        // running and after the first frame.
        if(listeners.contains(listener) && running && lastBitmap != null){
            listener.onResolutionChanged((short)lastBitmap.getWidth(), (short)lastBitmap.getHeight());
            listener.onStreamsChanged(tiles, sequence, timestamp);
        }
    }

    //endregion
}
