/*
 * Holds notification manager, builder, duration and message fields but defines no methods that use
 * them.
 */
package mx.melvovex.zsckare.taxiseguroappchofer.Utils;

import android.app.NotificationManager;
import android.support.v7.app.NotificationCompat;

public class Notificaciones {

    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    private int mMillis;
    private String mMessage;
}
