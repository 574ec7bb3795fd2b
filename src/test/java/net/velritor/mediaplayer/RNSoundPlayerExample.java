/*
 * Drives the module through one whole session. After each call, show runs ReactHost so that the
 * started intents reach PlayerService and the main looper drains. It then prints only the callback
 * answers and events that are new since the previous call, followed by the current foreground
 * notification. The countdown's ticks come from a timer thread, so the timer step waits with await
 * rather than a plain run. The last step, close, cancels the service's timers so that none keeps
 * running after the example.
 */
package net.velritor.mediaplayer;

import android.app.Notification;

import com.facebook.react.bridge.ReadableArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Calls the module as the app's JavaScript would and prints, after each call, what reached
 * JavaScript and the foreground notification. ReactHost plays React Native's and Android's part.
 */
@RunWith(RobolectricTestRunner.class)
public class RNSoundPlayerExample {
    private final ReactHost host = new ReactHost();
    /**
     * These count the events and answers already printed, so that each show prints only the new
     * ones.
     */
    private int events;
    private int answers;

    private void show(String call) {
        // The host runs first, so the intents this call started, and the broadcasts they send,
        // have arrived before anything is printed.
        host.run();
        System.out.println("> " + call);
        for (Object answer : host.answers.subList(answers, host.answers.size())) {
            System.out.println("  callback: " + answer);
        }
        for (String event : host.events.subList(events, host.events.size())) {
            System.out.println("  event: " + event);
        }
        answers = host.answers.size();
        events = host.events.size();
        Notification notification = host.notification();
        // Null while the service has never posted a foreground notification.
        if (notification == null) {
            System.out.println("  notification: none");
            return;
        }
        System.out.printf("  notification: %s | text \"%s\" | timer \"%s\" | colour #%06x | %s%n",
                notification.extras.getCharSequence(Notification.EXTRA_TITLE),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT),
                notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT),
                notification.color & 0xffffff, host.actions());
    }

    @Test
    public void run() throws Exception {
        host.module.initPlayer(new ReadableArray("rain", "wind", "sea"), host.callback, host.callback);
        show("initPlayer([rain, wind, sea])");
        host.module.addSound("rain", 0.6f, host.callback, host.callback);
        show("addSound(rain, 0.6)");
        host.module.addSound("wind", 0.4f, host.callback, host.callback);
        show("addSound(wind, 0.4)");
        host.module.setVolume("rain", 0.8f, host.callback, host.callback);
        show("setVolume(rain, 0.8)");
        host.module.setNotificationText("Rain until seven", host.callback, host.callback);
        show("setNotificationText(Rain until seven)");
        host.module.pauseSounds(host.callback, host.callback);
        show("pauseSounds()");
        host.module.resumeSounds(host.callback, host.callback);
        show("resumeSounds()");
        host.module.setTimer("5", host.callback, host.callback);
        // The countdown reports on the timer's thread, so the example first delivers the intent,
        // then waits for the report with 3 seconds left before printing.
        host.run();
        host.await(() -> host.events.contains("timerUpdate {Remaining=3}"));
        show("setTimer(5), a second later");
        host.module.stopTimer(host.callback, host.callback);
        show("stopTimer()");
        host.module.getPlayerStatus(host.callback, host.callback);
        show("getPlayerStatus()");
        host.module.removeSound("wind", host.callback, host.callback);
        show("removeSound(wind)");
        host.module.stopSounds(host.callback, host.callback);
        show("stopSounds()");
        // Cancels the service's timers, so that no countdown outlives the example.
        host.close();
    }
}
