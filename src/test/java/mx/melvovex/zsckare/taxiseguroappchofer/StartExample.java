/*
 * Opens the login screen under Robolectric, prints its view tree, fills in a driver's email and
 * password and taps login. It then pumps the main looper until the activity finishes or about five
 * seconds pass. print walks the views recursively and writes one line per input, button or
 * non-empty label. The last line either names the next screen by its short class name or reports
 * the proxy port read from the http.proxyPort system property.
 */
package mx.melvovex.zsckare.taxiseguroappchofer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import mx.melvovex.zsckare.taxiseguroappchofer.Views.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start example, not a test: Robolectric, the host, opens the launcher with the proxy
 * pointed at stubs/backend.py, prints the login screen, then logs in as a driver of its data file.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * EditText and Button are checked before TextView because both extend TextView and would
     * otherwise print as plain labels. An empty label and any other view that is not a ViewGroup
     * print nothing. An input prints as its hint and text in brackets, so a hint with empty text
     * gives "[hint: ]".
     */
    private static void print(View view) {
        if (view instanceof EditText) {
            System.out.println("  [" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        } else if (view instanceof Button) {
            System.out.println("  (" + ((Button) view).getText() + ")");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void start() throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        System.out.println("Login screen (" + login.getTitle() + "):");
        // android.R.id.content is the root of the activity's own layout, so the print skips the
        // window decor.
        print(login.findViewById(android.R.id.content));

        ((EditText) login.findViewById(R.id.inputEmail)).setText("juan@example.com");
        ((EditText) login.findViewById(R.id.inputPassword)).setText("taxi123");
        login.findViewById(R.id.btnLogin).performClick();
        // Runs up to 500 rounds of idle plus a 10 ms sleep, so about 5 seconds or more. idle runs
        // queued main-thread work and the sleep gives other threads time to answer. isFinishing is
        // taken as the sign that login succeeded.
        for (int i = 0; i < 500 && !login.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Without a proxy port set, getProperty returns null and the message ends in "null".
        System.out.println(login.isFinishing()
                ? "Logged in as juan@example.com; next screen: "
                        + shadowOf(login).getNextStartedActivity().getComponent().getShortClassName()
                : "No answer from the backend on the proxy port " + System.getProperty("http.proxyPort"));
    }
}
