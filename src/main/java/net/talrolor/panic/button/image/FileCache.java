package net.talrolor.panic.button.image;

import android.content.Context;

import java.io.File;

/** Downloaded images, one file per URL in the app's cache folder. */
public class FileCache {
    private final File cacheDir;

    public FileCache(Context context) {
        cacheDir = new File(context.getCacheDir(), "images");
        cacheDir.mkdirs();
    }

    public File getFile(String url) {
        return new File(cacheDir, String.valueOf(url.hashCode()));
    }
}
