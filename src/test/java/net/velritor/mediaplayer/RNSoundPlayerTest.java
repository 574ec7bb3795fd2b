/*
 * Runs each public call of RNSoundPlayer under Robolectric and checks its effects at every layer.
 * Those layers are the callback answers, the device events kept as "name {payload}" strings, the
 * SoundSlot map and players held in PlayerService's static fields, the stored preferences, and the
 * foreground notification with its action buttons. Each test starts from a new ReactHost whose
 * player was initialised with rain and wind, and runs the host after each module call so the
 * intents reach the service. Countdown steps happen on a timer thread, so those tests poll with
 * host.await. After each test, close cancels any timer still running.
 */
package net.velritor.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;

import com.facebook.react.bridge.ReadableArray;

import d.e.b.b.s1;

import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each job of the module, from the JavaScript call through PlayerService to what reaches
 * JavaScript and the notification.
 */
@RunWith(RobolectricTestRunner.class)
public class RNSoundPlayerTest {
    /**
     * A new host per test; its constructor resets PlayerService's static state, so no test sees
     * another test's sounds.
     */
    private ReactHost host;

    @Before
    public void init() {
        host = new ReactHost();
        host.module.initPlayer(new ReadableArray("rain", "wind"), host.callback, host.callback);
        // Running delivers the initPlayer intent; answers then holds "Init " at index 0, and later
        // indices count from there.
        host.run();
    }

    @After
    public void close() throws IllegalAccessException {
        // Cancels any countdown left running, which would otherwise keep ticking into the next
        // test.
        host.close();
    }

    /**
     * Adds a sound and runs the host; each add leaves one answer, the volume, in answers.
     */
    private void add(String name, float volume) {
        host.module.addSound(name, volume, host.callback, host.callback);
        host.run();
    }

    private Set<String> loadedSounds() {
        // Entries are stored as "name;volume", e.g. "rain;0.6"; the result is null when nothing
        // was ever stored.
        return host.prefs().getStringSet("loadedSounds", null);
    }

    private CharSequence timerLabel() {
        Notification notification = host.notification();
        // The countdown text is read from the notification's info text; the result is null while
        // there is no foreground notification.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT);
    }

    @Test
    public void initStoresTheSoundsAndMakesASlotForEach() {
        // The answer is matched exactly, trailing space included.
        assertEquals(List.of("Init "), host.answers);
        // The list is stored as one string, joined with semicolons.
        assertEquals("rain;wind", host.prefs().getString("sounds", ""));
        // Slots exist before any sound is added, and they start in INITIAL.
        assertEquals(PlayState.INITIAL, (int) ReactHost.slot("rain").getCode());
        assertEquals("wind", ReactHost.slot("wind").getName());
        host.module.getStatus(host.callback, host.callback);
        // getStatus answers with the same joined list; it sits at index 1 because the init answer
        // is at index 0.
        assertEquals("rain;wind", host.answers.get(1));

        // With a sound loaded, a new list does not replace the running one.
        add("rain", 0.6f);
        host.module.initPlayer(new ReadableArray("sea"), host.callback, host.callback);
        host.run();
        assertEquals("rain;wind", host.prefs().getString("sounds", ""));
        // The rejected list's sound gets no slot.
        assertNull(ReactHost.slot("sea"));
    }

    @Test
    public void addSoundPlaysItInALoop() {
        add("rain", 0.6f);

        // The add callback answers with the volume it was given.
        assertEquals(0.6f, host.answers.get(1));
        s1 rain = ReactHost.player("rain");
        // The add is expected to leave exactly 0.6, with a delta of 0.
        assertEquals(0.6f, rain.d(), 0f);
        // Read by reflection through ReactHost.field; the test expects the value 2.
        assertEquals(2, ReactHost.field(rain, "repeatMode"));
        assertTrue(rain.a());
        // The stored entry carries the volume exactly as it was added.
        assertEquals(Set.of("rain;0.6"), loadedSounds());
        assertTrue(host.events.contains("playerStatus {status=play}"));
        // The service is expected in the foreground under notification id 121.
        assertEquals(121, shadowOf(host.service).getLastForegroundNotificationId());
        // Button icons in order; while sounds play, the first button is pause.
        assertEquals(List.of("pause", "stop", "timer", "close"), host.actions());

        add("wind", 0.3f);
        // Each sound gets its own player instance.
        assertNotSame(rain, ReactHost.player("wind"));
        assertEquals(0.3f, ReactHost.player("wind").d(), 0f);
        // Both entries are kept, each with its own volume.
        assertEquals(Set.of("rain;0.6", "wind;0.3"), loadedSounds());
    }

    @Test
    public void setVolumeChangesThePlayerAndTheStoredEntry() {
        add("rain", 0.6f);
        host.module.setVolume("rain", 0.8f, host.callback, host.callback);
        host.run();

        assertEquals(0.8f, ReactHost.player("rain").d(), 0f);
        // The stored entry follows the change, so a restart, which reads these entries back, would
        // load 0.8.
        assertEquals(Set.of("rain;0.8"), loadedSounds());
    }

    @Test
    public void pauseSoundsPausesEveryPlayer() {
        add("rain", 0.6f);
        host.module.pauseSounds(host.callback, host.callback);
        host.run();

        assertFalse(ReactHost.player("rain").a());
        assertEquals(PlayState.PAUSED, (int) ReactHost.slot("rain").getCode());
        assertTrue(host.events.contains("playerStatus {status=pause}"));
        // After a pause the first button becomes play; the other three stay.
        assertEquals(List.of("play", "stop", "timer", "close"), host.actions());

        // A sound added while paused joins paused.
        host.events.clear();
        add("wind", 0.3f);
        assertFalse(ReactHost.player("wind").a());
        // The sound added while paused sends only the pause status, never play.
        assertEquals(List.of("playerStatus {status=pause}"), host.events);
    }

    @Test
    public void resumeSoundsFadesPausedPlayersBackIn() {
        add("rain", 0.6f);
        host.module.pauseSounds(host.callback, host.callback);
        host.run();
        host.module.resumeSounds(host.callback, host.callback);
        host.run();

        s1 rain = ReactHost.player("rain");
        assertTrue(rain.a());
        // The last fade-in step may pass the target by one step of a twentieth.
        assertEquals(0.6f, rain.d(), 0.031f);
        // The slot's code is back to PLAYING, and the last status event is play.
        assertEquals(PlayState.PLAYING, (int) ReactHost.slot("rain").getCode());
        assertEquals("playerStatus {status=play}", host.events.get(host.events.size() - 1));
        assertEquals(List.of("pause", "stop", "timer", "close"), host.actions());
    }

    @Test
    public void removeSoundReleasesItAndTheLastOneStopsTheService() {
        add("rain", 0.6f);
        add("wind", 0.3f);
        s1 rain = ReactHost.player("rain");
        host.module.removeSound("rain", host.callback, host.callback);
        host.run();

        // Index 3 comes after init and the two add answers: removeSound answers with the name it
        // removed.
        assertEquals("rain", host.answers.get(3));
        // The released flag is read from the player by reflection; the slot then holds no player.
        assertTrue((Boolean) ReactHost.field(rain, "released"));
        assertNull(ReactHost.slot("rain").getPlayer());
        assertTrue(ReactHost.player("wind").a());
        // With wind still loaded, the service keeps running.
        assertFalse(host.stopped());

        host.module.removeSound("wind", host.callback, host.callback);
        host.run();
        // Removing the last loaded sound makes the service stop itself.
        assertTrue(host.stopped());
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void stopSoundsFadesEveryPlayerOutAndLeavesTheForeground() {
        add("rain", 0.6f);
        add("wind", 0.3f);
        s1 rain = ReactHost.player("rain");
        s1 wind = ReactHost.player("wind");
        host.module.stopSounds(host.callback, host.callback);
        host.run();

        // Both players are released within the one second of looper time that host.run gives.
        assertTrue((Boolean) ReactHost.field(rain, "released"));
        assertTrue((Boolean) ReactHost.field(wind, "released"));
        assertTrue(host.events.contains("playerStatus {status=stop}"));
        // The stored set is emptied, not removed: the test expects an empty set, not null.
        assertEquals(Set.of(), loadedSounds());
        assertTrue(shadowOf(host.service).isForegroundStopped());
        // No timer was set here, so the service stops at once;
        // fiveSecondsAfterTheLastSoundStopsTheServiceStops shows the delay when a countdown is
        // running.
        assertTrue(host.stopped());
    }

    @Test
    public void setTimerCountsDownThenClosesTheApp() throws InterruptedException {
        add("rain", 0.6f);
        // A timer value that is not a number throws NumberFormatException from the module call
        // itself.
        assertThrows(NumberFormatException.class, () -> host.module.setTimer("soon", host.callback, host.callback));

        // setTimer takes seconds as a string; 3725 below shows as 01:02:0x, since 3725 seconds are
        // 1 h 2 min 5 s.
        host.module.setTimer("3", host.callback, host.callback);
        host.run();
        // Waits for the timer thread to write a time under ten seconds, formatted hh:mm:ss, into
        // the notification.
        host.await(() -> String.valueOf(timerLabel()).startsWith("00:00:0"));
        // While the countdown runs, the third button is canceltimer instead of timer.
        assertEquals(List.of("pause", "stop", "canceltimer", "close"), host.actions());

        // The last run posts the paused notification after stopForeground, on the timer's thread.
        host.await(() -> host.events.contains("closeApp {}") && host.stopped()
                && host.notification() != null);
        // Index 0 is add's play status; a 3-second timer reports Remaining=2 and then 1, never 3,
        // and then sends stop, end and close in that order.
        assertEquals(List.of("timerUpdate {Remaining=2}", "timerUpdate {Remaining=1}", "stopTimer {}",
                "endTimer {}", "closeApp {}"), host.events.subList(1, host.events.size()));
        assertTrue(host.stopped());
        // The notification's buttons show the timer cleared: timer again, not canceltimer.
        assertEquals(List.of("play", "stop", "timer", "close"), host.actions());
    }

    @Test
    public void timerEndInTheBackgroundStopsTheSounds() throws InterruptedException {
        add("rain", 0.6f);
        s1 rain = ReactHost.player("rain");
        // The app's process is reported as cached, so the timer's end takes the background path.
        host.setForeground(false);
        host.module.setTimer("1", host.callback, host.callback);
        host.run();

        // Both waits poll the timer thread's work, since host.run alone does not cover it.
        host.await(() -> host.stopped());
        host.await(() -> (Boolean) ReactHost.field(rain, "released"));
        assertEquals(Set.of(), loadedSounds());
        // Only add's play status is in events; nothing from the countdown reaches JavaScript.
        assertEquals(List.of("playerStatus {status=play}"), host.events);
    }

    @Test
    public void thirtySecondsBeforeTheEndPlayingSoundsFadeOutSlowly() throws InterruptedException {
        add("rain", 0.6f);
        // A 30-second timer starts the countdown already inside its last thirty seconds.
        host.module.setTimer("30", host.callback, host.callback);
        host.run();
        // Waits until the value first drops below the 0.6 that was added.
        host.await(() -> ReactHost.player("rain").d() < 0.6f);

        float volume = ReactHost.player("rain").d();
        // The fade is slow: after its first drop the value is still above 0.5.
        assertTrue(volume < 0.6f && volume > 0.5f);
        assertTrue(ReactHost.player("rain").a());

        // A resume fades the sound back in, and the slow fade-out stops for good.
        host.module.pauseSounds(host.callback, host.callback);
        host.module.resumeSounds(host.callback, host.callback);
        host.run();
        // The second run gives the fade-in another second of looper time.
        host.run();
        // 0.59 allows a small gap below the 0.6 target; the slow fade-out no longer pulls the
        // value down.
        assertTrue(ReactHost.player("rain").d() >= 0.59f);
    }

    @Test
    public void stopTimerEndsTheCountdown() throws InterruptedException {
        add("rain", 0.6f);
        host.module.setTimer("3725", host.callback, host.callback);
        host.run();
        host.await(() -> String.valueOf(timerLabel()).startsWith("01:02:0"));
        host.module.getPlayerStatus(host.callback, host.callback);
        host.run();
        // PlayerTimer is 1 while the countdown runs; PlayerStatus 1 is PLAYING.
        assertTrue(host.events.contains("updateAppStatus {PlayerSounds=1, PlayerStatus=1, PlayerTimer=1}"));

        host.module.stopTimer(host.callback, host.callback);
        host.run();
        assertTrue(host.events.contains("stopTimer {}"));
        // The third button is back to timer.
        assertEquals(List.of("pause", "stop", "timer", "close"), host.actions());
        host.module.getPlayerStatus(host.callback, host.callback);
        host.run();
        // PlayerTimer drops to 0 once the countdown is stopped.
        assertEquals("updateAppStatus {PlayerSounds=1, PlayerStatus=1, PlayerTimer=0}",
                host.events.get(host.events.size() - 1));

        // With no countdown left, stopping the sounds stops the service.
        host.module.stopSounds(host.callback, host.callback);
        host.run();
        assertTrue(host.stopped());
    }

    @Test
    public void getPlayerStatusReportsStateSoundsAndTimer() {
        add("rain", 0.6f);
        host.module.pauseSounds(host.callback, host.callback);
        // Both calls are queued before one run, and the status already shows the pause, so the
        // intents are handled in the order they were started.
        host.module.getPlayerStatus(host.callback, host.callback);
        host.run();

        // PlayerStatus carries the PlayState code, here PAUSED, which is 2.
        assertEquals("updateAppStatus {PlayerSounds=1, PlayerStatus=" + PlayState.PAUSED + ", PlayerTimer=0}",
                host.events.get(host.events.size() - 1));
    }

    @Test
    public void closeUiShowsTheOpenUiLayoutOrStopsAnIdleService() {
        host.module.closeUi(host.callback, host.callback);
        host.run();
        // With no sound loaded, closeUi answers an empty string at index 1, after the init answer,
        // and the idle service stops.
        assertEquals("", host.answers.get(1));
        assertTrue(host.stopped());

        add("rain", 0.6f);
        host.module.closeUi(host.callback, host.callback);
        host.run();
        // With a sound loaded, the service keeps running.
        assertFalse(host.stopped());
        // The closed-UI layout keeps pause and close and blanks the three buttons between them.
        assertEquals(List.of("pause", "blank", "blank", "blank", "close"), host.actions());
    }

    @Test
    public void setNotificationTextShowsIt() {
        add("rain", 0.6f);
        host.module.setNotificationText("Rain until seven", host.callback, host.callback);
        host.run();

        assertEquals("Rain until seven", host.notification().extras.getCharSequence(Notification.EXTRA_TEXT));
        // The notification is expected to carry the category "status".
        assertEquals("status", host.notification().category);
    }

    @Test
    public void setNotificationBgColorColoursIt() {
        add("rain", 0.6f);
        host.module.setNotificationBgColor("#336699", host.callback, host.callback);
        host.run();

        // The colour is compared with Android's own parse of the same hex string.
        assertEquals(Color.parseColor("#336699"), host.notification().color);
    }

    @Test
    public void systemVolumeIsAPercentAndAFraction() {
        host.module.getSystemVolume(host.callback, host.callback);
        // The music stream stands at 6 of 15 in ReactHost, so the answer is the percent 40.0.
        assertEquals(40.0, host.answers.get(1));

        host.module.setSystemVolume(0.5f, host.callback, host.callback);
        // The answer is the fraction given; half of the 15-step range is 7.5, and the stream is
        // set to 7.
        assertEquals(0.5f, host.answers.get(2));
        assertEquals(7, host.app.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private void press(String icon) throws PendingIntent.CanceledException {
        // Sends the button's PendingIntent as a tap would, then runs the host so the intent
        // reaches the service.
        host.action(icon).actionIntent.send();
        host.run();
    }

    @Test
    public void notificationButtonsReachTheService() throws Exception {
        add("rain", 0.6f);
        press("pause");
        // The pause button pauses the players just as pauseSounds does.
        assertFalse(ReactHost.player("rain").a());
        assertEquals("playerStatus {status=pause}", host.events.get(host.events.size() - 1));
        press("play");
        assertTrue(ReactHost.player("rain").a());
        assertEquals("playerStatus {status=play}", host.events.get(host.events.size() - 1));

        press("timer");
        // The timer button only asks JavaScript for a time with a setTimer event; the countdown
        // starts with the module call below.
        assertEquals("setTimer {}", host.events.get(host.events.size() - 1));
        host.module.setTimer("60", host.callback, host.callback);
        host.run();
        // The canceltimer button is waited for instead of checked at once, because the countdown
        // runs on the timer's thread.
        host.await(() -> host.actions().contains("canceltimer"));
        press("canceltimer");
        assertTrue(host.events.contains("stopTimer {}"));

        press("stop");
        // The stop button is reported to JavaScript as NotifAction, as well as through the stop
        // status.
        assertTrue(host.events.contains("NotifAction {status=stop}"));
        assertTrue(host.events.contains("playerStatus {status=stop}"));
        assertTrue(host.stopped());
    }

    @Test
    public void closeButtonEndsTheSessionAndTheTimer() throws Exception {
        add("rain", 0.6f);
        host.module.setTimer("60", host.callback, host.callback);
        host.run();
        host.await(() -> host.actions().contains("canceltimer"));
        press("close");

        // The service's countdownTimer field, read by reflection, is cleared to null.
        assertNull(ReactHost.field(host.service, "countdownTimer"));
        assertEquals(Set.of(), loadedSounds());
        assertEquals("closeApp {}", host.events.get(host.events.size() - 1));
        assertTrue(host.stopped());
    }

    @Test
    public void restartRestoresTheStoredSoundsIntoTheirSlots() {
        add("rain", 0.6f);
        // Builds a new service instance in a fresh process state and starts it with a null intent.
        host.restart();

        SoundSlot rain = ReactHost.slot("rain");
        // The slot gets its volume back from the stored entry "rain;0.6".
        assertEquals(0.6f, rain.getVolume(), 0f);
        assertEquals(PlayState.PLAYING, (int) rain.getCode());
        assertTrue(ReactHost.player("rain").a());
        // The sound comes back through a fade-in, so like resume it lands within one
        // twentieth-step of 0.6.
        assertEquals(0.6f, ReactHost.player("rain").d(), 0.031f);
        // wind had no stored entry, so its slot stays INITIAL.
        assertEquals(PlayState.INITIAL, (int) ReactHost.slot("wind").getCode());
        assertEquals(List.of("pause", "stop", "timer", "close"), host.actions());

        // A sound added after the restart plays too.
        add("wind", 0.3f);
        assertTrue(ReactHost.player("wind").a());
    }

    @Test
    public void destroyingTheReactInstanceUnregistersTheRelays() {
        host.module.onCatalystInstanceDestroy();
        // After the destroy call, a closeApp broadcast reaches no receiver, so no event is
        // recorded.
        host.app.sendBroadcast(new Intent("net.velritor.broadcast.closeApp"));
        host.run();

        assertEquals(List.of(), host.events);
    }

    @Test
    public void fiveSecondsAfterTheLastSoundStopsTheServiceStops() throws InterruptedException {
        add("rain", 0.6f);
        host.module.setTimer("60", host.callback, host.callback);
        host.module.stopSounds(host.callback, host.callback);
        // The timer is set and the sounds are stopped before one run; with a countdown active the
        // service does not stop at once.
        host.run();
        assertFalse(host.stopped());

        // The service stops on its own later, through the timer thread, and the countdown is
        // stopped with it.
        host.await(() -> host.stopped());
        host.await(() -> host.events.contains("stopTimer {}"));
    }
}
