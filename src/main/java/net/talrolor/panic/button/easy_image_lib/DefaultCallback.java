/*
 * Implements the error and cancel callbacks of EasyImage.Callbacks as empty methods, so subclasses
 * need only supply the rest.
 */
package net.talrolor.panic.button.easy_image_lib;

public abstract class DefaultCallback implements EasyImage.Callbacks {

    @Override
    public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
    }

    @Override
    public void onCanceled(EasyImage.ImageSource source, int type) {
    }
}
