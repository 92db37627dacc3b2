/*
 * Checks the taken-services history, its details screen, and the earlier main screen that draws
 * nearby services from Position's list and takes one. Services come from the fake backend or are
 * put straight into Position.servicios. Each test then reads the screen's views, map markers,
 * toasts and the requests sent.
 */
package mx.melvovex.zsckare.taxiseguroappchofer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.gson.Gson;

import mx.melvovex.zsckare.taxiseguroappchofer.Models.ServiceModel;
import mx.melvovex.zsckare.taxiseguroappchofer.Utils.CommonSettings;
import mx.melvovex.zsckare.taxiseguroappchofer.Utils.Position;
import mx.melvovex.zsckare.taxiseguroappchofer.Views.DetailsActivity;
import mx.melvovex.zsckare.taxiseguroappchofer.Views.GoingActivity;
import mx.melvovex.zsckare.taxiseguroappchofer.Views.ServiciosActivity;
import mx.melvovex.zsckare.taxiseguroappchofer.Views.TakenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistoryAndEarlierScreenTest extends Fixture {

    @Test
    public void takenServicesListAndOpenTheirDetails() {
        login(1, 1);
        grantLocation();
        String taken = service(3, 2, "19.4360,-99.1400", "Bellas Artes");
        answer("GET /drivers/1/services", "[" + taken + "]");
        answer("GET /services/3", taken);
        ActivityController<TakenActivity> screen = Robolectric.buildActivity(TakenActivity.class).setup();
        TakenActivity activity = screen.get();
        ListView list = (ListView) activity.findViewById(R.id.list_services);
        // Giving the list a size lets it lay out; a different height after resume forces a new
        // layout pass.
        list.layout(0, 0, 480, 800);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Each row is the date and the referencia joined by a newline.
        assertEquals("2017-05-10\nBellas Artes", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        assertEquals(DetailsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Pausing and resuming is expected to refill the list with the same single service.
        screen.pause().resume();
        list.layout(0, 0, 480, 801);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class).setup().get();
        // The details screen is expected to toast the service id, 3, once its data arrives.
        await(() -> "3".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Cliente 3", ((TextView) details.findViewById(R.id.textClientName)).getText().toString());
        assertEquals("Bellas Artes", ((TextView) details.findViewById(R.id.textViewReferencias)).getText().toString());
        assertEquals(19.436, map(details, R.id.mapadetails).getMarkers().get(0).getPosition().latitude, 1e-9);
    }

    @Test
    public void earlierMainScreenDrawsNearbyServicesAndTakesOne() {
        login(2, 1);
        grantLocation();
        Gson gson = new Gson();
        Position.servicios.add(gson.fromJson(NEAR, ServiceModel.class));
        Position.servicios.add(gson.fromJson(FAR, ServiceModel.class));
        Position.flag = 1;
        ServiciosActivity activity = Robolectric.buildActivity(ServiciosActivity.class).setup().get();
        // Opening the screen is expected to start the Position service.
        assertEquals(Position.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        moveTo(19.4326, -99.1332);
        GoogleMap map = map(activity, R.id.mapadrawer);
        // Of the two services, only NEAR, about 95 m away, is expected to get a marker.
        assertEquals(1, map.getMarkers().size());
        map.clickMarker(map.getMarkers().get(0));
        assertEquals("Frente al Zocalo", ((TextView) activity.findViewById(R.id.textViewReferencias)).getText().toString());

        // The first take is refused with 404; the test expects a toast and one more started
        // service.
        refuse("PUT /services/1");
        int started = shadowOf(app).getAllStartedServices().size();
        activity.findViewById(R.id.btnTomar).performClick();
        await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(started + 1, shadowOf(app).getAllStartedServices().size());
        answer("PUT /services/1", service(1, 2, "19.4330,-99.1340", "Frente al Zocalo"));
        activity.findViewById(R.id.btnTomar).performClick();
        await(() -> sent("PUT /services/1") == 1);
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The PUT body holds only the non-null fields: the id, status 2, the logged-in driver 2,
        // and chat left at 0.
        assertEquals("PUT /services/1 {\"id\":1,\"status\":2,\"driver_id\":2,\"chat\":0}", lastSent("PUT /services/1"));
        assertEquals(GoingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // After a take, payment_id is expected to hold the taken service's id, 1.
        assertEquals(1, CommonSettings.payment_id);
    }
}
