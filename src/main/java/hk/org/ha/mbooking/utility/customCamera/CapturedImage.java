/*
 * Mutable holder for one captured picture's bytes, rotation and dimensions.
 */
package hk.org.ha.mbooking.utility.customCamera;

public class CapturedImage {
    public byte[] data = null;

    /**
     * Phone orientation, Surface.ROTATION_*
     */
    public int orientation = 0;
    public int width, height;
}
