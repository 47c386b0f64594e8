// Stand-in for the Android Image Cropper library (not served): the guideline modes its callers set.
package com.theartofdev.edmodo.cropper;

public class CropImageView {
    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }
}
