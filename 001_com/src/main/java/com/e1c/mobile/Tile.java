/*
 * A tile's pixel offset and encoded bytes; null data means nothing pending.
 */
package com.e1c.mobile;

class Tile {
    short offsetX;
    short offsetY;
    byte[] data;
}
