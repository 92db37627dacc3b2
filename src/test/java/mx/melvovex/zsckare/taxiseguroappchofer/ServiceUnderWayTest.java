/*
 * Robolectric checks of GoingActivity, the screen for a service under way, and of PaymentActivity,
 * on the Fixture base class. The tests put the service's details into the static fields of
 * CommonSettings before building an activity, since the screens show them from there. They then
 * check the views, the chat list's adapter, posted notifications, repeated chat polls and the
 * request text sent. pay is the shared step that builds the payment screen, types a total and
 * sends it.
 */
package mx.melvovex.zsckare.taxiseguroappchofer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import mx.melvovex.zsckare.taxiseguroappchofer.Utils.CommonSettings;
import mx.melvovex.zsckare.taxiseguroappchofer.Views.DraweServicesActivity;
import mx.melvovex.zsckare.taxiseguroappchofer.Views.GoingActivity;
import mx.melvovex.zsckare.taxiseguroappchofer.Views.PaymentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServiceUnderWayTest extends Fixture {
    /**
     * Two chat messages for replies; in the first test the user_type 1 message is laid out at
     * START and the user_type 2 one at END.
     */
    static final String CLIENT_SAYS = "{\"id\":1,\"message\":\"Estoy en la esquina\",\"user_type\":1}";
    static final String DRIVER_SAYS = "{\"id\":2,\"message\":\"Voy en camino\",\"user_type\":2}";

    /**
     * Builds the row through the adapter with no recycled view, so a message line can be read
     * without the ListView laying its rows out.
     */
    private static TextView line(ListView list, int position) {
        return (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txt_msg);
    }

    @Test
    public void theServiceUnderWayShowsItsClientAndChatAndEndsInThePayment() {
        // Location is granted here and the second test runs without it; the stub GoogleMap throws
        // a SecurityException if my-location is turned on with no location permission.
        grantLocation();
        CommonSettings.client_name = "Maria Garcia";
        CommonSettings.referencias = "Frente al Zocalo";
        CommonSettings.chatId = 7;
        CommonSettings.servicePosition = new LatLng(19.433, -99.134);
        answer("GET /chats/7/messages", "[" + CLIENT_SAYS + "," + DRIVER_SAYS + "]");
        GoingActivity activity = Robolectric.buildActivity(GoingActivity.class).setup().get();
        assertEquals("Maria Garcia", ((TextView) activity.findViewById(R.id.textClientName)).getText().toString());
        assertEquals("Frente al Zocalo", ((TextView) activity.findViewById(R.id.textViewReferencias)).getText().toString());
        // The stub LatLng defines no equals, so this passes only when the marker holds the very
        // object stored in servicePosition.
        assertEquals(CommonSettings.servicePosition, map(activity, R.id.mapaComming).getMarkers().get(0).getPosition());

        ListView list = (ListView) activity.findViewById(R.id.list_msg);
        // The adapter may still be null while the first fetch runs, so the wait checks it before
        // counting the two rows.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Estoy en la esquina", line(list, 0).getText().toString());
        assertEquals(Gravity.START, ((FrameLayout.LayoutParams) line(list, 0).getLayoutParams()).gravity);
        assertEquals(Gravity.END, ((FrameLayout.LayoutParams) line(list, 1).getLayoutParams()).gravity);
        // Loading the two messages posted one notification.
        assertEquals(1, notifications().size());

        // After later(3) a second GET of the chat is sent and returns the same two messages; the
        // notification count stays at 1, so known messages post nothing new.
        later(3);
        await(() -> sent("GET /chats/7/messages") == 2);
        settle();
        assertEquals(1, notifications().size());

        // The post's reply is the whole chat with a third message, and the list shows three rows
        // once it arrives; the driver's message goes out with user_type=2.
        answer("POST /chats/7/messages", "[" + CLIENT_SAYS + "," + DRIVER_SAYS + ",{\"id\":3,\"message\":\"Ya llegue\",\"user_type\":2}]");
        ((EditText) activity.findViewById(R.id.msg_type)).setText("Ya llegue");
        activity.findViewById(R.id.btn_chat_send).performClick();
        await(() -> list.getAdapter().getCount() == 3);
        assertEquals("POST /chats/7/messages message=Ya llegue&user_type=2", lastSent("POST /chats/7/messages"));

        // Ending the service opens PaymentActivity at once, with no wait.
        activity.findViewById(R.id.btnTerminarServicio).performClick();
        assertEquals(PaymentActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutLocationAFailedMessageStaysTypedAndAClosedChatPollsNoMore() {
        // No location is granted here, and the message post is refused.
        CommonSettings.chatId = 7;
        refuse("POST /chats/7/messages");
        ActivityController<GoingActivity> going = Robolectric.buildActivity(GoingActivity.class).setup();
        EditText input = (EditText) going.get().findViewById(R.id.msg_type);
        input.setText("Ya llegue");
        going.get().findViewById(R.id.btn_chat_send).performClick();
        // After the refused send the typed text is still in the input, ready to resend.
        await(() -> "Ya llegue".equals(input.getText().toString()));
        // Destroying the activity must stop polling: after later(3) and settle, only the first GET
        // of the chat was sent.
        going.destroy();
        later(3);
        settle();
        assertEquals(1, sent("GET /chats/7/messages"));
    }

    private PaymentActivity pay(String total) {
        PaymentActivity activity = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.inputTotal)).setText(total);
        activity.findViewById(R.id.btnSendPayment).performClick();
        return activity;
    }

    @Test
    public void thePaymentIsSentForTheServiceTaken() {
        // login(2, 1) makes 2 the driver id sent, and payment_id 5 becomes service_id=5; the
        // amount goes out as typed, 85.50, with status=1.
        login(2, 1);
        CommonSettings.payment_id = 5;
        answer("POST /payments", "{}");
        PaymentActivity activity = pay("85.50");
        await(() -> "OK".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("POST /payments service_id=5&driver_id=2&amount=85.50&status=1", lastSent("POST /payments"));
        // button4 leads back to the main screen.
        activity.findViewById(R.id.button4).performClick();
        assertEquals(DraweServicesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEmptyOrRefusedPaymentSaysSo() {
        // An empty total is refused at once with a toast, before any request.
        pay("");
        assertEquals("Ingrese total a pagar", ShadowToast.getTextOfLatestToast());
        assertEquals(0, sent("POST /payments"));
        // A refused payment post shows the failure toast.
        refuse("POST /payments");
        pay("40");
        await(() -> "NOT OK :'(".equals(ShadowToast.getTextOfLatestToast()));
    }
}
