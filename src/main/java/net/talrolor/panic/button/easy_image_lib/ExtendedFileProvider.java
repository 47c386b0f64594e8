package net.talrolor.panic.button.easy_image_lib;

import android.support.v4.content.FileProvider;

/**
 * This class represents our {@link FileProvider} for the {@link EasyImage} library.
 */
public class ExtendedFileProvider extends FileProvider {
}
