/*
 * What a shared screen's stream announces: its frame id (0 while none is set up), the picture's
 * size and dpi, and flags.
 */
package com.e1c.mobile;

class FrameInfo {
    short frameId;
    short width;
    short height;
    short dpi;
    byte flags;

    FrameInfo() {
    }

    FrameInfo(short frameId, short width, short height, short dpi, byte flags) {
        this.frameId = frameId;
        this.width = width;
        this.height = height;
        this.dpi = dpi;
        this.flags = flags;
    }
}
