/*
 * Checks the two background location services against the fake backend. The tests cover that a
 * nearby service notifies once and the position is posted, and that a tone picked in Settings
 * reaches the next notification. They also check that destroyed services stop polling and the
 * latest wake lock is released. Each test opens the main screen at the Zocalo first, then drives
 * time with later and waits on the main looper with await.
 */
package mx.melvovex.zsckare.taxiseguroappchofer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.TextView;

import mx.melvovex.zsckare.taxiseguroappchofer.Utils.NewLocationService;
import mx.melvovex.zsckare.taxiseguroappchofer.Utils.Position;
import mx.melvovex.zsckare.taxiseguroappchofer.Views.AboutActivity;
import mx.melvovex.zsckare.taxiseguroappchofer.Views.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest extends Fixture {

    /** The driver at the Zocalo with the main screen up, as it is when the background services run. */
    private void driverOnMainScreen() {
        // The fix is set before the screen opens, so the location manager already has it when the
        // screen and services start.
        grantLocation();
        moveTo(19.4326, -99.1332);
        openMainScreen();
    }

    @Test
    public void positionNotifiesANearbyServiceOnceAndSendsThePosition() {
        driverOnMainScreen();
        // NEAR sits about 95 m from the driver and FAR about 11 km north, so only NEAR is expected
        // to notify.
        answer("GET /services", "[" + NEAR + "," + FAR + "]");
        Robolectric.buildService(Position.class).create();
        await(() -> notifications().size() == 1);
        assertEquals("Frente al Zocalo", notifications().get(0).extras.getString("android.bigText"));
        moveTo(19.433, -99.134);
        await(() -> sent("POST /drivers/1/position") == 1);
        // Advancing the looper clock 8 seconds brings the next poll. The notice count staying at 1
        // shows that an already noticed service is not notified again, while servicios still holds
        // both answers.
        later(8);
        await(() -> sent("GET /services") == 2 && sent("POST /drivers/1/position") == 2);
        settle();
        assertEquals(1, notifications().size());
        assertEquals(2, Position.servicios.size());
        assertEquals("POST /drivers/1/position latlon=19.433,-99.134&status=1", lastSent("POST /drivers/1/position"));
    }

    @Test
    public void theTonePickedInSettingsSoundsInPositionsNextNotification() {
        driverOnMainScreen();
        answer("GET /services", "[]");
        Robolectric.buildService(Position.class).create();
        await(() -> sent("GET /services") == 1);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btnTone).performClick();
        // The picker intent is captured and answered by hand, as no real picker runs under
        // Robolectric.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));

        // Only now does a nearby service appear, so the notification that follows is the first one
        // made after the tone changed.
        answer("GET /services", "[" + NEAR + "]");
        later(8);
        await(() -> notifications().size() == 1);
        assertEquals(tone, notifications().get(0).sound);
    }

    @Test
    public void newLocationServiceNotifiesANearbyServiceOnceItsFixCame() {
        driverOnMainScreen();
        answer("GET /services", "[" + NEAR + "]");
        Robolectric.buildService(NewLocationService.class).create();
        // The test expects no notice from the first poll, as no fix has reached this service yet;
        // the repeated moveTo below gives it one at the same spot.
        await(() -> sent("GET /services") == 1);
        settle();
        assertEquals(0, notifications().size());
        moveTo(19.4326, -99.1332);
        later(8);
        await(() -> notifications().size() == 1);
        later(8);
        // Two 8-second steps give three polls in all, still with one notification, and the posted
        // position is the fix just given.
        await(() -> sent("GET /services") == 3);
        settle();
        assertEquals(1, notifications().size());
        assertEquals("POST /drivers/1/position latlon=19.4326,-99.1332&status=1", lastSent("POST /drivers/1/position"));
    }

    @Test
    public void stoppedServicesPollNoMoreAndReleaseTheWakeLock() {
        driverOnMainScreen();
        answer("GET /services", "[]");
        ServiceController<Position> position = Robolectric.buildService(Position.class).create();
        ServiceController<NewLocationService> location = Robolectric.buildService(NewLocationService.class).create();
        // One poll from each service makes two; after both are destroyed, 8 more seconds must
        // bring none.
        await(() -> sent("GET /services") == 2);
        position.destroy();
        location.destroy();
        later(8);
        settle();
        assertEquals(2, sent("GET /services"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aboutShowsTheAppAndItsVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Versión 1.0", ((TextView) about.findViewById(R.id.textVersion)).getText().toString());
    }
}
