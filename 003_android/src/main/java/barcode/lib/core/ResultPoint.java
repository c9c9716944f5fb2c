/*
 * A point of a decoded barcode in the coordinates of the frame it was found in.
 */
package barcode.lib.core;

public class ResultPoint {
    public float x;
    public float y;
}
