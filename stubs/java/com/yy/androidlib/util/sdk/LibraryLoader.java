package com.yy.androidlib.util.sdk;

import android.content.Context;

/**
 * Stand-in for the maker's LibraryLoader (not served on Maven Central): loads lib<name>.so from
 * java.library.path, as System.loadLibrary does.
 */
public class LibraryLoader {
    public static void loadLibrary(Context context, String name) {
        System.loadLibrary(name);
    }
}
