/*
 * Gives every Robolectric test a local HTTP server posing as the backend, a reset of the static
 * state the app keeps, and helpers for preferences, permissions, location and time. The app
 * reaches the server through the http.proxyHost and http.proxyPort properties. Each request is
 * logged as "METHOD /route body" in requests and answered from answers. Tests fill answers with
 * answer or refuse before acting and inspect requests with sent and lastSent.
 */
package mx.melvovex.zsckare.taxiseguroappchofer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import mx.melvovex.zsckare.taxiseguroappchofer.Utils.CommonSettings;
import mx.melvovex.zsckare.taxiseguroappchofer.Utils.Position;
import mx.melvovex.zsckare.taxiseguroappchofer.Views.DraweServicesActivity;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The backend on the proxy port, the app's kept state reset, and waits for Retrofit's callbacks. */
public abstract class Fixture {
    /**
     * NEAR lies close to the Zocalo fix the tests use, and FAR lies 0.1 degree of latitude north
     * of it, about 11 km.
     */
    static final String NEAR = service(1, 1, "19.4330,-99.1340", "Frente al Zocalo");
    static final String FAR = service(2, 1, "19.5330,-99.1340", "Indios Verdes");
    /**
     * Concurrent collections, since the server thread writes them while the test thread reads
     * them.
     */
    static final Map<String, String[]> answers = new ConcurrentHashMap<>();
    static final List<String> requests = new CopyOnWriteArrayList<>();
    static HttpServer server;
    protected Application app;

    @Before
    public void resetAndServe() throws Exception {
        // Without the proxy set to this host, the app's requests would not reach the local server.
        assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
        // The server is static and started once, then shared by every later test in the same JVM.
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
            server.createContext("/", exchange -> {
                // The route drops repeated slashes and a leading /api/v1, so a POST to
                // /api/v1//login and one to /api/v1/login both become POST /login.
                String route = exchange.getRequestMethod() + " "
                        + exchange.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/api/v1", "");
                String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
                requests.add(route + " " + URLDecoder.decode(body, UTF_8));
                // Routes no test answered get 404 with an empty JSON object, which Retrofit
                // reports as a failure.
                String[] answer = answers.getOrDefault(route, new String[]{"404", "{}"});
                byte[] out = answer[1].getBytes(UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(Integer.parseInt(answer[0]), out.length);
                exchange.getResponseBody().write(out);
                exchange.close();
            });
            server.start();
        }
        answers.clear();
        requests.clear();
        app = RuntimeEnvironment.getApplication();
        // Static fields outlive each test, so these are reset before the next one runs.
        Position.servicios.clear();
        Position.listIdNoticed.clear();
        Position.flag = 0;
        Position.notificationTone = "";
        CommonSettings.myPosition = null;
        CommonSettings.payment_id = 0;
        CommonSettings.chatId = 0;
        CommonSettings.client_name = "";
        CommonSettings.referencias = "";
    }

    static void answer(String route, String json) {
        answers.put(route, new String[]{"200", json});
    }

    static void refuse(String route) {
        answers.put(route, new String[]{"404", "{}"});
    }

    /**
     * Builds a service's JSON, with client and chat following the id; service(3, ...) gives client
     * Cliente 3 and chat 3.
     */
    static String service(int id, int status, String latlon, String referencia) {
        return "{\"id\":" + id + ",\"status\":" + status + ",\"driver_id\":1,\"latlon\":\"" + latlon
                + "\",\"referencia\":\"" + referencia + "\",\"client\":\"Cliente " + id + "\",\"chat\":" + id
                + ",\"date\":\"2017-05-10\"}";
    }

    /** The requests whose "METHOD /path body" starts with prefix. */
    static long sent(String prefix) {
        return requests.stream().filter(r -> r.startsWith(prefix)).count();
    }

    static String lastSent(String prefix) {
        return requests.stream().filter(r -> r.startsWith(prefix)).reduce((a, b) -> b).orElse("");
    }

    /** Runs the main looper until done holds, as Retrofit posts its callbacks there. */
    static void await(BooleanSupplier done) {
        // Gives up after 10 seconds of real time with a timed out failure.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The short sleep lets the server thread and Retrofit's background work move on
                // between looper runs.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while, so that a callback that would send something has run. */
    static void settle() {
        long end = System.currentTimeMillis() + 800;
        // The condition only checks the clock, so this runs the looper for about 800 ms of real
        // time.
        await(() -> System.currentTimeMillis() > end);
    }

    static void later(int seconds) {
        // Moves the looper clock forward and runs what comes due, such as delayed polls. It does
        // not wait for network answers, so an await usually follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    void login(int driverId, int status) {
        // Writes the same keys LoginActivity stores on success, so screens start as if the driver
        // had logged in.
        app.getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit()
                .putInt("DRIVER_ID", driverId).putInt("Status", status).commit();
    }

    DraweServicesActivity openMainScreen() {
        login(1, 1);
        grantLocation();
        return Robolectric.buildActivity(DraweServicesActivity.class).setup().get();
    }

    void grantLocation() {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    void moveTo(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling delivers the simulated fix to listeners before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    static GoogleMap map(FragmentActivity activity, int fragmentId) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(fragmentId))
                .getMapAsync(googleMap -> map[0] = googleMap);
        // Returns null unless getMapAsync called back before returning, as the tests expect it to
        // under Robolectric.
        return map[0];
    }
}
