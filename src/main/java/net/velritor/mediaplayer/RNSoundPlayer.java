/*
 * Exposes a React Native module named RNSoundPlayer that drives PlayerService. Each JS method
 * builds a fresh explicit intent to the service, sets an action string and extras, and hands it
 * over with startService. In the other direction, ten broadcast receivers registered in the
 * constructor turn incoming broadcasts into JS device events, and onCatalystInstanceDestroy
 * unregisters them. The system music volume and a stored "sounds" preference are read or written
 * directly, without the service, and everything goes through the ReactContext kept in _context.
 */
package net.velritor.mediaplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class RNSoundPlayer extends ReactContextBaseJavaModule {
    private SharedPreferences mPreferences;
    private boolean isRunning = false;
    private ReactContext _context = null;

    private String packageName;
    private Resources res;

    /**
     * Every initPlayer call reuses this array, and its 140 slots cap how many sound names one call
     * can pass.
     */
    private String[] sounds = new String[140];

    /**
     * The pause, play and stop broadcasts all emit the same playerStatus event and differ only in
     * the status string, so JS tells them apart by that field.
     */
    private BroadcastReceiver mUpdatePauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WritableMap payload = Arguments.createMap();
            payload.putString("status", "pause");
            _context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("playerStatus", payload);
        }
    };

    private BroadcastReceiver mUpdatePlayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WritableMap payload = Arguments.createMap();
            payload.putString("status", "play");
            _context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("playerStatus", payload);
        }
    };

    private BroadcastReceiver mUpdateStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WritableMap payload = Arguments.createMap();
            payload.putString("status", "stop");
            _context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("playerStatus", payload);
        }
    };

    /**
     * Emits NotifAction rather than playerStatus, still with status stop, so JS can treat a stop
     * from the notification apart from other stops.
     */
    private BroadcastReceiver mNotifActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WritableMap payload = Arguments.createMap();
            payload.putString("status", "stop");
            _context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("NotifAction", payload);
        }
    };

    /**
     * The timer events carry an empty map; only the event name tells them apart.
     */
    private BroadcastReceiver mEndTimerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WritableMap payload = Arguments.createMap();
            _context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("endTimer", payload);
        }
    };

    private BroadcastReceiver mStopTimerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WritableMap payload = Arguments.createMap();
            _context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("stopTimer", payload);
        }
    };

    private BroadcastReceiver mSetTimerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WritableMap payload = Arguments.createMap();
            _context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("setTimer", payload);
        }
    };

    private BroadcastReceiver mTimerRemainingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WritableMap payload = Arguments.createMap();
            // getStringExtra gives null when the broadcast lacks the extra, and that null is put
            // into the map as it is.
            payload.putString("Remaining", intent.getStringExtra("Remaining"));
            _context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("timerUpdate", payload);
        }
    };

    private BroadcastReceiver mAppStatusUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WritableMap payload = Arguments.createMap();
            // Extra names and payload keys differ: PlayedSound becomes PlayerSounds and
            // PlayedTimer becomes PlayerTimer, so renaming either side alone breaks the link.
            payload.putString("PlayerStatus", intent.getStringExtra("PlayerStatus"));
            payload.putString("PlayerSounds", intent.getStringExtra("PlayedSound"));
            payload.putString("PlayerTimer", intent.getStringExtra("PlayedTimer"));
            _context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("updateAppStatus", payload);
        }
    };

    private BroadcastReceiver mCloseAppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WritableMap payload = Arguments.createMap();
            _context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("closeApp", payload);
        }
    };

    @Override
    public void onCatalystInstanceDestroy() {
        // A reloaded instance makes a new module, so this one's relays must not outlive it.
        _context.unregisterReceiver(mUpdatePauseReceiver);
        _context.unregisterReceiver(mUpdatePlayReceiver);
        _context.unregisterReceiver(mUpdateStopReceiver);
        _context.unregisterReceiver(mNotifActionReceiver);
        _context.unregisterReceiver(mSetTimerReceiver);
        _context.unregisterReceiver(mStopTimerReceiver);
        _context.unregisterReceiver(mEndTimerReceiver);
        _context.unregisterReceiver(mCloseAppReceiver);
        _context.unregisterReceiver(mAppStatusUpdateReceiver);
        _context.unregisterReceiver(mTimerRemainingReceiver);
    }

    public void onDestroy() {
    }

    /**
     * Fetched again on every system volume call rather than kept from the constructor.
     */
    AudioManager am;

    RNSoundPlayer(ReactApplicationContext context) {
        super(context);
        // _context must be set before any registration below, since registerAppReceiver and every
        // receiver callback go through it.
        _context = context;
        packageName = _context.getPackageName();
        res = _context.getResources();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(_context);

        // isRunning is cleared only here, when the host is destroyed; initPlayer sets it.
        context.addLifecycleEventListener(new LifecycleEventListener() {
            @Override
            public void onHostResume() {
            }

            @Override
            public void onHostPause() {
            }

            @Override
            public void onHostDestroy() {
                isRunning = false;
            }
        });

        Intent intent = new Intent(context, PlayerService.class);

        // These action strings are the only link to the senders of these broadcasts; a receiver
        // added here needs a matching unregister in onCatalystInstanceDestroy, which releases all
        // ten.
        registerAppReceiver(mUpdatePauseReceiver,
                new IntentFilter("net.velritor.broadcast.updatePlayStatusPause"));
        registerAppReceiver(mUpdatePlayReceiver,
                new IntentFilter("net.velritor.broadcast.updatePlayStatusPlay"));
        registerAppReceiver(mUpdateStopReceiver,
                new IntentFilter("net.velritor.broadcast.updatePlayStatusStop"));
        registerAppReceiver(mNotifActionReceiver,
                new IntentFilter("net.velritor.broadcast.stopvianotif"));
        registerAppReceiver(mSetTimerReceiver,
                new IntentFilter("net.velritor.broadcast.showSetTimer"));
        registerAppReceiver(mStopTimerReceiver,
                new IntentFilter("net.velritor.broadcast.stopTimer"));
        registerAppReceiver(mEndTimerReceiver,
                new IntentFilter("net.velritor.broadcast.endTimer"));
        registerAppReceiver(mCloseAppReceiver,
                new IntentFilter("net.velritor.broadcast.closeApp"));
        registerAppReceiver(mAppStatusUpdateReceiver,
                new IntentFilter("net.velritor.broadcast.appPlayerStatus"));
        registerAppReceiver(mTimerRemainingReceiver,
                new IntentFilter("net.velritor.broadcast.updateTimerRemaining"));

    }

    /**
     * From API 33 the export flag is passed, and RECEIVER_NOT_EXPORTED keeps broadcasts from other
     * apps away from these receivers; older releases take no flag, so they use the two-argument
     * form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            _context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            _context.registerReceiver(receiver, filter);
        }
    }

    @Override
    public String getName() {
        // JS finds this module under this name in NativeModules.
        return "RNSoundPlayer";
    }

    /**
     * A new explicit intent per call keeps the action and extras of one command from leaking into
     * the next.
     */
    private Intent getPlayer() {
        return new Intent(_context, PlayerService.class);
    }

    @ReactMethod
    public void initPlayer(ReadableArray allSounds, Callback errorCallback, Callback successCallback) {

        this.isRunning = true;
        Intent player = this.getPlayer();
        player.setAction("net.velritor.mediaplayer.action.init");

        // Names from an earlier, longer call must not follow this call's names.
        java.util.Arrays.fill(sounds, null);
        // Names fill the slots from 0; more than 140 names throws ArrayIndexOutOfBoundsException
        // before any intent is sent.
        for (int x = 0; x < allSounds.size(); x++) {
            sounds[x] = allSounds.getString(x);
        }
        // The whole array goes out, so the service gets 140 entries with null after the last name
        // given; for three names, slots 3 to 139 are null.
        player.putExtra("sounds", sounds);

        _context.startService(player);
        // startService only queues the intent, so this success callback fires before the service
        // has handled the init action.
        successCallback.invoke("Init ");
        this.isRunning = true;
    }

    @ReactMethod
    public void setVolume(String soundName, Float volume, Callback errorCallback, Callback successCallback) {
        Intent player = this.getPlayer();
        player.putExtra("name", soundName);
        // A Float argument binds to the Serializable overload of putExtra, because that needs no
        // unboxing, so the extra holds a Float object and a null volume is stored as null.
        player.putExtra("volume", volume);
        player.setAction("net.velritor.mediaplayer.action.set_volume");
        _context.startService(player);
    }

    @ReactMethod
    public void getSystemVolume(Callback errorCallback, Callback successCallback) {

        am = (AudioManager) this._context.getSystemService(Context.AUDIO_SERVICE);

        int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Gives a percentage: a current level of 7 with a max of 15 yields about 46.67, computed
        // in double so integer division does not round it down to 46.
        double value = (double) currentVolume * 100 / maxVolume;

        successCallback.invoke(value);
    }

    @ReactMethod
    public void setSystemVolume(Float volume, Callback errorCallback, Callback successCallback) {
        am = (AudioManager) this._context.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Expects a fraction from 0 to 1, not the percentage getSystemVolume returns; 0.5 with a
        // max of 15 gives 7.5, cast down to index 7. A flags value of 0 shows no system volume UI,
        // and a null volume throws on unboxing.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (maxVolume * volume), 0);
        successCallback.invoke(volume);
    }

    @ReactMethod
    public void addSound(String soundName, Float volume, Callback errorCallback, Callback successCallback) {
        Intent player = this.getPlayer();
        player.setAction("net.velritor.mediaplayer.action.add.sound");
        player.putExtra("name", soundName);
        player.putExtra("volume", volume);

        _context.startService(player);
        // Success reports back the requested volume, not a value read from any player.
        successCallback.invoke(volume);
    }

    @ReactMethod
    public void setNotificationText(String text, Callback errorCallback, Callback successCallback) {
        Intent player = this.getPlayer();
        player.setAction("net.velritor.mediaplayer.action.set.text");
        player.putExtra("text", text);

        _context.startService(player);
    }

    @ReactMethod
    public void setNotificationBgColor(String colorString, Callback errorCallback, Callback successCallback) {
        Intent player = this.getPlayer();
        player.setAction("net.velritor.mediaplayer.action.set.bgColor");
        player.putExtra("color", colorString);

        _context.startService(player);
    }

    @ReactMethod
    public void removeSound(String soundName, Callback errorCallback, Callback successCallback) {
        Intent player = this.getPlayer();
        player.setAction("net.velritor.mediaplayer.action.remove.sound");
        player.putExtra("name", soundName);

        _context.startService(player);
        successCallback.invoke(soundName);
    }

    @ReactMethod
    public void setTimer(String delayTime, Callback errorCallback, Callback successCallback) {
        Intent player = this.getPlayer();
        // delayTime arrives as a string and is parsed as a long; text that is not a whole number
        // throws NumberFormatException, and no intent is sent.
        player.putExtra("delay", Long.parseLong(delayTime));
        player.setAction("net.velritor.mediaplayer.action.set_timer");
        _context.startService(player);
    }

    @ReactMethod
    public void stopTimer(Callback errorCallback, Callback successCallback) {
        Intent player = this.getPlayer();
        player.setAction("net.velritor.mediaplayer.action.stop_timer");
        _context.startService(player);
    }

    @ReactMethod
    public void resumeSounds(Callback errorCallback, Callback successCallback) {
        Intent player = this.getPlayer();
        player.setAction("net.velritor.mediaplayer.action.play");
        _context.startService(player);
    }

    @ReactMethod
    public void getPlayerStatus(Callback errorCallback, Callback successCallback) {
        Intent player = this.getPlayer();
        player.setAction("net.velritor.mediaplayer.action.get_status");
        _context.startService(player);
    }

    @ReactMethod
    public void closeUi(Callback errorCallback, Callback successCallback) {
        Intent player = this.getPlayer();

        if (player != null) {
            player.setAction("net.velritor.mediaplayer.action.closeui");
            _context.startService(player);
        }

        // Success is invoked at once, whether or not the service has processed closeui yet.
        successCallback.invoke("");
    }

    @ReactMethod
    public void pauseSounds(Callback errorCallback, Callback successCallback) {
        Intent player = this.getPlayer();
        player.setAction("net.velritor.mediaplayer.action.pause");
        _context.startService(player);
        successCallback.invoke("");
    }

    @ReactMethod
    public void stopSounds(Callback errorCallback, Callback successCallback) {
        Intent player = this.getPlayer();
        player.setAction("net.velritor.mediaplayer.action.stop");
        _context.startService(player);
        // Success is invoked with no arguments here, while pauseSounds passes an empty string.
        successCallback.invoke();
    }


    @ReactMethod
    public void getStatus(Callback errorCallback, Callback successCallback) {
        // Reads the string saved under sounds in the default shared preferences, which this module
        // never writes; an empty string comes back when the key is absent.
        String data = mPreferences.getString("sounds", "");
        successCallback.invoke(data);
    }
}
