/*
 * Shows a map of pending ride requests to the signed-in driver and lets them claim one, while
 * reporting the device's position to a REST backend through Retrofit. onCreate loads the stored
 * driver id from the "Preferencias" preferences into the static driver_id that every request uses,
 * then asks for permissions; the map is set up only after they are granted. The map's my-location
 * listener clears markers, redraws Position.servicios when Position.flag is 1, recenters once per
 * firstLoad reset and posts each fix through updatePosition. The floating button fetches services,
 * and drawServices turns each into a marker whose snippet carries the service id; tapping a marker
 * stores that id in ID_SERVICE and its details in CommonSettings. The take button runs
 * checkStatusService, which calls takeService only for status 1, and a successful take opens
 * GoingActivity; at startup getTokens also registers the Firebase token if the server lacks it and
 * marks the driver active.
 */
package mx.melvovex.zsckare.taxiseguroappchofer.Views;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.NotificationCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.akhgupta.easylocation.EasyLocationAppCompatActivity;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import mx.melvovex.zsckare.taxiseguroappchofer.Api.Api;
import mx.melvovex.zsckare.taxiseguroappchofer.Api.DriverApi;
import mx.melvovex.zsckare.taxiseguroappchofer.Api.ServiceApi;
import mx.melvovex.zsckare.taxiseguroappchofer.Models.DriverModel;
import mx.melvovex.zsckare.taxiseguroappchofer.Models.PromotionModel;
import mx.melvovex.zsckare.taxiseguroappchofer.Models.ServiceModel;
import mx.melvovex.zsckare.taxiseguroappchofer.Models.TokenModel;
import mx.melvovex.zsckare.taxiseguroappchofer.R;
import mx.melvovex.zsckare.taxiseguroappchofer.Utils.CommonSettings;
import mx.melvovex.zsckare.taxiseguroappchofer.Utils.Position;
import mx.melvovex.zsckare.taxiseguroappchofer.Utils.Seguridad;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Receives location callbacks from the easy-location base activity (overridden further down) and
 * handles drawer menu clicks itself.
 */
public class DraweServicesActivity extends EasyLocationAppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    //OBJETOS Y VARIABLES

    public static int ID_SERVICE = 0;
    /**
     * Latest position reported by the map's my-location listener; the same value is copied into
     * CommonSettings.myPosition on every fix.
     */
    public static LatLng YOUPOSITION;
    public static LatLng youpos;
    /**
     * Stays null until getMapAsync delivers the map, and drawServices dereferences it, so markers
     * can only be drawn after that callback has run.
     */
    GoogleMap mMap;
    CameraUpdate cam;
    Intent positionIntent;
    int ID_CLIENT;
    /**
     * Last position as "lat,lon" text, the format that updatePosition sends to the server.
     */
    String latitudes = "";
    //saves the sound id
    int soundId;

    //android built in classes for presenting the notification
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder notificationBuilder;

    //notification id
    private int NOT = 2;
    TextView textViewRef;
    String fullname = "";
    public static TextView txt;
    public static Context context;
    TextView txtNameNav;
    /**
     * Holds the same stored id as driver_id; driver_id is the one every request and the
     * take-button guard read, and 0 means no driver id was stored.
     */
    static int DRIVER_ID;
    static int driver_id = 0;
    /**
     * 0 means the next location fix moves the camera to the driver; it is reset in onCreate,
     * onResume and on each take click, and set to 1 by the listener.
     */
    static int firstLoad = 0;
    static int firstcheck = 0;
    static int contains = 0;
    Vibrator vibrator;
    private String mMessage;

    /**
     * Static and only ever appended to, so server tokens added by getTokens pile up for as long as
     * the process lives; it is only used for a membership test.
     */
    static LinkedList<String> list_tokens = new LinkedList<>();
    /**
     * Written by onLocationReceived in the same "lat,lon" form as latitudes.
     */
    static String latlng = "";
    private int mMillis;
    CardView cardReferences;
    Button btnTake;
    Button btnFinish;

    MaterialDialog.Builder builder;
    /**
     * dialog is the progress spinner shown while a service is being taken and closed by the status
     * and take callbacks; dialog2 holds the promotion input so its own callback can dismiss it.
     */
    MaterialDialog dialog, dialog2;
    String TAG = getClass().getSimpleName();

    LinearLayout linearLayout;
    /**
     * Base endpoint for every REST adapter in this class except the static updatePosition, which
     * repeats the address as a literal.
     */
    public String uri = "http://203.0.113.10/api/v1/";
    /**
     * Text form of the tapped marker's LatLng, handed to CommonSettings.positionService when a
     * take succeeds.
     */
    public static String latlngServicio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawe_services);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Static application context, kept beyond the lifetime of this activity instance.
        context= getApplicationContext();

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Clears the value that onDestroy and cerrarSesion set to 2, and zeroes
        // CommonSettings.cubriendo, which onRestart also zeroes.
        Position.checkNotice=0;
        CommonSettings.cubriendo=0;
        // Must run before anything reads driver_id: the sync on the next lines, the take button
        // guard and getTokens all depend on it.
        getPreferences();


        //Manejar los permisos
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                setUpMapIfNeeded();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> arrayList) {

            }
        };

        // Requests fine location and external storage at once; the denied message tells the user
        // to enable them in system settings.
        new TedPermission(this)
                .setPermissionListener(permissionlistener)
                .setDeniedMessage("Si rechazas estos permisos la aplicacion no funcionara correctamente\n\nPor favor activa los permisos en [Ajustes] > [Permisos]")
                .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .check();


        btnTake = (Button) findViewById(R.id.btnTomar);

        btnTake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taking a service needs both a tapped marker (ID_SERVICE set from its snippet)
                // and a stored driver id; otherwise the click does nothing.
                if (ID_SERVICE != 0 && driver_id != 0) {
                    firstLoad=0;
                    dialog.show();
                    // The service status is checked first, and takeService runs only if the
                    // service is still open, so a service already claimed by someone else is never
                    // sent for taking.
                    checkStatusService(ID_SERVICE);
                }
            }
        });


        // Chained assignment copies driver_id into both DRIVER_ID and CommonSettings.DRIVER_ID.
        DRIVER_ID=CommonSettings.DRIVER_ID = driver_id;
        textViewRef = (TextView) findViewById(R.id.textViewReferencias);
        firstLoad = 0;


        // progress(true, 0) makes an indeterminate spinner; the dialog is built once and reused by
        // every take attempt.
        builder = new MaterialDialog.Builder(this)
                .title("Espere")
                .content("Tomando Servicio")
                .progress(true, 0);

        dialog = builder.build();
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fetches the pending service list and adds a marker for each entry; markers drawn
                // this way are wiped by the next map.clear() in the location listener.
                getServices();
            }
        });


        cardReferences = (CardView) findViewById(R.id.cardReferences);

        // The token is only logged here; getTokens and createToken fetch it again themselves.
        String token= FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "onTokenRefresh: "+token);

        // Besides syncing the push token, getTokens also fires updateActive, so the driver is
        // marked active on every creation.
        getTokens();

    }



    @Override
    protected void onDestroy() {

        Log.d("destroy", "onDestroy: jajajaja");
        // Stops the background position service and sets checkNotice to 2, the same shutdown steps
        // as logout.
        stopService(new Intent(DraweServicesActivity.this,Position.class));
        Position.checkNotice=2;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        CommonSettings.cubriendo=0;
        super.onRestart();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer is closed first, so back only leaves the screen when the drawer is
        // already shut.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.drawe_services, menu);
        return true;
    }


    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_camera) {
            // Starts the Position service on demand; the map callback also starts it once the map
            // is ready.
            startService(new Intent(DraweServicesActivity.this, Position.class));

        }
        if (id == R.id.taken) {
            startActivity(new Intent(DraweServicesActivity.this, TakenActivity.class));
        }
        if (id == R.id.about) {
            Intent intent = new Intent(DraweServicesActivity.this, AboutActivity.class);
            startActivity(intent);

        }
        if (id == R.id.menu_promotion) {
            dialogPromotion();
        }
        if (id == R.id.settings) {
            startActivity(new Intent(DraweServicesActivity.this, SettingsActivity.class));
        }
        if (id == R.id.logout) {
            cerrarSesion();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Reads Status with a default of -1 when absent; only when Seguridad.verifySesion returns 1
     * does it log out, otherwise nothing happens.
     */
    public void cerrarSesion() {

        SharedPreferences pref = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        int estado = pref.getInt("Status", -1);
        int answer = Seguridad.verifySesion(estado);
        if (answer == 1)//Valor de estado=1;
        {
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("Status", 0);
            // commit() writes synchronously, so Status 0 is stored before the login screen starts.
            editor.commit();
            Log.d("destroy", "onDestroy: muajajaja");
            // Stops the position service and marks checkNotice 2, as onDestroy does.
            stopService(new Intent(DraweServicesActivity.this,Position.class));
            Position.checkNotice=2;
            Intent intent = new Intent(DraweServicesActivity.this, LoginActivity.class);
            startActivity(intent);


        }

    }

    /**
     * A missing DRIVER_ID key yields 0, which disables taking services and position updates; a
     * missing tone yields an empty string.
     */
    private void getPreferences() {
        //Nuestras preferencias
        SharedPreferences pref = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        DRIVER_ID = pref.getInt("DRIVER_ID", 0);
        Position.notificationTone = pref.getString("tone", "");

        CommonSettings.DRIVER_ID = DRIVER_ID;

        driver_id = DRIVER_ID;

    }


    /**
     * The mMap null check keeps this from being run twice once the map has been delivered.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapaDrawerServices);
            // Setup continues asynchronously; everything inside this callback runs only after the
            // map is ready.
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap map) {
                    mMap = map;
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    // The position service is started here as well as from the drawer menu.
                    positionIntent = new Intent(getApplicationContext(), Position.class);
                    final UiSettings uiSettings = map.getUiSettings();
                    uiSettings.setMapToolbarEnabled(false);
                    startService(positionIntent);
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    }
                    // Relies on fine location having been granted, since this callback is only
                    // reached from TedPermission's granted branch.
                    map.setMyLocationEnabled(true);
                    map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                        @Override
                        public void onMyLocationChange(Location location) {
                            double lat = location.getLatitude();
                            double lon = location.getLongitude();
                            // Each fix removes every marker, so service markers survive only when
                            // Position.flag is 1 and they are redrawn from Position.servicios
                            // right after.
                            map.clear();
                            YOUPOSITION = new LatLng(lat, lon);
                            CommonSettings.myPosition = YOUPOSITION;
                            if (Position.flag == 1) {
                                drawServices(Position.servicios);
                            }
                            latitudes = lat + "," + lon;
                            // Zoom 11 frames a city-wide area around the driver.
                            cam = CameraUpdateFactory.newLatLngZoom(YOUPOSITION, 11);
                            // Moves the camera only on the first fix after a firstLoad reset, so
                            // the driver's own panning isn't undone by later fixes.
                            if (firstLoad == 0) {
                                firstLoad = 1;
                                map.moveCamera(cam);
                            }

                            // Every fix is posted to the server, so the update rate follows the
                            // map's location updates.
                            updatePosition(latitudes);
                        }
                    });
                }
            });
            // Runs only if mMap was already assigned when this check executes; it repeats the
            // listener setup but zooms to level 1 rather than 11.
            if (mMap != null) {

                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
                    positionIntent = new Intent(getApplicationContext(), Position.class);
                    startService(positionIntent);

                    mMap.setMyLocationEnabled(true);
                    mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                        @Override
                        public void onMyLocationChange(Location location) {

                            double lat = location.getLatitude();
                            double lon = location.getLongitude();

                            mMap.clear();

                            YOUPOSITION = new LatLng(lat, lon);

                            CommonSettings.myPosition = YOUPOSITION;
                            if (Position.flag == 1)
                                drawServices(Position.servicios);
                            latitudes = lat + "," + lon;
                            cam = CameraUpdateFactory.newLatLngZoom(YOUPOSITION, 1);
                            if (firstLoad == 0) {
                                firstLoad = 1;
                                mMap.moveCamera(cam);
                            }
                            updatePosition(latitudes);
                        }
                    });

                }

            }


        }


    }

    @Override
    protected void onResume() {

        // Makes the next location fix recenter the camera after the activity returns to the
        // foreground.
        firstLoad = 0;

        super.onResume();
    }

    @Override
    public void onLocationPermissionGranted() {

    }

    @Override
    public void onLocationPermissionDenied() {

    }

    @Override
    public void onLocationReceived(Location location) {
        if (location != null) {


            // Formats the fix as "lat,lon", the same form as latitudes.
            latlng = location.getLatitude() + "," + location.getLongitude();
            Log.d(TAG, "onLocationReceived: " + latlng);


        }
    }

    @Override
    public void onLocationProviderEnabled() {
    }

    @Override
    public void onLocationProviderDisabled() {
    }

    //Alerta simple
    public AlertDialog createSimpleDialog(String desc) {

        // Returns the dialog without showing it; both buttons have empty listeners, so either one
        // just closes it.
        AlertDialog.Builder simpleAlertDialogBuilder = new AlertDialog.Builder(getApplicationContext());

        // Setting Dialog Title
        simpleAlertDialogBuilder.setTitle("AlianzaGO");

        // Setting Dialog Message
        simpleAlertDialogBuilder.setMessage(desc);
        simpleAlertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });


        simpleAlertDialogBuilder.setNegativeButton("CANCELAR", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog simpleAlertDialog = simpleAlertDialogBuilder.create();
        return simpleAlertDialog;
    }

    /**
     * Adds markers for Position.servicios on top of whatever is already on the map, without
     * clearing it first.
     */
    public void redraw() {
        drawServices(Position.servicios);
    }


    /**
     * An empty list and any network failure are both ignored silently, leaving the map as it was.
     */
    private void getServices() {


        // A new adapter is built on every call, with full request and response logging.
        RestAdapter adapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setEndpoint(uri)
                .build();


        final ServiceApi api = adapter.create(ServiceApi.class);

        api.getServices(new Callback<List<ServiceModel>>() {
            @Override
            public void success(List<ServiceModel> serviceModels, Response response) {
                if (!serviceModels.isEmpty()) {

                    drawServices(serviceModels);

                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });

    }

    /**
     * Requires mMap to be set; each service becomes a marker titled with its referencia, and its
     * id is stored as snippet text so the click listener can read it back.
     */
    private void drawServices(List<ServiceModel> servicios) {

        if (!servicios.isEmpty()) {

            int total = servicios.size();
            // The loop runs to total inclusive, but the i != total check skips the last pass; with
            // 3 services, i = 0, 1, 2 are drawn and i = 3 does nothing.
            for (int i = 0; i <= total; i++) {

                if (i != total) {


                    // getLatlon() must be "lat,lon"; a value such as "19.43,-99.13" splits into
                    // "19.43" and "-99.13", while a string without a comma or with a non-number
                    // throws and stops the loop.
                    String[] tmp = servicios.get(i).getLatlon().split(",");

                    // Parsing to float keeps about seven significant digits before the values
                    // widen to double in LatLng.
                    float lat = Float.parseFloat(tmp[0]);
                    float lng = Float.parseFloat(tmp[1]);
                    LatLng servicePosition = new LatLng(lat, lng);


                    mMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_person)).position(servicePosition).title("" + servicios.get(i).getReferencia()).snippet("" + servicios.get(i).getId()));
                }

            }


        }

        // Set even when the list is empty, and it replaces any listener from an earlier call.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                CommonSettings.servicePosition = marker.getPosition();

                // Any marker on this map must carry a numeric snippet, or parseInt throws
                // NumberFormatException.
                ID_SERVICE = Integer.parseInt(marker.getSnippet());

                textViewRef.setText(marker.getTitle());

                CommonSettings.referencias=marker.getTitle();
                latlngServicio=marker.getPosition().toString();
                // Returning false keeps the map's default behaviour of opening the info window and
                // centering on the marker.
                return false;
            }
        });
    }

    /**
     * Static so it can run with no activity instance; it does nothing while driver_id is 0 and
     * always sends status 1, ignoring the reply.
     */
    public static void updatePosition(String latlng) {

        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint("http://203.0.113.10/api/v1/")
                .build();

        final DriverApi api = adapter.create(DriverApi.class);
        Log.d("DRIVER_ID------------>", "" + driver_id);
        Log.d("update", latlng);
        if (driver_id != 0) {
            int status = 1;
            api.updatePos(driver_id, latlng, status, new Callback<DriverModel>() {
                @Override
                public void success(DriverModel driverModel, Response response) {
                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
        }
    }

    /**
     * Called only from checkStatusService after the service reports status 1; the progress dialog
     * opened by the take button stays up until one of these callbacks closes it.
     */
    public void takeService(int id_Service) {
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(uri)
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .build();
        final Api api = adapter.create(Api.class);


        api.tomarServicio(id_Service, driver_id, new Callback<ServiceModel>() {
            @Override
            public void success(ServiceModel serviceModel, Response response) {
                Toast.makeText(DraweServicesActivity.this, "Servicio Tomado", Toast.LENGTH_SHORT).show();

                // latlngServicio and the service id come from the tapped marker, while the client
                // name and chat id come from the server's reply.
                CommonSettings.positionService = latlngServicio;
                CommonSettings.payment_id = id_Service;
                CommonSettings.client_name = serviceModel.getClient();
                CommonSettings.chatId = serviceModel.getChat();
                dialog.dismiss();
                new MaterialDialog.Builder(DraweServicesActivity.this)
                        .title("Has tomado el servicio.")
                        .content("")
                        .positiveText("Aceptar")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            }
                        }).dismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        goToGoing();
                    }
                })

                        .show();

            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the spinner is closed and the Retrofit error message is shown as a
                // toast.
                Log.d("EDITADO", "failure: " + error.getMessage());
                dialog.dismiss();
                Toast.makeText(DraweServicesActivity.this, "" + error.getMessage(), Toast.LENGTH_SHORT).show();

            }
        });


    }

    /**
     * finish() removes this screen from the back stack, so going back from GoingActivity doesn't
     * return to the service map.
     */
    private void goToGoing() {
        Intent intent = new Intent(getApplicationContext(), GoingActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Status 1 leads on to takeService with the spinner still open; 2 reports the service as
     * taken; any other value, such as 0 or 3, is reported as cancelled by the user.
     */
    public void checkStatusService(int id_Service) {


        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(uri)
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .build();
        final ServiceApi api = adapter.create(ServiceApi.class);


        api.getService(id_Service, new Callback<ServiceModel>() {
            @Override
            public void success(ServiceModel serviceModel, Response response) {
                if (serviceModel.getStatus() == 1) {
                    takeService(serviceModel.getId());
                } else if (serviceModel.getStatus() == 2) {
                    dialog.dismiss();
                    Toast.makeText(DraweServicesActivity.this, "Este servicio ya fue tomado.", Toast.LENGTH_SHORT).show();

                } else {
                    dialog.dismiss();
                    Toast.makeText(DraweServicesActivity.this, "Este servicio fue cancelado por el usuario.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                dialog.dismiss();
                Toast.makeText(DraweServicesActivity.this, "" + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Swaps the take and finish buttons so only one shows; showBtn does the inverse.
     */
    private void hideBtn() {
        btnTake.setVisibility(View.GONE);
        btnFinish.setVisibility(View.VISIBLE);
    }

    private void showBtn() {
        btnFinish.setVisibility(View.GONE);
        btnTake.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key sends the whole task to the background instead of finishing, so this
            // activity and its map stay alive.
            moveTaskToBack(true);

            return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the distance in meters between the two points, computed by Location.distanceTo on
     * the WGS84 ellipsoid; the provider names are only labels.
     */
    public float checkDistance(final LatLng my_latlong, final LatLng frnd_latlong) {


        Location l1 = new Location("One");
        l1.setLatitude(my_latlong.latitude);
        l1.setLongitude(my_latlong.longitude);

        Location l2 = new Location("Two");
        l2.setLatitude(frnd_latlong.latitude);
        l2.setLongitude(frnd_latlong.longitude);

        float distance = l1.distanceTo(l2);


        return distance;
    }

    public void getTokens() {

        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(uri)

                .setLogLevel(RestAdapter.LogLevel.FULL)
                .build();
        final Api api = adapter.create(Api.class);

        // The local token is read before the request so the success callback can compare it with
        // the server's list.
        final String token = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "getTokens: --> " + token);

        api.getTokens(driver_id, new Callback<List<TokenModel>>() {
            @Override
            public void success(List<TokenModel> tokenModels, Response response) {


                // An empty server list means this driver has no token at all, so the current one
                // is registered straight away.
                if (tokenModels.isEmpty()) {

                    createToken(driver_id);

                } else {

                    // Server tokens are added to the static list, which may already hold values
                    // from earlier calls in the same process.
                    for (TokenModel tkn : tokenModels) {
                        list_tokens.add(tkn.getValue());
                    }

                    // Register this device's token only if the server doesn't have it yet
                    if (!list_tokens.contains(token)) {
                        createToken(driver_id);
                    }
                }


            }

            @Override
            public void failure(RetrofitError error) {

            }
        });

        // Runs right away rather than after the token reply, so marking the driver active doesn't
        // depend on the token check succeeding.
        updateActive(driver_id);
    }

    /**
     * The parameter shadows the static driver_id; it sends active flag 1, and the outcome is only
     * logged.
     */
    private void updateActive(int driver_id) {
        Log.d(TAG, "updateActive: ");

        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(uri)

                .setLogLevel(RestAdapter.LogLevel.FULL)
                .build();
        final Api api = adapter.create(Api.class);
        api.activeDriver(driver_id, 1, new Callback<DriverModel>() {
            @Override
            public void success(DriverModel driverModel, Response response) {
                Log.d(TAG, "success: ");
                Log.d(TAG, driverModel.toString());
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d(TAG, "failure: ");
            }
        });

    }

    /**
     * Registers this device's current Firebase token for the driver; the outcome is only logged.
     */
    private void createToken(int driverId) {

        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(uri)

                .setLogLevel(RestAdapter.LogLevel.FULL)
                .build();
        final Api api = adapter.create(Api.class);

        final String token = FirebaseInstanceId.getInstance().getToken();

        api.createToken(token, driver_id, new Callback<TokenModel>() {
            @Override
            public void success(TokenModel tokenModel, Response response) {
                Log.d(TAG, "success: TOKEN");
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d(TAG, "failure: TOKEN");
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Android calls this only for configuration changes the manifest declares as handled by
        // the activity; otherwise the activity is recreated.
        Log.d("tag", "config changed");

        super.onConfigurationChanged(newConfig);
        //Checks the orientation of the screen
        int value = newConfig.orientation;
        // Only logs the new orientation; values other than portrait and landscape fall through
        // with no action.
        switch (value) {
            case Configuration.ORIENTATION_PORTRAIT:
                Log.d(TAG, "Portrait");
                break;
            case Configuration.ORIENTATION_LANDSCAPE:

                Log.d(TAG, "Landscape");


                break;
        }


    }

    public void dialogPromotion() {
        // Cap-characters input makes the keyboard type the code in upper case.
        MaterialDialog.Builder builder2 = new MaterialDialog.Builder(this)
                .title("Promociones")
                .content("Ingresar codigo de promocion")
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)
                .input("Codigo de promocion", null, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // dialog2 is closed before the request starts, so the result dialog that
                        // follows doesn't stack on top of the input.
                        dialog2.dismiss();
                        redeemPromotion(input.toString());
                    }
                });

        dialog2 = builder2.build();
        dialog2.show();





    }

    /**
     * Any failure, whether network trouble or an error status from the server, is shown as
     * "Promocion invalida", since Retrofit sends both to failure().
     */
    public void redeemPromotion(String code) {

        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(uri)

                .setLogLevel(RestAdapter.LogLevel.FULL)
                .build();
        final Api api = adapter.create(Api.class);


        api.redeemPromotion(code, driver_id, new Callback<PromotionModel>() {
            @Override
            public void success(PromotionModel promotionModel, Response response) {
                // The description is shown in upper case inside a single-button alert.
                String desc = promotionModel.getDescription().toUpperCase();

                new AlertDialog.Builder(DraweServicesActivity.this)
                        .setTitle("AlianzaGO")
                        .setMessage("Promocion valida:\n" + desc)
                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })


                        .setIcon(R.drawable.ic_card_giftcard_black_24dp)
                        .show();


            }

            @Override
            public void failure(RetrofitError error) {

                new AlertDialog.Builder(DraweServicesActivity.this)
                        .setTitle("AlianzaGO")
                        .setMessage("Promocion invalida \n")
                        .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setIcon(R.drawable.ic_card_giftcard_black_24dp)
                        .show();

            }
        });


    }


}
