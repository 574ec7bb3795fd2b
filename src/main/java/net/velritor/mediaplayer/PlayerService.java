package net.velritor.mediaplayer;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.i;

import d.e.b.b.s1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class PlayerService extends Service {
    // Hash for sound tracks
    private static HashMap<String, SoundSlot> soundMap = new HashMap();

    // Store the currently loaded sounds playlist
    private static ArrayList<String> playlist = new ArrayList();

    // Play status
    private Integer playState;

    /**
     * Unused in this class.
     */
    private static Long remainingTime = Long.valueOf(0);

    /**
     * Last intent handed to onStartCommand. It is null when the system restarts the service, and
     * loadSoundsFromPrefs reads its "sounds" extra.
     */
    private Intent currentIntent;

    // Timers of the sleep timer
    private Timer playbackTimer;
    private Timer countdownTimer;
    private Timer idleTimer;

    private TimerTask countdownTask;
    private TimerTask shutdownTask;

    // Timer memory
    private static boolean timerSet = false;
    /**
     * Cleared on each countdown tick and on "stop_timer". Nothing in this class sets it to true.
     */
    private boolean timerAlerted = false;

    /**
     * Set when onStartCommand receives a null intent, and cleared once the stored sounds are
     * restored or by stopAllSounds. While it is true, "add.sound" restores the stored sounds
     * instead of reading a name from the intent.
     */
    private boolean restoring;

    // UI state flag, set by the "closeui" and "init" actions
    private static boolean uiOpen = false;

    // Notification builder object
    private i.e_2 notificationBuilder;

    // Notification custom text & background color
    private static String notificationTitle = "Sleep sounds";
    /**
     * Static like timerSet, uiOpen and soundMap, so these values outlive one service instance as
     * long as the process lives.
     */
    private static String notificationText = "";
    private static String backgroundColor = "#060e27";
    private static boolean useSubText = false;

    // Timer ticker Label
    private String remainingLabel = "";

    // Preference handling
    private SharedPreferences prefs;
    /**
     * Reassigned by several commands. Each write is followed by commit(), so the stored state is
     * on disk before the next step runs.
     */
    private SharedPreferences.Editor prefsEditor;

    // Logger tag
    private String logTag = "PLAYER_SERVICE";

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy()
    {
        // A sleep timer must not go on counting for a service that is gone.
        if (playbackTimer != null) {
            playbackTimer.cancel();
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Every new instance starts STOPPED, including one recreated by the system after a kill. The
     * restore path in "add.sound" relies on that.
     */
    public PlayerService() {
        this.playState = PlayState.STOPPED;

        playbackTimer = null;
        countdownTimer = null;
        idleTimer = null;

        restoring = false;
    }

    /**
     * Keeps the service in the foreground while any sound is PLAYING or PAUSED. With none active,
     * the service stops only if no sleep timer is running, so a pending countdown keeps it alive.
     */
    private void updateForeground(final int notificationId, final i.e_2 builder) {
        if (this.countActiveSounds() > 0) {
            this.startForeground(notificationId, builder.a());
        } else if (countdownTimer == null) {
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Broadcasts are dropped while the app is not in the foreground, so the UI only hears about
     * changes it can display.
     */
    private void sendStatusBroadcast(String action) {
        if (this.isAppInForeground()) {
            Intent statusUpdater = new Intent(action);
            this.sendBroadcast(statusUpdater);
        }
    }

    /**
     * Fades the slot's player out without changing its code. The sleep timer calls it about 30
     * seconds before the end.
     */
    private void fadeOutSlowly(SoundSlot slot) {
        /*
         * Slowly fade out the sound.
         */
        slot.getPlayer().fadeOutSlowly();
    }

    /**
     * Time format for timers.
     * @param time (Long) Seconds
     * @return string
     */
    private String formatTime(Long time) {
        // Input is whole seconds, cast to int. Hours do not wrap at 24: 3725 gives "01:02:05" and
        // 90000 gives "25:00:00".
        Integer seconds, minutes, hours;

        seconds = ((int) (time.longValue()) % 60);
        int minTemp = ((int) (time.longValue()) / 60);
        minutes = minTemp % 60;
        hours = minTemp / 60;

        String zeroPadSeconds, zeroPadMinutes, zeroPadHours;
        zeroPadSeconds = (seconds < 10) ? "0" : "";
        zeroPadMinutes = (minutes < 10) ? "0" : "";
        zeroPadHours = (hours < 10) ? "0" : "";

        String secondString, minuteString, hourString;
        secondString = zeroPadSeconds + String.valueOf(seconds);
        minuteString = zeroPadMinutes + String.valueOf(minutes);
        hourString = zeroPadHours + String.valueOf(hours);

        return hourString + ":" + minuteString + ":" + secondString;
    }

    /**
     * Configure a sound (player and volume)
     */
    private void loadSound(SoundSlot slot) {
        // The resource is looked up by the slot name in res/raw. The name must match a raw
        // resource file name.

        /*
         * Trying to init a player instance for the sound
         */
        try {
            // Get the Resource ID for the sound object
            int resId = getResources().getIdentifier(slot.getName(), "raw", getPackageName());

            // Create the player object using sound name, then we define the volume.
            FadingPlayer player = FadingPlayer.create(this, resId, slot.getVolume());

            slot.setPlayer(player);
            // A slot already marked PAUSED gets its new player paused at once, so loading never
            // makes a paused sound audible. A NullPointerException below leaves the slot's
            // previous player in place.
            if (slot.getCode() == PlayState.PAUSED) {
                // If we are paused, we can pause the new one that we loaded.
                slot.getPlayer().pause();
            }
        } catch (NullPointerException ex) {}
    }

    /**
     * Armed only when no sound is PLAYING or PAUSED. Any earlier idle timer is cancelled first, so
     * at most one shutdown is pending. "add.sound" cancels it.
     */
    private void scheduleIdleShutdown() {
        if (this.countActiveSounds() == 0) {
            if (idleTimer != null) {
                idleTimer.cancel();
                idleTimer.purge();
            }
            idleTimer = new Timer(true);
            shutdownTask = new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer's daemon thread 5000 ms after scheduling. It also ends a
                    // running sleep timer and tells the UI with "stopTimer" before stopping the
                    // service.
                    idleTimer.cancel();
                    idleTimer.purge();
                    idleTimer = null;
                    if (countdownTimer != null) {
                        countdownTimer.cancel();
                        countdownTimer.purge();

                        Intent statusUpdater = new Intent("net.velritor.broadcast.stopTimer");
                        PlayerService.this.sendBroadcast(statusUpdater);
                    }
                    PlayerService.this.stopForeground(true);
                    PlayerService.this.stopSelf();
                }
            };
            // 5 * 1000 ms, so the service shuts down 5 seconds after the last sound stops unless a
            // sound is added meanwhile.
            idleTimer.schedule(shutdownTask, 5 * 1000);
        }
    }

    /**
     * A slot counts only if it has a player and its code is PLAYING or PAUSED. STOPPED slots and
     * slots without a player are ignored.
     */
    private int countActiveSounds() {
        Set<Map.Entry<String, SoundSlot>> soundMapSet = this.soundMap.entrySet();
        Iterator<Map.Entry<String, SoundSlot>> iterator = soundMapSet.iterator();

        int totalActiveSounds = 0;

        while (iterator.hasNext()) {
            Map.Entry<String, SoundSlot> currentMap = iterator.next();
            SoundSlot currentSound = currentMap.getValue();

            if (currentSound.getPlayer() != null) {
                if ((currentSound.getCode() == PlayState.PLAYING) || (currentSound.getCode() == PlayState.PAUSED)) {
                    totalActiveSounds++;
                }
            }
        }

        return totalActiveSounds;
    }

    /**
     * Only PLAYING slots are faded. PAUSED and STOPPED slots are left as they are.
     */
    private void fadeOutPlayingSounds() {
        Set<Map.Entry<String, SoundSlot>> soundMapSet = this.soundMap.entrySet();

        /*
         * Slowly fade out each sound that is playing.
         */
        for (Map.Entry<String, SoundSlot> entry : soundMapSet) {
            SoundSlot slot = entry.getValue();
            if (slot.getCode() == PlayState.PLAYING) {
                fadeOutSlowly(slot);
            }
        }
    }

    /**
     * The "sounds" preference holds names joined by ";", e.g. "rain;wind". The "loadedSounds" set
     * holds one "name;volume" entry per sound, e.g. "rain;0.5".
     */
    private void loadSoundsFromPrefs() {
        new s1.b_2(this).a();

        // Load preferences.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String packageName = getPackageName();
        Resources res = getResources();
        int resId;

        String[] soundsToLoad;

        // The intent's sound list is used only when nothing is marked loaded. Otherwise the stored
        // list is kept so a running session is not replaced.
        Set<String> loadedSounds = prefs.getStringSet("loadedSounds", new HashSet<String>());

        /*
         * If there is not currently a loaded sound. And we have a new set of sounds (from actual INTENT).
         * We prefer the Intent sounds. If there is no sounds in intent, we retrieve the sounds config
         * from preferences.
         */
        if (loadedSounds.isEmpty() && currentIntent != null) {
            // Entries after the first null in the array are ignored, both when storing and when
            // creating slots.
            soundsToLoad = currentIntent.getStringArrayExtra("sounds");
            if (soundsToLoad == null) {
                // If the intent don't have setup sounds to load. We switch to preference one.
                String soundsFromPrefs = prefs.getString("sounds", "");
                // The -1 limit keeps trailing empty fields, so the array length equals the number
                // of separators plus one.
                soundsToLoad = soundsFromPrefs.split(";", -1);
            }

            // Recreate the preference string to store.
            String concatenatedSounds = "";
            for (int i = 0; i < soundsToLoad.length; i++) {
                if (soundsToLoad[i] == null) { break; }
                // Do not add the ";" on first sound.
                if (concatenatedSounds != "") {
                    concatenatedSounds = concatenatedSounds + ";";
                }
                concatenatedSounds = concatenatedSounds + soundsToLoad[i];
            }

            // The loaded set is reset along with the new list, so volumes from an earlier list do
            // not carry over.
            loadedSounds = new HashSet<String>();
            prefsEditor = prefs.edit();
            prefsEditor.putString("sounds", concatenatedSounds);
            prefsEditor.putStringSet("loadedSounds", loadedSounds);
            prefsEditor.commit();
        } else {
            /*
             * If not new sounds, just use the stored ones.
             */
            String soundsFromPrefs = prefs.getString("sounds", "");
            soundsToLoad = soundsFromPrefs.split(";", -1);
        }

        // Operate all sounds from sounds array
        for (int i = 0; i < soundsToLoad.length; i++) {
            // Slots are created only for names not already in soundMap. soundMap is static, so
            // existing slots keep their code, volume and player across service instances.
            if (soundsToLoad[i] == null) { break; }

            // Create a SoundSlot object if not already stored in our soundMap global object.
            // For each one we create a "slot" to store the sound 'base state', even if there is no player object associated yet.
            if (soundMap.get(soundsToLoad[i]) == null) {
                resId = res.getIdentifier(soundsToLoad[i], "raw", packageName);

                SoundSlot playerSlot = new SoundSlot(soundsToLoad[i]);

                playerSlot.validateCode(PlayState.INITIAL);
                playerSlot.onCodeChanged(resId);

                // A new slot has no player yet. loadSound attaches one when the sound is first
                // added.
                soundMap.put(soundsToLoad[i], playerSlot);
            }
        }

        // Init a Notification
        notificationBuilder = rebuildNotification(false);
        // This path posts with notification id 1. Every other path in the class uses 121.
        updateForeground(1, notificationBuilder);
    }

    /**
     * Precondition: prefs must already be set. onStartCommand assigns it on every call before any
     * command can reach this method.
     */
    private void stopAllSounds() {
        Log.d(this.logTag, "stopAllSound: ON ARRETE TOUS LES SON");

        Set<Map.Entry<String, SoundSlot>> localMap = this.soundMap.entrySet();
        Iterator<Map.Entry<String, SoundSlot>> localMapIterator = localMap.iterator();

        Map.Entry<String, SoundSlot> currentMap;
        SoundSlot currentSound;

        restoring = false;

        // Clearing "loadedSounds" means a later system restart with a null intent restores no
        // sounds.
        prefsEditor = prefs.edit();
        prefsEditor.putStringSet("loadedSounds", new HashSet());
        prefsEditor.commit();

        while (localMapIterator.hasNext()) {
            currentMap = localMapIterator.next();
            currentSound = currentMap.getValue();

            // We kill eventual timers
            if (currentSound.getTimer() != null) {
                // Per-slot timers are cancelled before the fade so none of them can act on a
                // player that is being dropped.
                currentSound.getTimer().cancel();
                currentSound.getTimer().purge();
            }

            // We kill eventual fade timers
            if (currentSound.getFadeTimer() != null) {
                currentSound.getFadeTimer().cancel();
                currentSound.getFadeTimer().purge();
            }

            // A stopped sound has nothing to fade out.
            if (currentSound.getCode() != PlayState.STOPPED) {
                // if we have an existing player, we stop it.
                if (currentSound.getPlayer() != null) {
                    currentSound.getPlayer().fadeOut();
                    currentSound.setPlayer(null);
                }
            } else {
                /*
                 * Delete old player if not set as current
                 */
                if (currentSound.getPlayer() != null) {
                    // A STOPPED slot has nothing audible, so its player is dropped without a fade.
                    currentSound.setPlayer(null);
                }
            }

            // Reset code on sound.
            currentSound.setCode(PlayState.STOPPED);
        }

        // Update main state
        this.playState = PlayState.STOPPED;

        // Every slot is STOPPED by now, so the 5-second idle shutdown is always armed here.
        scheduleIdleShutdown();
    }

    /**
     *  The service initiate it's notification using this.
     * @param addSubText boolean
     * @return the notification builder
     */
    public i.e_2 rebuildNotification(boolean addSubText) {
        // Stored in a static field and read by buildNotification.
        useSubText = addSubText;
        return buildNotification();
    }

    /**
     * Check if app is running in foreground and visible
     * @return Boolean
     */
    public Boolean isAppInForeground() {
        // Only the first process in the list is examined. It must belong to this package and be at
        // foreground importance.
        android.app.ActivityManager am = (android.app.ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<android.app.ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes.get(0).processName.equalsIgnoreCase(getPackageName()) && processes.get(0).importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            return true;
        }
        return false;
    }

    /**
     * Builds the notification with the buttons matching the current play state.
     * @return the notification builder
     */
    public i.e_2 buildNotification() {
        String packageName = getPackageName();
        Resources res = getResources();

        // Retrieve intent of the main activity.
        Intent resultIntent = getPackageManager().getLaunchIntentForPackage(packageName);

        // Clear the main activity stack and reload it by foreground.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Tricks to get a "pendingIntent" and reopen the app on top.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);

        // The channel id must match the one created for Android O and later at the end of this
        // method.
        i.e_2 notificationBuilder = new i.e_2(this, "SleepSoundsChannel");

        notificationBuilder.g(false);

        notificationBuilder.b(true);
        notificationBuilder.b(0);

        notificationBuilder.d(android.graphics.Color.WHITE);
        notificationBuilder.a("status");
        notificationBuilder.a(new androidx.media.e.a_2());
        notificationBuilder.a(true);

        if (this.useSubText) {
            notificationBuilder.d("Sleep Sounds");
        }

        // Here we make a directional link to the main activity.
        notificationBuilder.a(pendingIntent);
        notificationBuilder.b(this.notificationTitle);
        notificationBuilder.a((CharSequence) this.notificationText);
        notificationBuilder.c("");

        /*
         * Display timer infos
         */
        if (remainingLabel != "") {
            notificationBuilder.c(remainingLabel);
        }

        // getIdentifier returns 0 when a name is not found. The lookups depend on these exact
        // mipmap names.
        int imageResource = res.getIdentifier("ic_sleepsounds_large", "mipmap", packageName);
        int smallImageResource = res.getIdentifier("ic_notification_small", "mipmap", packageName);

        notificationBuilder.a(BitmapFactory.decodeResource(res, imageResource));
        notificationBuilder.e(smallImageResource);
        // backgroundColor must be a string Color.parseColor accepts, e.g. "#060e27". Anything else
        // makes this call throw.
        notificationBuilder.a(Color.parseColor(this.backgroundColor));

        int play_resource = 0;
        int pause_resource = 0;
        int stop_resource = 0;
        int timer_resource = 0;
        int canceltimer_resource = 0;
        int blank_resource = 0;
        int close_resource = 0;

        Intent pauseIntent = new Intent(this, PlayerService.class);
        pauseIntent.setAction("net.velritor.mediaplayer.action.pause");
        // All service PendingIntents share request code 0. They stay distinct only because each
        // intent has a different action.
        PendingIntent pausePendingIntent = PendingIntent.getService(this, 0, pauseIntent, 0);

        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction("net.velritor.mediaplayer.action.play");
        PendingIntent playPendingIntent = PendingIntent.getService(this, 0, playIntent, 0);

        // Create an intent responsive to stop action on notification bar.
        playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction("net.velritor.mediaplayer.action.stopnotif");
        PendingIntent stopNotifPendingIntent = PendingIntent.getService(this, 0, playIntent, 0);

        // Intent to close the app.
        playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction("net.velritor.mediaplayer.action.closeapp");
        PendingIntent closePendingIntent = PendingIntent.getService(this, 0, playIntent, 0);

        playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction("net.velritor.mediaplayer.action.show_set_timer");
        PendingIntent timerPendingIntent = PendingIntent.getService(this, 0, playIntent, 0);

        playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction("net.velritor.mediaplayer.action.stop_timer");
        PendingIntent stopTimerPendingIntent = PendingIntent.getService(this, 0, playIntent, 0);

        // Icons that cannot be found stay at 0.
        try {
            // Drawable names are fixed. An icon that is missing resolves to 0 rather than
            // throwing.
            play_resource = res.getIdentifier("ic_notification_play", "drawable", packageName);
            pause_resource = res.getIdentifier("ic_notification_pause", "drawable", packageName);
            stop_resource = res.getIdentifier("ic_notification_stop", "drawable", packageName);
            timer_resource = res.getIdentifier("ic_notification_timer", "drawable", packageName);
            canceltimer_resource = res.getIdentifier("ic_notification_canceltimer", "drawable", packageName);

            blank_resource = res.getIdentifier("ic_notification_blank", "drawable", packageName);
            close_resource = res.getIdentifier("ic_notification_close", "drawable", packageName);
        } catch (Resources.NotFoundException ex) {}

        Set<Map.Entry<String, SoundSlot>> soundMapSet = this.soundMap.entrySet();
        Iterator<Map.Entry<String, SoundSlot>> iterator = soundMapSet.iterator();

        Map.Entry<String, SoundSlot> currentMap;
        SoundSlot currentSound;

        // Same rule as countActiveSounds: the slot needs a player and a PLAYING or PAUSED code.
        Integer totalActivesSound = 0;

        while (iterator.hasNext()) {
            currentMap = iterator.next();
            currentSound = currentMap.getValue();

            if (currentSound.getPlayer() == null) {
                continue;
            }
            if ((currentSound.getCode() == PlayState.PLAYING) || (currentSound.getCode() == PlayState.PAUSED)) {
                totalActivesSound++;
            }
        }

        // Every layout below adds exactly four actions with close last, so the positions in
        // arrayButtons line up across branches.
        if (uiOpen == false) {
            // If some sound are loaded and not stopped.
            if (totalActivesSound.intValue() > 0 && playState != PlayState.STOPPED) {
                // If playing, we have to display the pause button.
                if (playState == PlayState.PLAYING) {
                    // Add pause action
                    notificationBuilder.a(pause_resource, "", pausePendingIntent);

                    /*
                     * Stop action
                     */
                    notificationBuilder.a(stop_resource, "", stopNotifPendingIntent);

                    // Display either a "add" or a "cancel" icon for timer
                    if (this.timerSet == true) {
                        notificationBuilder.a(canceltimer_resource, "", stopTimerPendingIntent);
                    } else {
                        notificationBuilder.a(timer_resource, "", timerPendingIntent);
                    }

                    /*
                     * Close action
                     */
                    notificationBuilder.a(close_resource, "", closePendingIntent);

                    /*
                     * If playing only one button will appear
                     */
                    androidx.media.e.a_2 mediaStyle = new androidx.media.e.a_2();
                    int[] arrayButtons = {3};
                    mediaStyle.a(arrayButtons);
                    notificationBuilder.a(mediaStyle);
                } else if (playState == PlayState.PAUSED) {
                    notificationBuilder.a(play_resource, "", playPendingIntent);
                    notificationBuilder.a(stop_resource, "", stopNotifPendingIntent);

                    // Display either a "add" or a "cancel" icon for timer
                    if (this.timerSet == true) {
                        notificationBuilder.a(canceltimer_resource, "", stopTimerPendingIntent);
                    } else {
                        notificationBuilder.a(timer_resource, "", timerPendingIntent);
                    }

                    notificationBuilder.a(close_resource, "", closePendingIntent);

                    // If paused, we only display "1" button
                    androidx.media.e.a_2 mediaStyle = new androidx.media.e.a_2();
                    int[] arrayButtons = {3};
                    mediaStyle.a(arrayButtons);
                    notificationBuilder.a(mediaStyle);
                }
            } else {
                // Blank actions have no PendingIntent and only fill positions 0 to 2 so close
                // stays fourth.
                notificationBuilder.a(blank_resource, "", null);
                notificationBuilder.a(blank_resource, "", null);
                notificationBuilder.a(blank_resource, "", null);
                notificationBuilder.a(close_resource, "", closePendingIntent);

                // If no sound loaded, we only display "1" button
                androidx.media.e.a_2 mediaStyle = new androidx.media.e.a_2();
                int[] arrayButtons = {3};
                mediaStyle.a(arrayButtons);
                notificationBuilder.a(mediaStyle);
            }
        } else {
            // If no sounds
            if (totalActivesSound.intValue() == 0) {
                // With the UI open and nothing active, building the notification stops the
                // service. The caller still receives the builder.
                this.stopForeground(true);
                this.stopSelf();
            } else {
                // If sounds are actually loaded
                if (playState == PlayState.PLAYING) {
                    // If playing, we have a pause button
                    notificationBuilder.a(pause_resource, "", pausePendingIntent);
                } else {
                    // If paused, we have a play button
                    notificationBuilder.a(play_resource, "", playPendingIntent);
                }

                // We leave space to stop and timer button (useless in active app)
                notificationBuilder.a(blank_resource, "", null);
                notificationBuilder.a(blank_resource, "", null);

                // Display either a "cancel" icon for timer or a blank space
                if (this.timerSet == true) {
                    notificationBuilder.a(canceltimer_resource, "", stopTimerPendingIntent);
                } else {
                    notificationBuilder.a(blank_resource, "", null);
                }

                // Display application close
                notificationBuilder.a(close_resource, "", closePendingIntent);

                /*
                 * UI open is displaying 2 buttons only
                 */
                androidx.media.e.a_2 mediaStyle = new androidx.media.e.a_2();
                int[] arrayButtons = {0,3};
                mediaStyle.a(arrayButtons);
                notificationBuilder.a(mediaStyle);
            }
        }
        // Recreating an existing channel is harmless. The importance is fixed at LOW.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = android.app.NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel("SleepSoundsChannel", "Sleep Sounds", importance);
            mChannel.setDescription("SleepSounds");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }

        return notificationBuilder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Action to be executed
        String action;

        // Kept for loadSoundsFromPrefs. It is null after a START_STICKY restart.
        this.currentIntent = intent;

        Set<String> loadedSounds = new HashSet();

        // Load preferences.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();
        int commandCode = -1;

        // Read the sound command. If null, we load from config.
        if (intent == null) {
            // A null intent means the system restarted the service after a kill. It is handled as
            // "add.sound" in restore mode.
            this.restoring = true;
            action = "net.velritor.mediaplayer.action.add.sound";

            /*
             * Restore playlist
             */
            String lastPlaylist = prefs.getString("playlist", "");
            // Without the -1 limit, trailing empty fields are dropped. The restored names are
            // appended to the static playlist.
            String[] soundsToLoad = lastPlaylist.split(";");
            for (int i = 0; i < soundsToLoad.length; i++) {
                this.playlist.add(soundsToLoad[i]);
            }
        } else {
            action = intent.getAction();
            // Only real intents are recorded as the last action. A restart leaves the stored value
            // as it was.
            prefsEditor.putString("lastAction", action);
            prefsEditor.commit();
        }

        /*
         * Mapping string commands to switch codes
         */
        switch (action) {
            case "net.velritor.mediaplayer.action.closeui":
                commandCode = 0;
                break;
            case "net.velritor.mediaplayer.action.remove.sound":
                commandCode = 1;
                break;
            case "net.velritor.mediaplayer.action.get_status":
                commandCode = 2;
                break;
            case "net.velritor.mediaplayer.action.add.sound":
                commandCode = 3;
                break;
            case "net.velritor.mediaplayer.action.pause":
                commandCode = 4;
                break;
            case "net.velritor.mediaplayer.action.play":
                commandCode = 5;
                break;
            case "net.velritor.mediaplayer.action.stopnotif":
                commandCode = 6;
                break;
            case "net.velritor.mediaplayer.action.stop":
                commandCode = 7;
                break;
            case "net.velritor.mediaplayer.action.closeapp":
                commandCode = 8;
                break;
            case "net.velritor.mediaplayer.action.set_volume":
                commandCode = 9;
                break;
            case "net.velritor.mediaplayer.action.show_set_timer":
                commandCode = 10;
                break;
            case "net.velritor.mediaplayer.action.set_timer":
                commandCode = 11;
                break;
            case "net.velritor.mediaplayer.action.stop_timer":
                commandCode = 12;
                break;
            case "net.velritor.mediaplayer.action.set.text":
                commandCode = 13;
                break;
            case "net.velritor.mediaplayer.action.set.bgColor":
                commandCode = 14;
                break;
            case "net.velritor.mediaplayer.action.init":
                commandCode = 15;
                break;
        }

        // An unknown action leaves commandCode at -1. It falls to default, which returns without
        // rebuilding the notification.
        switch (commandCode) {
            case 0:
                // "closeui" sets uiOpen to true and "init" sets it to false. buildNotification
                // chooses its button layout from this flag.
                uiOpen = true;
                break;

            case 15:
                uiOpen = false;
                // Returns early. loadSoundsFromPrefs has already posted the notification with id
                // 1.
                loadSoundsFromPrefs();
                return START_STICKY;

            case 1:
                // The name must exist in soundMap. Nothing happens unless the slot currently has a
                // player.
                String name = intent.getStringExtra("name");
                SoundSlot updateSound = soundMap.get(name);

                // If we have a player for the sound, we stop it.
                if (updateSound.getPlayer() != null) {
                    // We kill eventual timers
                    if (updateSound.getTimer() != null) {
                        updateSound.getTimer().cancel();
                        updateSound.getTimer().purge();
                    }

                    // We kill eventual fade timers
                    if (updateSound.getFadeTimer() != null) {
                        updateSound.getFadeTimer().cancel();
                        updateSound.getFadeTimer().purge();
                    }

                    // Only the fade timer reference is cleared. The slot's other timer is
                    // cancelled but stays referenced.
                    updateSound.setFadeTimer(null);

                    // If fadeOut throws IllegalStateException, the slot keeps its player reference
                    // but is still marked STOPPED below.
                    try {
                        updateSound.getPlayer().fadeOut();
                        updateSound.setPlayer(null);

                    } catch (IllegalStateException ex) {
                    }

                    // Update the state
                    updateSound.setCode(PlayState.STOPPED);

                    // Its stored entries go too, so a restart does not bring it back.
                    Set<String> keptSounds = new HashSet<String>();
                    for (String sound : prefs.getStringSet("loadedSounds", loadedSounds)) {
                        if (!sound.split(";", -1)[0].equals(name)) {
                            keptSounds.add(sound);
                        }
                    }
                    prefsEditor.putStringSet("loadedSounds", keptSounds);
                    prefsEditor.commit();

                    // Update notification
                    this.notificationBuilder = this.buildNotification();
                    // The foreground check runs before the idle shutdown is armed. With no sound
                    // left and no sleep timer, the service stops here.
                    this.updateForeground(121, notificationBuilder);

                    // Schedule a service stop if no sound is left.
                    this.scheduleIdleShutdown();
                }
                return START_STICKY;
            case 2:
                // Reports "1" whenever a countdown Timer object exists. Values are sent as
                // strings.
                String strTimerState = (countdownTimer != null) ? "1" : "0";

                if (this.isAppInForeground()) {
                    Intent statusUpdater = new Intent("net.velritor.broadcast.appPlayerStatus");

                    // Send current play status.
                    statusUpdater.putExtra("PlayerStatus", String.valueOf(this.playState));
                    statusUpdater.putExtra("PlayedSound", String.valueOf(this.countActiveSounds()));

                    // Check if we have a timer
                    statusUpdater.putExtra("PlayedTimer", strTimerState);

                    this.sendBroadcast(statusUpdater);
                }

                return START_STICKY;
            case 3:
                // Cancelled first so a pending 5-second shutdown cannot stop the service right
                // after a sound is added.
                if (idleTimer != null) {
                    idleTimer.cancel();
                    idleTimer.purge();
                    idleTimer = null;
                }

                loadedSounds = new HashSet();
                loadedSounds = prefs.getStringSet("loadedSounds", loadedSounds);
                String soundLoadString;
                Set<String> newPrefs = new HashSet();

                // Restore path: rebuilds the slots, then replays each "name;volume" entry from
                // preferences.
                if (restoring == true) {
                    loadSoundsFromPrefs();

                    for (String sound : loadedSounds) {
                        soundLoadString = sound;
                        // Each entry splits into [0] = name and [1] = volume, e.g. "rain;0.5"
                        // gives "rain" and 0.5.
                        String soundNameRestored = soundLoadString.split(";", -1)[0];
                        Float soundVolumeRestored = Float.parseFloat(soundLoadString.split(";", -1)[1]);

                        SoundSlot soundRestored = this.soundMap.get(soundNameRestored);

                        if (soundRestored.getCode() != PlayState.PLAYING) {
                            soundRestored.setVolume(soundVolumeRestored);
                        }
                        // A freshly created instance has playState STOPPED, so restored sounds are
                        // marked PLAYING.
                        if ((this.playState == PlayState.PLAYING) || (this.playState == PlayState.STOPPED)) {
                            /*
                             * Our restored sound was playing before the service has restarted
                             */
                            soundRestored.setCode(PlayState.PLAYING);
                            // The service plays again along with it.
                            this.playState = PlayState.PLAYING;
                        } else if (this.playState == PlayState.PAUSED) {
                            soundRestored.setCode(PlayState.PAUSED);
                        }

                        /*
                         * Check to load the player
                         */
                        boolean playerIsPlaying = (soundRestored.getPlayer() != null) ? soundRestored.getPlayer().isPlaying() : false;
                        if (playerIsPlaying == false) {
                            this.loadSound(soundRestored);
                        }
                        soundRestored.getPlayer().fadeIn(soundRestored.getVolume());
                    }
                    // Restored once: the next "add.sound" adds the sound it names.
                    restoring = false;
                    break;
                }
                /*
                 * When we add a sound from a running service.
                 */
                String newSoundName = intent.getStringExtra("name");
                // Volume defaults to 0.5 when the extra is missing.
                Float newSoundVolume = intent.getFloatExtra("volume", 0.5f);

                loadedSounds = prefs.getStringSet("loadedSounds", loadedSounds);
                if (loadedSounds != null) {
                    for (String sound : loadedSounds) {
                        newPrefs.add(sound);
                    }
                }

                // The stored set is copied into a new set rather than modified in place. An
                // identical "name;volume" string is stored once, but the same name with a new
                // volume becomes a second entry.
                newPrefs.add(newSoundName + ";" + newSoundVolume);
                prefsEditor.putStringSet("loadedSounds", newPrefs);
                prefsEditor.commit();

                // A name missing from soundMap gives null. The NullPointerException is caught
                // below, after preferences were already written.
                SoundSlot currentSound = this.soundMap.get(newSoundName);

                // Iterate over map for update code on all of them.
                Set<Map.Entry<String, SoundSlot>> soundMapSet = this.soundMap.entrySet();
                Iterator<Map.Entry<String, SoundSlot>> iterator = soundMapSet.iterator();

                Map.Entry<String, SoundSlot> currentMap;
                SoundSlot currentIterator;

                Integer totalActivesSound = 0;

                while (iterator.hasNext()) {
                    currentMap = iterator.next();
                    currentIterator = currentMap.getValue();

                    if (currentIterator.getPlayer() == null) {
                        continue;
                    }
                    if ((currentIterator.getCode() == PlayState.PLAYING) || (currentIterator.getCode() == PlayState.PAUSED)) {
                        totalActivesSound++;
                    }
                }

                /*
                 * If this is the first sound loaded, we have to start the playing mode.
                 */
                if (totalActivesSound.intValue() == 0) {
                    // Adding the first active sound starts playback, even when the service state
                    // was PAUSED.
                    this.playState = PlayState.PLAYING;
                }

                /*
                 * Check if user press play even if all sounds are stopped.
                 */
                try {
                    // A sound that is already playing keeps its current volume.
                    if (currentSound.getCode() != PlayState.PLAYING) {
                        currentSound.setVolume(newSoundVolume);
                    }
                    if ((playState == PlayState.PLAYING) || (playState == PlayState.STOPPED)) {
                        currentSound.setCode(PlayState.PLAYING);

                        this.sendStatusBroadcast("net.velritor.broadcast.updatePlayStatusPlay");
                    } else if (playState == PlayState.PAUSED) {
                        currentSound.setCode(PlayState.PAUSED);

                        this.sendStatusBroadcast("net.velritor.broadcast.updatePlayStatusPause");
                    }

                    // Load the player of the added sound, or fade it in.
                    for (Map.Entry<String, SoundSlot> entry : soundMapSet) {
                        SoundSlot slot = entry.getValue();
                        if (currentSound.getName() == slot.getName()) {
                            if (slot.getPlayer() == null) {
                                this.loadSound(slot);
                            } else {
                                slot.getPlayer().fadeIn(slot.getVolume());
                            }
                        }
                    }
                } catch (NullPointerException ex) {}

                // Falls through to the common notification rebuild at the end.
                break;
            case 4:
                this.playState = PlayState.PAUSED;

                for (Map.Entry<String, SoundSlot> entry : this.soundMap.entrySet()) {
                    SoundSlot value = entry.getValue();
                    // Only slots that are not STOPPED and have a player are paused. Their code
                    // becomes PAUSED.
                    if (value.getCode() != PlayState.STOPPED) {
                        if (value.getPlayer() != null) {
                            value.setCode(PlayState.PAUSED);
                            value.getPlayer().pause();
                        }
                    }
                }

                this.sendStatusBroadcast("net.velritor.broadcast.updatePlayStatusPause");
                break;
            case 5:
                for (Map.Entry<String, SoundSlot> entry : this.soundMap.entrySet()) {
                    SoundSlot value = entry.getValue();
                    // A slot that is still PLAYING keeps sounding, so it keeps its code.
                    Integer newState = (value.getCode() == PlayState.PLAYING) ? PlayState.PLAYING : PlayState.STOPPED;

                    if (value.getCode() == PlayState.PAUSED) {
                        newState = PlayState.PLAYING;
                        value.getPlayer().fadeIn(value.getVolume());
                    }

                    value.setCode(newState);
                }

                this.playState = PlayState.PLAYING;

                this.sendStatusBroadcast("net.velritor.broadcast.updatePlayStatusPlay");
                break;
            case 6:
                // The notification is rebuilt only when the app is in the foreground. The service
                // is stopped either way.
                this.stopAllSounds();

                this.playState = PlayState.STOPPED;

                if (this.isAppInForeground()) {
                    this.sendStatusBroadcast("net.velritor.broadcast.updatePlayStatusStop");
                    this.sendStatusBroadcast("net.velritor.broadcast.stopvianotif");

                    this.notificationText = "";

                    // Update or send notification.
                    this.notificationBuilder = this.buildNotification();
                    this.updateForeground(121, notificationBuilder);

                }
                /*
                 * Notification closed
                 */
                stopForeground(true);
                stopSelf();

                return START_STICKY;
            case 7:
                // Unlike "stopnotif", the service is not stopped directly. updateForeground stops
                // it only if no sleep timer is running.
                this.stopAllSounds();

                this.playState = PlayState.STOPPED;

                if (this.isAppInForeground()) {
                    this.sendStatusBroadcast("net.velritor.broadcast.updatePlayStatusStop");
                }

                this.notificationText = "";

                // Update or send notification.
                this.notificationBuilder = this.buildNotification();
                this.updateForeground(121, notificationBuilder);
                return START_STICKY;

            case 8:
                // Close the app.
                this.stopAllSounds();

                // Update main state
                this.playState = PlayState.STOPPED;
                // Clearing timerSet means the next notification shows the set-timer button again.
                this.timerSet = false;

                if (playbackTimer != null) {
                    playbackTimer.cancel();
                    playbackTimer.purge();
                    playbackTimer = null;
                }

                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer.purge();
                }

                if (countdownTimer != null) {
                    if (this.isAppInForeground()) {
                        this.sendStatusBroadcast("net.velritor.broadcast.stopTimer");
                    }
                    countdownTimer.cancel();
                    countdownTimer.purge();
                    countdownTimer = null;
                }

                // Clear all loaded sounds from memory.
                prefsEditor = prefs.edit();
                // Clearing "loadedSounds" keeps a later restart from restoring the closed session.
                prefsEditor.putStringSet("loadedSounds", new HashSet());
                prefsEditor.commit();

                if (this.isAppInForeground()) {
                    this.sendStatusBroadcast("net.velritor.broadcast.closeApp");
                }

                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer.purge();
                    countdownTimer = null;
                }

                /*
                 * Notification closed
                 */
                stopForeground(true);
                stopSelf();

                return START_STICKY;
            case 9:
                // Set volume of a sound.
                name = intent.getStringExtra("name");
                // Reuses locals declared in earlier cases. Volume defaults to 0.5.
                newSoundVolume = intent.getFloatExtra("volume", 0.5f);

                SoundSlot volChangerSound = soundMap.get(name);

                // If we have a player for the sound, we adjust its volume
                if (volChangerSound.getPlayer() != null) {
                    // In-memory volume changes only when the slot has a player. The stored entry
                    // below is rewritten either way.
                    volChangerSound.setVolume(newSoundVolume);

                    // At early start, the player can be not initialized.
                    try {
                        volChangerSound.getPlayer().setVolume(newSoundVolume);
                    } catch (IllegalStateException ex) { }
                }

                // Apply change on stored preferences.
                loadedSounds = new HashSet();
                // Every stored entry is re-added. Only the matching name gets the new volume, so
                // "rain;0.5" becomes "rain;0.8" for 0.8.
                newPrefs = new HashSet<String>();
                loadedSounds = prefs.getStringSet("loadedSounds", loadedSounds);

                if (loadedSounds != null) {
                    for (String sound : loadedSounds) {
                        soundLoadString = sound;
                        String soundName = soundLoadString.split(";", -1)[0];
                        Float soundVolume = Float.parseFloat(soundLoadString.split(";", -1)[1]);

                        // Apply the new volume to the matching sound.
                        if (soundName.equals(name)) {
                            soundVolume = newSoundVolume;
                        }

                        newPrefs.add(soundName + ";" + soundVolume);
                    }
                }

                prefsEditor = prefs.edit();
                prefsEditor.putStringSet("loadedSounds", newPrefs);
                prefsEditor.commit();

                return START_STICKY;
            case 10:
                // "Open timer dialog" command
                if (this.isAppInForeground()) {
                    this.sendStatusBroadcast("net.velritor.broadcast.showSetTimer");
                }
                return START_STICKY;
            case 11:
                // "Set timer" command
                final Long delay = intent.getLongExtra("delay", 20 * 60);
                // delay is in seconds, default 20 * 60 = 1200, i.e. 20 minutes.

                // Both timers
                if (playbackTimer != null) {
                    // Any running timer is cancelled first, so a new "set_timer" replaces the old
                    // countdown instead of adding a second one.
                    playbackTimer.cancel();
                    playbackTimer.purge();
                    playbackTimer = null;
                }

                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer.purge();
                    countdownTimer = null;
                }

                // Create timers objects
                playbackTimer = new Timer(true);
                // Daemon timers do not keep the process alive on their own.
                countdownTimer = new Timer(true);

                // Makes the notification show the cancel-timer button until the countdown ends or
                // "stop_timer" arrives.
                timerSet = true;

                /**
                 * Execute countdown task
                 */
                countdownTask = new TimerTask() {
                    // Counts down once per run, starting from delay.
                    Long remaining = delay;

                    @Override
                    public void run() {
                        Intent statusUpdater = null;
                        
                        // Fires on the run that sees 30, i.e. 30 seconds before the end. A delay
                        // under 30 skips this fade.
                        if (remaining == 30) {
                            /*
                             * Here the playing sounds start to fade out.
                             */
                            fadeOutPlayingSounds();
                        }

                        // If timer ended
                        if (remaining == 1) {
                            // With delay 1200, this branch runs on the run at about 1199 s.
                            remainingLabel = "";
                            timerSet = false;
                            PlayerService.this.playState = PlayState.PAUSED;

                            if (isAppInForeground()) {
                                sendStatusBroadcast("net.velritor.broadcast.stopTimer");
                                sendStatusBroadcast("net.velritor.broadcast.endTimer");
                                /*
                                 * Cloture l'interface en fin de timer
                                 */
                                sendStatusBroadcast("net.velritor.broadcast.closeApp");
                            } else {
                                // When the app is visible, sounds are left for the UI, which
                                // receives "closeApp". Otherwise they are stopped here.
                                stopAllSounds();
                            }
                            // Cancelling from inside the task makes this run the last one.
                            countdownTimer.cancel();
                            countdownTimer.purge();
                            countdownTimer = null;

                            /*
                             * Notification closed
                             */
                            stopForeground(true);
                            stopSelf();
                        } else {
                            // Else we continue to decrement the timer
                            remaining = remaining - 1L;
                            // For 1200 the first label is "00:19:59", because the decrement
                            // happens before formatting.
                            remainingLabel = formatTime(remaining);

                            if (timerAlerted) {
                                timerAlerted = false;
                            }

                            if (isAppInForeground()) {
                                statusUpdater = new Intent("net.velritor.broadcast.updateTimerRemaining");
                                statusUpdater.putExtra("Remaining", String.valueOf(remaining));
                                PlayerService.this.sendBroadcast(statusUpdater);
                            }
                        }
                        // Runs on the timer thread every second, so the notification shows the
                        // current label.
                        notificationBuilder = buildNotification();
                        startForeground(121, notificationBuilder.a());
                    }
                };
                // First run at 0 ms, then every 1000 ms.
                countdownTimer.schedule(countdownTask, 0, 1000);

                return START_STICKY;
            case 12:
                // "cancel timer" command
                timerSet = false;
                remainingLabel = "";
                
                // The timers are cancelled and their references cleared. updateForeground and
                // "get_status" test the countdown reference for null.
                if (playbackTimer != null) {
                    playbackTimer.cancel();
                    playbackTimer.purge();
                    playbackTimer = null;
                }
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer.purge();
                    countdownTimer = null;
                }

                // Reinit alerter
                timerAlerted = false;

                // Sent without the foreground check that sendStatusBroadcast applies.
                Intent killTimerAlerts = new Intent("net.velritor.broadcast.stopTimer");
                this.sendBroadcast(killTimerAlerts);

                break;
            case 13:
                this.notificationText = intent.getStringExtra("text");

                // Update or send notification.
                this.notificationBuilder = this.buildNotification();
                this.updateForeground(121, notificationBuilder);
                return START_STICKY;

            case 14:
                // Not validated here. A bad color throws in the buildNotification call that
                // follows.
                this.backgroundColor = intent.getStringExtra("color");

                break;
            default:
                return START_STICKY;
        }

        // Update or send notification.
        this.notificationBuilder = this.buildNotification();

        // Resend the notification.
        this.startForeground(121, notificationBuilder.a());

        // START_STICKY asks the system to recreate the service after a kill. The null intent it
        // then delivers triggers the restore path.
        return START_STICKY;
    }
}
