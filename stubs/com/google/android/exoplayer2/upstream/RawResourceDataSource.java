/*
 * Stand-in for the audio player library, under the shrunk names the code uses. No device plays
 * here: it keeps the state that the code sets and reads, and plays nothing.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

public class RawResourceDataSource {
    public static Uri buildRawResourceUri(int rawResourceId) {
        return Uri.parse("rawresource:///" + rawResourceId);
    }
}
