/*
 * Stand-in for the androidx notification helpers, under the shrunk names the code uses. It hands
 * on to Android's own Notification.Builder and Notification.MediaStyle.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.media.e;

public class i {
    /**
     * The notification builder.
     */
    public static class e_2 extends Notification.Builder {
        /**
         * In this stub the builder extends Android's Notification.Builder, whose channel-id
         * constructor exists only from Android 8; androidx's builder is a separate class that also
         * takes a channel id on older versions.
         */
        public e_2(Context context, String channelId) {
            super(context, channelId);
        }

        public Notification a() {
            return build();
        }

        public void a(PendingIntent contentIntent) {
            setContentIntent(contentIntent);
        }

        public void b(CharSequence title) {
            setContentTitle(title);
        }

        public void a(CharSequence text) {
            setContentText(text);
        }

        public void a(String category) {
            setCategory(category);
        }

        public void c(CharSequence info) {
            setContentInfo(info);
        }

        public void d(CharSequence subText) {
            setSubText(subText);
        }

        public void e(int smallIcon) {
            setSmallIcon(smallIcon);
        }

        public void a(Bitmap largeIcon) {
            setLargeIcon(largeIcon);
        }

        /**
         * The background colour; with a(true) the notification is coloured with it.
         */
        public void a(int argb) {
            setColor(argb);
        }

        public void d(int argb) {
            setColor(argb);
        }

        public void a(boolean colorized) {
            setColorized(colorized);
        }

        public void b(boolean ongoing) {
            setOngoing(ongoing);
        }

        public void b(int priority) {
            setPriority(priority);
        }

        public void g(boolean showWhen) {
            setShowWhen(showWhen);
        }

        public void a(int icon, CharSequence title, PendingIntent intent) {
            addAction(icon, title, intent);
        }

        public void a(e.a_2 style) {
            setStyle(style);
        }
    }
}
