package net.talrolor.panic.button.image;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Decoded images by URL, kept in memory until cleared. */
public class MemoryCache {
    private final Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>());

    public void clear() {
        cache.clear();
    }
}
