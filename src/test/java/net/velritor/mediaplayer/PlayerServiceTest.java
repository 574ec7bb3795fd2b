package net.velritor.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    @Test
    public void initStoresTheSoundList() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName launcher = new ComponentName(app, "net.velritor.app.MainActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        Intent init = new Intent(app, PlayerService.class);
        init.setAction("net.velritor.mediaplayer.action.init");
        init.putExtra("sounds", new String[] {"rain", "wind", null, null});
        service.onStartCommand(init, 0, 1);

        assertEquals("rain;wind", PreferenceManager.getDefaultSharedPreferences(app).getString("sounds", ""));
    }
}
