// Stand-in for PugNotification (the library isn't served): the builder chain the app calls;
// build() posts a real notification through NotificationCompat and NotificationManager.
package br.com.goncalves.pugnotification.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.app.NotificationCompat;

public class PugNotification {
    private static int lastId = 0;
    private final Context context;

    private PugNotification(Context context) {
        this.context = context;
    }

    public static PugNotification with(Context context) {
        return new PugNotification(context);
    }

    public Load load() {
        return new Load(context);
    }

    public static class Load {
        private final Context context;
        private final NotificationCompat.Builder builder;

        Load(Context context) {
            this.context = context;
            this.builder = new NotificationCompat.Builder(context);
        }

        public Load title(String title) {
            builder.setContentTitle(title);
            return this;
        }

        public Load message(String message) {
            builder.setContentText(message);
            return this;
        }

        public Load bigTextStyle(String bigText) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));
            return this;
        }

        public Load click(Class<?> activity) {
            Intent intent = new Intent(context, activity);
            builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            return this;
        }

        public Load smallIcon(int smallIcon) {
            builder.setSmallIcon(smallIcon);
            return this;
        }

        public Load largeIcon(int largeIcon) {
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon));
            return this;
        }

        public Load flags(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        public Load sound(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        public Load autoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Simple simple() {
            return new Simple(context, builder);
        }
    }

    public static class Simple {
        private final Context context;
        private final NotificationCompat.Builder builder;

        Simple(Context context, NotificationCompat.Builder builder) {
            this.context = context;
            this.builder = builder;
        }

        public void build() {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(++lastId, builder.build());
        }
    }
}
