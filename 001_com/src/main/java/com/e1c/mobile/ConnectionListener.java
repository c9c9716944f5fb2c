/*
 * Receives connection lifecycle, resolution and tile stream changes, and reports whether it is
 * active.
 */
package com.e1c.mobile;

import java.util.List;

interface ConnectionListener {
    boolean isActive();

    void onResolutionChanged(short w, short h);

    void onConnected();

    void onDisconnected();

    void onStreamsChanged(List<Tile> tiles, short w, int h);
}
