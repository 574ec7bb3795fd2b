/*
 * Stand-in for the audio player library, under the shrunk names the code uses. No device plays
 * here: it keeps the state that the code sets and reads, and plays nothing.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

/**
 * The data source factory.
 */
public class t {
    public t(Context context, String userAgent) {
    }
}
