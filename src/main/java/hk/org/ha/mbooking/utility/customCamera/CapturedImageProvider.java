/*
 * Lets the application object give both camera screens one shared captured image.
 */
package hk.org.ha.mbooking.utility.customCamera;

public interface CapturedImageProvider {
    CapturedImage getCapturedImage();
}
