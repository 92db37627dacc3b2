/*
 * Shows the driver's live position on a map, reports every location fix to the server, and draws
 * pending services near the driver as markers that can be selected and taken. onCreate reads the
 * driver id from the "Preferencias" preferences, starts the Position service and wires the take
 * and finish buttons. The map arrives asynchronously, so setUpMapIfNeeded calls itself again once
 * it is ready and then installs the location listener. Each fix redraws the map, recenters the
 * camera and calls updatePosition. Tapping a marker fills static selection fields, which
 * takeService sends to the server before opening GoingActivity.
 */
package mx.melvovex.zsckare.taxiseguroappchofer.Views;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

import mx.melvovex.zsckare.taxiseguroappchofer.Api.DriverApi;
import mx.melvovex.zsckare.taxiseguroappchofer.Api.ServiceApi;
import mx.melvovex.zsckare.taxiseguroappchofer.Models.DriverModel;
import mx.melvovex.zsckare.taxiseguroappchofer.Models.ServiceModel;
import mx.melvovex.zsckare.taxiseguroappchofer.R;
import mx.melvovex.zsckare.taxiseguroappchofer.Utils.CommonSettings;
import mx.melvovex.zsckare.taxiseguroappchofer.Utils.Position;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ServiciosActivity extends AppCompatActivity  {
    GoogleMap mMap;

    Intent serviceIntent;
    Intent positionIntent;

    CameraUpdate cam;
    /**
     * Latest location fix, written by the location listener; drawServices measures each service's
     * distance from it.
     */
    public static LatLng YOUPOSITION ;
    public static LatLng youpos ;
    String latitudes = "";
    String fullname = "";
    /**
     * LatLng.toString() of the last tapped marker, copied into CommonSettings.positionService when
     * a take request succeeds.
     */
    public static String latlngServicio;

    public static TextView txt;
    TextView txtNameNav;

    Vibrator vibrator;

    /**
     * Id of the tapped marker, parsed from its snippet; 0 means nothing is selected yet.
     */
    public static int ID_SERVICE = 0;

    MaterialDialog dialog;
    MaterialDialog.Builder builder;

    Button btnTake,btnFinish;

    TextView textViewRef;

    NotificationCompat.Builder notificationBuilder;

    public String uri = "http://203.0.113.10/api/v1/";

    private String mMessage;

    int soundId;

    private int mMillis;


    int ID_CLIENT;

    int DRIVER_ID;
    private NotificationManager mNotificationManager;
    private int NOT = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servicios);
        // Must run before DRIVER_ID is copied into CommonSettings below, because that shared value
        // is the id updatePosition and takeService send.
        getPreferences();

        serviceIntent = new Intent(getApplicationContext(), Position.class);
        positionIntent = new Intent(getApplicationContext(),Position.class);


        // The Position service is stopped while a take request is pending and started again if the
        // request fails or the finish button is pressed.
        startService(serviceIntent);
        startService(positionIntent);


        setUpMapIfNeeded();

        btnTake = (Button)findViewById(R.id.btnTomar);
        btnTake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Ignores taps until a marker has been selected, so no request is sent with id 0.
                if(ID_SERVICE != 0){
                    takeService(ID_SERVICE);

                }

            }
        });
        btnFinish = (Button)findViewById(R.id.btnFinish);
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resumes the Position service and swaps the finish button back for the take
                // button.
                startService(serviceIntent);
               showBtn();
            }
        });
        CommonSettings.DRIVER_ID = DRIVER_ID;



        textViewRef = (TextView)findViewById(R.id.textViewReferencias);
    }


    private void getPreferences(){
        SharedPreferences sharedPreferences = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        DRIVER_ID = sharedPreferences.getInt("DRIVER_ID",0);
    }

    /**
     * Works in two passes: with no map it requests one asynchronously, and the ready callback
     * stores it and calls this method again to reach the configuration branch.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null) {



            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapadrawer);
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    mMap = googleMap;
                    setUpMapIfNeeded();
                }
            });

        } else {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                // The listener is installed only when fine location permission is granted; without
                // it no position is shown or sent.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    mMap.setMyLocationEnabled(true);
                    mMap.getUiSettings().setMyLocationButtonEnabled(false);
                    mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                        @Override
                        public void onMyLocationChange(Location loc) {
                            double latitud,longitud;

                            latitud = loc.getLatitude();
                            longitud = loc.getLongitude();


                            // Removes every marker on each fix, so the markers drawn below reflect
                            // only the current list and the current distance.
                            mMap.clear();
                            YOUPOSITION = new LatLng(latitud,longitud);
                            CommonSettings.myPosition = YOUPOSITION;

                            // Services are redrawn only when the Position service has set its flag
                            // to 1.
                            if (Position.flag == 1){
                                Log.d("Size","-------------->" +Position.servicios.size());
                                drawServices(Position.servicios);
                            }
                            Log.d("My", "onMyLocationChange: ----" + YOUPOSITION.toString());




                            // For example, latitude 19.4326 and longitude -99.1332 become
                            // "19.4326,-99.1332", the form updatePosition sends.
                            latitudes = latitud + ","+longitud;

                            // Zoom 15 is reapplied on every fix, so the camera keeps following the
                            // driver.
                            cam = CameraUpdateFactory.newLatLngZoom(YOUPOSITION,15);
                            mMap.moveCamera(cam);

                            updatePosition(latitudes);
                        }
                    });
                }

        }
    }

    /**
     * Iterates over indices 0 to total-1, breaking when i reaches total; each service's "lat,lng"
     * string becomes a marker if it lies within range. The marker click listener is set even when
     * the list is empty.
     */
    private void drawServices(List<ServiceModel> servicios){
        if(!servicios.isEmpty()){
            int total = servicios.size();
            for(int i = 0; i <= total;i++){
                Log.d("drawServices", "For i= " + i);
                if(i == total){
                    Log.d("break","--------------------->");
                    break;
                }else {
                    // Clears the shown reference whenever services are redrawn, so an earlier
                    // selection's text does not linger.
                    textViewRef.setText("");

                    ServiceModel servicio = servicios.get(i);
                    String latlong = servicio.getLatlon();
                    Log.d("drawServices","latlong: " + latlong);
                    // Expects "lat,lng"; "19.43,-99.13" gives 19.43 and -99.13, while a value
                    // without a comma makes tmp[1] throw.
                    String[] tmp = latlong.split(",");
                    float lat = Float.parseFloat(tmp[0]);
                    float lng = Float.parseFloat(tmp[1]);
                    LatLng latlngService = new LatLng(lat,lng);

                    // only show services within CommonSettings.limite metres of the driver
                    float rango = checkDistance(YOUPOSITION,latlngService);
                    if(rango<=CommonSettings.limite){
                        // Title carries the reference text and the snippet carries the service id
                        // as a string, which the click listener parses back.
                        mMap.addMarker(new MarkerOptions().position(latlngService).title(""+servicio.getReferencia()).snippet("" +servicio.getId()));
                    }
                }
            }
        }

        // Replaced on every redraw; returning false keeps the map's default behaviour of centering
        // on the marker and showing its info window.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                CommonSettings.servicePosition = marker.getPosition();
                // Integer.parseInt of the snippet written above from servicio.getId().
                ID_SERVICE = Integer.parseInt(marker.getSnippet());
                textViewRef.setText(marker.getTitle());
                ServiciosActivity.latlngServicio = marker.getPosition().toString();
                return false;
            }
        });
    }

    /**
     * Static so it can be called without an activity instance. A new RestAdapter is built for each
     * call, and the request sends the shared driver id, the "lat,lng" string and the value 1. The
     * reply and any error are only logged, so a failed update is not retried until the next fix.
     */
    public static void updatePosition(String latlng){
        Log.d("updatePos", "updatePosition: ----------------------------->");
        String uri = "http://203.0.113.10/api/v1/";
        RestAdapter adapter = new RestAdapter.Builder().setEndpoint(uri).setLogLevel(RestAdapter.LogLevel.FULL).build();
        DriverApi api = adapter.create(DriverApi.class);

        api.updatePos(CommonSettings.DRIVER_ID,latlng,1, new Callback<DriverModel>() {
            @Override
            public void success(DriverModel driverModel, Response response) {
                Log.d("DRIVER","Position----------------->" + driverModel.toString());
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d("Position",error.getMessage());
            }
        });
    }



    /**
     * Sends a ServiceModel built from the service id, the value 2 and the driver id. On success it
     * stores the selected position and id in CommonSettings (positionService, payment_id) for the
     * next screen and opens GoingActivity. On failure it restarts the Position service and shows
     * the error text.
     */
    public void takeService(int id_Service){
        stopService(serviceIntent);
        Log.d("TakeService","------------------------------->");
        RestAdapter adapter = new RestAdapter.Builder().setEndpoint(uri).setLogLevel(RestAdapter.LogLevel.FULL).build();
        ServiceApi api = adapter.create(ServiceApi.class);

        ServiceModel servicio = new ServiceModel(id_Service,2,CommonSettings.DRIVER_ID);
        api.takeService(id_Service,servicio, new Callback<ServiceModel>() {
            @Override
            public void success(ServiceModel serviceModel, Response response) {
                Log.d("EDITADO","--------------------------------8>");
                CommonSettings.positionService = latlngServicio;
                CommonSettings.payment_id = id_Service;
                Intent intent = new Intent(getApplicationContext(),GoingActivity.class);
                startActivity(intent);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d("EDITADO","failure: " + error.getMessage());
                startService(serviceIntent);
                Toast.makeText(ServiciosActivity.this, "" + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void hideBtn(){
        btnTake.setVisibility(View.GONE);
        btnFinish.setVisibility(View.VISIBLE);
    }

    private void showBtn(){
        btnFinish.setVisibility(View.GONE);
        btnTake.setVisibility(View.VISIBLE);
    }

    /**
     * Back sends the whole task to the background instead of finishing this activity, so it stays
     * alive.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ret = true;
            moveTaskToBack(true);
        } else {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    /**
     * Wraps both points in Location objects and returns Location.distanceTo in metres; for
     * example, points 0.01 degrees of latitude apart give roughly 1,100.
     */
    public float checkDistance(LatLng my_latlong, LatLng frnd_latlong){
        Location l1 = new Location("One");
        l1.setLatitude(my_latlong.latitude);
        l1.setLongitude(my_latlong.longitude);

        Location l2 = new Location("Two");
        l2.setLatitude(frnd_latlong.latitude);
        l2.setLongitude(frnd_latlong.longitude);

        float distance = l1.distanceTo(l2);
        Log.d("ServiceActivity", "checkDistance: ------>" + distance);

        return distance;
    }

}
