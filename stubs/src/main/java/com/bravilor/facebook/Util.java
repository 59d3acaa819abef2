package com.bravilor.facebook;

import android.util.Log;

/**
 * Stand-in for the maker's Facebook client helpers (not in this repository).
 */
public final class Util {
    public static void logd(String tag, String msg) {
        Log.d(tag, msg);
    }
}
