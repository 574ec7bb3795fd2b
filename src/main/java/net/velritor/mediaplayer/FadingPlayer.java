/*
 * Builds a player for one raw resource at a given volume and changes its level gradually by
 * posting Runnables that reschedule themselves on two Handlers. fadeIn starts from 0 and climbs
 * toward a target. fadeOut and fadeOutSlowly share fadeOutHandler and step down by a thirtieth of
 * the level read at their start.
 */
package net.velritor.mediaplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.upstream.RawResourceDataSource;
import com.google.android.exoplayer2.upstream.t;

import d.e.b.b.f2.d0;
import d.e.b.b.s1;
import d.e.b.b.y1.n;

public class FadingPlayer {

    private s1 player;
    /**
     * new Handler() uses the Looper of the thread that builds this object, so it must be built on
     * a Looper thread, and every fade step runs on that thread.
     */
    final Handler fadeOutHandler = new Handler();
    final Handler fadeInHandler = new Handler();

    private FadingPlayer(Context context, int resource, float volume) {
        // audio attributes are built but never handed to the player
        n.b_2 audioAttributesBuilder = new n.b_2();
        audioAttributesBuilder.a(3);
        audioAttributesBuilder.b(14);
        audioAttributesBuilder.a();

        this.player = new s1.b_2(context).a();
        t dataSourceFactory = new t(context, "SleepSounds");
        Uri uri = RawResourceDataSource.buildRawResourceUri(resource);

        this.player.a(new d0.b_2(dataSourceFactory).a(uri));
        this.player.a(2);
        this.player.a(volume);
        this.player.a(true);
    }

    public static FadingPlayer create(Context context, int resource, float volume) {
        return new FadingPlayer(context, resource, volume);
    }

    public void setVolume(float volume) {
        this.player.a(volume);
    }

    public boolean isPlaying() {
        return this.player.a();
    }

    public void pause() {
        this.player.a(false);
    }

    public void fadeIn(float volume) {
        final float finalVolume = volume;
        // A fade-out still stepping down would silence the sound again, so it ends here.
        this.fadeOutHandler.removeCallbacksAndMessages(null);
        this.player.a(0.0f);
        this.player.a(true);

        // The rise takes twenty equal steps, the first after 1 ms and then one every 5 ms; for a
        // target of 0.8, each step adds 0.04 to the level read from player.d().
        final float increment = volume / 20.0f;

        this.fadeInHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                float newVolume = player.d() + increment;

                if ((newVolume >= finalVolume) || (newVolume > 1.0f)) {
                    player.a(newVolume);
                    fadeInHandler.removeCallbacks(this);
                } else {
                    player.a(newVolume);
                    fadeInHandler.postDelayed(this, 5);
                }

            }
        }, 1);
    }


    public void fadeOut() {
        // The step is fixed from the starting level, so from 0.6 each 10 ms tick subtracts 0.02; a
        // start of 0 gives a zero step, and the first tick ends the fade.
        final float increment = player.d() / 30.0f;

        fadeOutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                float newVolume = player.d() - increment;

                if (newVolume <= 0.01) {
                    player.a(0.0f);
                    player.b(false);
                    player.f();
                    fadeOutHandler.removeCallbacks(this);
                } else {
                    player.a(newVolume);
                    fadeOutHandler.postDelayed(this, 10);
                }
            }
        }, 1);
    }

    public void fadeOutSlowly() {
        // Uses the same step as fadeOut but 900 ms apart, so thirty steps take about 27 seconds;
        // at the end it only sets the level to 0, without the b(false) and f() calls.
        final float increment = player.d() / 30.0f;

        fadeOutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                float newVolume = player.d() - increment;

                if (newVolume <= 0.01) {
                    player.a(0.0f);
                    fadeOutHandler.removeCallbacks(this);
                } else {
                    player.a(newVolume);
                    fadeOutHandler.postDelayed(this, 900);
                }

            }
        }, 1);
    }


}
