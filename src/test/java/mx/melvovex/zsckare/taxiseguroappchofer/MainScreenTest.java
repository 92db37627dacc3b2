/*
 * Robolectric checks of the driver's main screen, DraweServicesActivity, built on the Fixture base
 * class. Each test opens the screen, gives backend replies per request line with answer or refuse,
 * drives views, map markers, menu items and dialogs, and uses await to wait for asynchronous
 * results. Assertions read the requests the screen sent, written as a request line and form body
 * such as "POST /drivers/1/active active=1", plus started activities and services, toasts, dialogs
 * and the static fields of CommonSettings. showServicesAndTapFirst and redeem hold step sequences
 * that several tests share, and each leaves the screen in the state the following assertions
 * depend on.
 */
package mx.melvovex.zsckare.taxiseguroappchofer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.firebase.iid.FirebaseInstanceId;

import mx.melvovex.zsckare.taxiseguroappchofer.Utils.CommonSettings;
import mx.melvovex.zsckare.taxiseguroappchofer.Utils.Position;
import mx.melvovex.zsckare.taxiseguroappchofer.Views.DraweServicesActivity;
import mx.melvovex.zsckare.taxiseguroappchofer.Views.GoingActivity;
import mx.melvovex.zsckare.taxiseguroappchofer.Views.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends Fixture {

    /**
     * Sets the reply to GET /services before the click, since the markers appear only after the
     * fab is clicked. It then waits for both markers because they are drawn asynchronously, and
     * taps the first, which the other tests show to be NEAR.
     */
    private GoogleMap showServicesAndTapFirst(DraweServicesActivity activity) {
        answer("GET /services", "[" + NEAR + "," + FAR + "]");
        activity.findViewById(R.id.fab).performClick();
        GoogleMap map = map(activity, R.id.mapaDrawerServices);
        // getMarkers in the stub map returns a fresh copy, so each poll sees the current count.
        await(() -> map.getMarkers().size() == 2);
        map.clickMarker(map.getMarkers().get(0));
        return map;
    }

    @Test
    public void mainScreenStartsPositionRegistersTheTokenAndMarksTheDriverActive() {
        // The backend lists a token that differs from this device's, so the screen has to post its
        // own.
        answer("GET /drivers/1/tokens", "[{\"value\":\"another device\"}]");
        DraweServicesActivity activity = openMainScreen();
        // One await covers both requests, and exactly one of each must have been sent.
        await(() -> sent("POST /tokens") == 1 && sent("POST /drivers/1/active") == 1);
        // The body carries the device's Firebase token and the driver id 1 that also appears in
        // the paths.
        assertEquals("POST /tokens value=" + FirebaseInstanceId.getInstance().getToken() + "&driver_id=1",
                lastSent("POST /tokens"));
        assertEquals("POST /drivers/1/active active=1", lastSent("POST /drivers/1/active"));
        // Opening the screen also starts the Position service; getNextStartedService consumes that
        // start.
        assertEquals(Position.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void tokenIsNotSentAgainWhenTheBackendHasIt() {
        // Here the backend already lists this device's token.
        answer("GET /drivers/1/tokens", "[{\"value\":\"" + FirebaseInstanceId.getInstance().getToken() + "\"}]");
        openMainScreen();
        await(() -> sent("GET /drivers/1/tokens") == 1);
        // Waiting only for the GET is not enough, as a token post would follow it; settle gives
        // such a post time to appear before the count of zero is checked.
        settle();
        assertEquals(0, sent("POST /tokens"));
    }

    @Test
    public void roundButtonDrawsTheOpenServicesAndATapShowsItsReference() {
        DraweServicesActivity activity = openMainScreen();
        GoogleMap map = showServicesAndTapFirst(activity);
        // With two services, marker 1 is FAR, titled "Indios Verdes", while tapping marker 0 shows
        // NEAR's reference in textViewReferencias.
        assertEquals("Indios Verdes", map.getMarkers().get(1).getTitle());
        assertEquals("Frente al Zocalo", ((TextView) activity.findViewById(R.id.textViewReferencias)).getText().toString());
    }

    @Test
    public void eachFixIsSentAndPositionsServicesAreDrawn() throws Exception {
        DraweServicesActivity activity = openMainScreen();
        // Only NEAR is open now, so after the position posts the map holds one marker with its
        // title.
        answer("GET /services", "[" + NEAR + "]");
        // The first fix exists before Position is created, and the second move waits until
        // Position.flag reads 1.
        moveTo(19.4, -99.1);
        Robolectric.buildService(Position.class).create();
        await(() -> Position.flag == 1);
        moveTo(19.4326, -99.1332);
        // Two posts are expected, one per fix; the last carries the second fix with latitude and
        // longitude joined by a comma, so 19.4326 and -99.1332 give latlon=19.4326,-99.1332,
        // followed by status=1.
        await(() -> sent("POST /drivers/1/position") == 2);
        assertEquals("POST /drivers/1/position latlon=19.4326,-99.1332&status=1", lastSent("POST /drivers/1/position"));
        assertEquals("Frente al Zocalo", map(activity, R.id.mapaDrawerServices).getMarkers().get(0).getTitle());
    }

    @Test
    public void takingAnOpenServiceOpensTheServiceUnderWay() {
        DraweServicesActivity activity = openMainScreen();
        showServicesAndTapFirst(activity);
        // The screen reads the service again before taking it; here GET /services/1 returns NEAR,
        // so the take goes ahead, and POST /services/1/take replies with the taken service.
        answer("GET /services/1", NEAR);
        answer("POST /services/1/take", service(1, 2, "19.4330,-99.1340", "Frente al Zocalo"));
        activity.findViewById(R.id.btnTomar).performClick();
        // The success dialog is a MaterialDialog whose title confirms the take, and the take
        // request's body names only the driver.
        await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && "Has tomado el servicio.".equals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText()));
        assertEquals("POST /services/1/take driver_id=1", lastSent("POST /services/1/take"));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        await(() -> true);
        // The positive button opens GoingActivity, and the null check after it proves no second
        // activity was started.
        assertEquals(GoingActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // The take fills CommonSettings, which GoingActivity and PaymentActivity read later:
        // payment_id and chatId both 1, the client name and the reference.
        assertEquals(1, CommonSettings.payment_id);
        assertEquals(1, CommonSettings.chatId);
        assertEquals("Cliente 1", CommonSettings.client_name);
        assertEquals("Frente al Zocalo", CommonSettings.referencias);
    }

    @Test
    public void aTakenOrCancelledServiceIsNotTaken() {
        DraweServicesActivity activity = openMainScreen();
        showServicesAndTapFirst(activity);
        // With 2 as the second argument of service the toast says the service was already taken,
        // and with 3 that the user cancelled it; neither leads to a take.
        answer("GET /services/1", service(1, 2, "19.4330,-99.1340", "Frente al Zocalo"));
        activity.findViewById(R.id.btnTomar).performClick();
        await(() -> "Este servicio ya fue tomado.".equals(ShadowToast.getTextOfLatestToast()));
        answer("GET /services/1", service(1, 3, "19.4330,-99.1340", "Frente al Zocalo"));
        activity.findViewById(R.id.btnTomar).performClick();
        await(() -> "Este servicio fue cancelado por el usuario.".equals(ShadowToast.getTextOfLatestToast()));
        // When the read itself is refused, the test only waits for the latest dialog to close;
        // across all three taps no take request was sent.
        refuse("GET /services/1");
        activity.findViewById(R.id.btnTomar).performClick();
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, sent("POST /services/1/take"));
    }

    /**
     * Opens the promotion item of the drawer menu, types the code into the input dialog and
     * confirms, then waits for the AppCompat alert holding the result.
     */
    private String redeem(DraweServicesActivity activity, String code) {
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.menu_promotion, 0);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(code);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        android.app.Dialog alert = ShadowDialog.getLatestDialog();
        // Dismissing matters: a second call would otherwise find the previous alert still showing
        // and return its text at once. The message view can still be read after dismissal.
        alert.dismiss();
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aPromotionCodeIsRedeemedOrRefused() {
        DraweServicesActivity activity = openMainScreen();
        answer("POST /promotions/redeem", "{\"description\":\"10% de descuento\"}");
        // The valid reply's description is shown upper-cased after "Promocion valida:" and a line
        // break, so "10% de descuento" becomes "10% DE DESCUENTO".
        assertEquals("Promocion valida:\n10% DE DESCUENTO", redeem(activity, "TAXI10"));
        assertEquals("POST /promotions/redeem code=TAXI10&driver_id=1", lastSent("POST /promotions/redeem"));
        refuse("POST /promotions/redeem");
        // A refused redeem gives a fixed text ending in a space and a line break.
        assertEquals("Promocion invalida \n", redeem(activity, "NADA"));
    }

    @Test
    public void logOutStopsPositionAndOpensTheLogin() {
        DraweServicesActivity activity = openMainScreen();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.logout, 0);
        // The logout runs synchronously, as no await precedes these checks. Status is stored as 0,
        // where the default -1 would mean no value was written, and the Position service is
        // stopped on the application context.
        assertEquals(0, app.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).getInt("Status", -1));
        assertEquals(Position.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The next activity is the login screen.
        assertTrue(next.getComponent().getClassName().equals(LoginActivity.class.getName()));
    }
}
