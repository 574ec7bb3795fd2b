/*
 * Builds one module and one service whose effects the tests read back: the service's static fields
 * through reflection, its foreground notification and its self-stop through Robolectric shadows,
 * and the JavaScript events as sorted strings. Calls must come in the order module call, then
 * run(), so that the started intents are delivered. A test that waits on the service's timers uses
 * await, and close must follow to cancel them. The module and the service are separate objects,
 * joined only by the intents the module starts and by the static state that newProcess resets.
 */
package net.velritor.mediaplayer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host's part under Robolectric, and nothing of the module's own. React Native's part:
 * the module from RNSoundPlayerPackage, callbacks and the device events that reach JavaScript.
 * Android's part: every intent that startService recorded is handed to one PlayerService, the main
 * looper is run, and the device reports the app's launch activity, its process in the foreground
 * and the music stream's range.
 */
class ReactHost {
    final Application app = RuntimeEnvironment.getApplication();
    /** Each event as "name {payload}", keys sorted. */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /** What the module handed to its callbacks. */
    final List<Object> answers = new ArrayList<>();
    /**
     * Records only the first argument of each call, or null when there is none; the success and
     * the error callback are this one object.
     */
    final Callback callback = args -> answers.add(args.length == 0 ? null : args[0]);
    final RNSoundPlayer module;
    PlayerService service;
    /**
     * Counts up across run and restart, so each onStartCommand gets a new start id.
     */
    private int startId;

    @SuppressWarnings("unchecked")
    ReactHost() {
        // Resets the static state before the service is built, so a previous test's slots are
        // gone.
        newProcess();
        // Registers an activity with MAIN and LAUNCHER, so the package manager reports a launch
        // activity for the app.
        ComponentName launcher = new ComponentName(app, "net.velritor.app.MainActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        setForeground(true);
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Maximum 15, current 6: getSystemVolume then answers 40.0, since 6 of 15 is 0.4.
        shadowOf(audio).setStreamMaxVolume(15);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);

        // The service is created but not started; run hands it the intents.
        service = Robolectric.buildService(PlayerService.class).create().get();
        ReactApplicationContext context = new ReactApplicationContext(app);
        // Every event becomes "name {k=v, ...}" with keys sorted by the TreeMap, so tests compare
        // plain strings; the cast requires the payload to be a Map.
        context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (name, data) -> events.add(name + " " + new TreeMap<>((Map<String, Object>) data)));
        // The module is built through the package, as the host would build it, so it gets this
        // context.
        module = (RNSoundPlayer) new RNSoundPlayerPackage().createNativeModules(context).get(0);
    }

    void setForeground(boolean foreground) {
        RunningAppProcessInfo process =
                new RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        // Cached importance makes the app count as backgrounded;
        // timerEndInTheBackgroundStopsTheSounds uses this.
        process.importance = foreground
                ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
    }

    /**
     * Hands each started intent to the service, then runs the main looper for a second, so that
     * broadcasts and fades happen. A start after a stop starts the service again.
     */
    void run() {
        // Clears the shadow's stopped-by-self flag, so stopped() reports only a stop that happens
        // after this run.
        ReflectionHelpers.setField(shadowOf(service), "selfStopped", false);
        Intent intent;
        // Delivers every intent started since the last run, in order.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, ++startId);
        }
        // Broadcasts and fade steps posted to the main looper run within this one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The system restarts the service in a new process: a new instance and a null intent. */
    void restart() {
        newProcess();
        service = Robolectric.buildService(PlayerService.class).create().get();
        // startId keeps counting across the restart.
        service.onStartCommand(null, 0, ++startId);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Waits up to ten seconds for what the service's timers do, running the main looper, and fails
     * if it does not come.
     */
    void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // The real sleep lets the timer threads run; the looper idle then runs whatever they
            // posted to it.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Checked once more, so a timeout fails as an assertion.
        assertTrue(condition.getAsBoolean());
    }

    /** Cancels the service's timers, so none of them outlives the host. */
    void close() throws IllegalAccessException {
        for (Field field : PlayerService.class.getDeclaredFields()) {
            // Finds the timers by type, whatever their names; field.get with the service reads
            // static and instance fields alike.
            if (field.getType() == Timer.class) {
                field.setAccessible(true);
                Timer timer = (Timer) field.get(service);
                if (timer != null) {
                    timer.cancel();
                }
            }
        }
    }

    boolean stopped() {
        // True once the service has stopped itself since the last run cleared the flag.
        return shadowOf(service).isStoppedBySelf();
    }

    Notification notification() {
        // Null until the service has posted a foreground notification.
        return shadowOf(service).getLastForegroundNotification();
    }

    /** The foreground notification's action icons by name, e.g. [pause, stop, timer, close]. */
    List<String> actions() {
        List<String> names = new ArrayList<>();
        for (Notification.Action action : notification().actions) {
            // Takes each icon's resource entry name and drops the prefix, e.g.
            // ic_notification_pause gives pause.
            names.add(app.getResources().getResourceEntryName(action.getIcon().getResId())
                    .replace("ic_notification_", ""));
        }
        return names;
    }

    Notification.Action action(String icon) {
        // An icon not on the notification gives index -1 and an ArrayIndexOutOfBoundsException.
        return notification().actions[actions().indexOf(icon)];
    }

    SharedPreferences prefs() {
        // These default preferences hold the "sounds" and "loadedSounds" entries the tests read.
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    @SuppressWarnings("unchecked")
    static SoundSlot slot(String name) {
        // soundMap is static, so slots are found without a service instance; an unknown name gives
        // null.
        return ((Map<String, SoundSlot>) ReflectionHelpers.getStaticField(PlayerService.class, "soundMap")).get(name);
    }

    /** The audio player behind a slot's FadingPlayer. */
    static d.e.b.b.s1 player(String name) {
        // Reads the field named player from the slot's player object by reflection.
        return (d.e.b.b.s1) field(slot(name).getPlayer(), "player");
    }

    static Object field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }

    /** A new process: the service's static state starts over. */
    private static void newProcess() {
        // Each static gets a fresh collection or a fixed value: no timer, UI closed, empty text
        // and colour #060e27.
        setStatic("soundMap", new HashMap<String, SoundSlot>());
        setStatic("playlist", new ArrayList<String>());
        setStatic("timerSet", false);
        setStatic("uiOpen", false);
        setStatic("notificationText", "");
        setStatic("backgroundColor", "#060e27");
    }

    private static void setStatic(String name, Object value) {
        ReflectionHelpers.setStaticField(PlayerService.class, name, value);
    }
}
