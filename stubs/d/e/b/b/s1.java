/*
 * Stand-in for the audio player library, under the shrunk names the code uses. No device plays
 * here: it keeps the state that the code sets and reads, and plays nothing.
 */
package d.e.b.b;

import android.content.Context;

import d.e.b.b.f2.d0;

/**
 * The player.
 */
public class s1 {
    private d0 source;
    private int repeatMode;
    private float volume = 1.0f;
    private boolean playWhenReady;
    private boolean released;

    /**
     * Prepares the media source.
     */
    public void a(d0 mediaSource) {
        this.source = mediaSource;
    }

    public void a(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public void a(float volume) {
        this.volume = volume;
    }

    public void a(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public boolean a() {
        return source != null && playWhenReady;
    }

    public float d() {
        return volume;
    }

    /**
     * Stops: the player goes idle and drops its source.
     */
    public void b(boolean reset) {
        this.source = null;
    }

    public void f() {
        this.source = null;
        this.released = true;
    }

    public static class b_2 {
        public b_2(Context context) {
        }

        public s1 a() {
            return new s1();
        }
    }
}
