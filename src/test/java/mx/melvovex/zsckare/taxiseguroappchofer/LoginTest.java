/*
 * Checks LoginActivity against the fake backend. A good login must store the driver and open the
 * main screen, and a stored session must skip the form. A refused or empty login must show its
 * toast and store nothing.
 */
package mx.melvovex.zsckare.taxiseguroappchofer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import mx.melvovex.zsckare.taxiseguroappchofer.Views.DraweServicesActivity;
import mx.melvovex.zsckare.taxiseguroappchofer.Views.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends Fixture {

    /**
     * Builds a fresh login screen, fills both fields and presses the button; any request it sends
     * is answered later on the main looper.
     */
    private LoginActivity typeAndLogin(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.inputEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.inputPassword)).setText(password);
        activity.findViewById(R.id.btnLogin).performClick();
        return activity;
    }

    @Test
    public void loginKeepsTheDriverAndOpensTheMainScreen() {
        answer("POST /login", "{\"id\":2}");
        LoginActivity activity = typeAndLogin("ana@example.com", "taxi456");
        // The activity finishes only after the success callback has stored the session and started
        // the main screen.
        await(activity::isFinishing);
        assertEquals("POST /login email=ana@example.com&password=taxi456", lastSent("POST /login"));
        SharedPreferences pref = app.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        assertEquals(2, pref.getInt("DRIVER_ID", 0));
        assertEquals(1, pref.getInt("Status", 0));
        assertEquals(DraweServicesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aKeptSessionGoesStraightOn() {
        login(1, 1);
        // create alone is enough, since the redirect happens inside onCreate.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).create().get();
        assertEquals(DraweServicesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedOrEmptyLoginSaysSoAndStays() {
        refuse("POST /login");
        LoginActivity activity = typeAndLogin("ana@example.com", "wrong");
        await(() -> "Correo o contraseña incorrectos".equals(ShadowToast.getTextOfLatestToast()));
        // The empty email is caught before any request, so the one POST counted below is the
        // refused attempt.
        typeAndLogin("", "taxi456");
        assertEquals("Ingrese correo y contraseña", ShadowToast.getTextOfLatestToast());
        assertEquals(1, sent("POST /login"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // A failure writes nothing, so Status keeps its default of 0.
        assertEquals(0, app.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).getInt("Status", 0));
    }
}
