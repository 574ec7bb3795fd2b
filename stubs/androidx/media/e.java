/*
 * Stand-in for the androidx notification helpers, under the shrunk names the code uses. It hands
 * on to Android's own Notification.Builder and Notification.MediaStyle.
 */
package androidx.media;

import android.app.Notification;

public class e {
    /**
     * The media style.
     */
    public static class a_2 extends Notification.MediaStyle {
        public void a(int[] compactActions) {
            setShowActionsInCompactView(compactActions);
        }
    }
}
