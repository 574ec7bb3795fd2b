/*
 * Stand-in for the audio player library, under the shrunk names the code uses. No device plays
 * here: it keeps the state that the code sets and reads, and plays nothing.
 */
package d.e.b.b.f2;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.t;

/**
 * A media source for one Uri.
 */
public class d0 {
    private final Uri uri;

    private d0(Uri uri) {
        this.uri = uri;
    }

    public static class b_2 {
        public b_2(t dataSourceFactory) {
        }

        public d0 a(Uri uri) {
            return new d0(uri);
        }
    }
}
