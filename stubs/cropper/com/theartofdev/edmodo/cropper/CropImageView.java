// Stand-in for Android-Image-Cropper (com.theartofdev.edmodo.cropper): the crop view's options.
package com.theartofdev.edmodo.cropper;

/**
 * Holds only the guideline modes the crop builder takes. This stand-in's crop activity has no
 * crop view; it crops around the centre without showing anything.
 */
public class CropImageView {
    public enum Guidelines {
        ON
    }
}
