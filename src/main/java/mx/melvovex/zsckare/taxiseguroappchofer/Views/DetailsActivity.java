/*
 * Shows one service taken from TakenActivity.servicesList at index
 * CommonSettings.position_history_service. It fetches that service from the REST API, fills the
 * client name and reference text, then puts a marker at the service's coordinates on a map centred
 * on the driver's own position. The map is set up only after the fetch succeeds, because the
 * marker needs the parsed service position. While the map is shown, each device location change is
 * forwarded as a "lat,lng" string to DraweServicesActivity.updatePosition. The hardware back key
 * sends the whole task to the background instead of closing the screen.
 */
package mx.melvovex.zsckare.taxiseguroappchofer.Views;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedList;
import java.util.List;

import mx.melvovex.zsckare.taxiseguroappchofer.Api.ServiceApi;
import mx.melvovex.zsckare.taxiseguroappchofer.Models.ChatMessage;
import mx.melvovex.zsckare.taxiseguroappchofer.Models.ServiceModel;
import mx.melvovex.zsckare.taxiseguroappchofer.R;
import mx.melvovex.zsckare.taxiseguroappchofer.Utils.CommonSettings;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DetailsActivity extends AppCompatActivity {

    TextView textView;
    TextView name;
    //GoogleMaps
    GoogleMap mMap;
    CameraUpdate cam;
    boolean isMine = true;
    LinkedList<Integer> messages_ids = new LinkedList<>();
    /**
     * Set only in the fetch callback and read by drawMarkers, so the map must not be drawn before
     * a successful fetch.
     */
    LatLng servicePosition;
    Intent serviceIntent;



    private View btnSend;
    private ListView listView;
    private EditText editText;

    private List<ChatMessage> chatMessages;
    private ArrayAdapter<ChatMessage> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        name = (TextView)findViewById(R.id.textClientName);
        textView = (TextView) findViewById(R.id.textViewReferencias);
        Button btn = (Button)findViewById(R.id.btnClose);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The close button calls onBackPressed directly, whereas the hardware back key is
                // caught in onKeyDown and only moves the task to the back.
                onBackPressed();
            }
        });

        // The fetch is the only path that leads to setUpMap, so if it fails only an error toast
        // appears and the map gets no marker.
        getServiceInfo();


    }
    private void getServiceInfo() {
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint("http://203.0.113.10/api/v1/").build();
        ServiceApi api = adapter.create(ServiceApi.class);
        // The list entry supplies the id to fetch and also the reference text shown later; the
        // client name, chat value and coordinates come from the server response.
        final ServiceModel service = TakenActivity.servicesList.get(CommonSettings.position_history_service);
        api.getService(service.getId(), new Callback<ServiceModel>() {
            @Override
            public void success(ServiceModel serviceModel, Response response) {

                // latlon is split on the comma into latitude and longitude, so "19.43,-99.13"
                // gives 19.43 and -99.13; a value without a comma or with non-numeric parts throws
                // here before any view is updated.
                String latlngs[] = serviceModel.getLatlon().split(",");
                double lat = Double.parseDouble(latlngs[0]);
                double lng = Double.parseDouble(latlngs[1]);
                servicePosition = new LatLng(lat, lng);
                textView.setText(service.getReferencia());
                name.setText(serviceModel.getClient());
                Toast.makeText(DetailsActivity.this,""+serviceModel.getChat(),Toast.LENGTH_SHORT).show();
                // Called last so that servicePosition is already set when drawMarkers runs.
                setUpMap();
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(DetailsActivity.this, "" + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setUpMap() {
        // The first call finds no map and requests it asynchronously; the callback stores it and
        // calls this method again, which then takes the else branch.
        if (mMap == null) {// Try to obtain the map from the SupportMapFragment.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.mapadetails);
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;
                    setUpMap();
                }
            });
        } else {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                // The controls, marker, camera move and location listener are applied only when
                // fine location permission is already granted; without it the map shows with no
                // marker.
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {

                    mMap.setMyLocationEnabled(true);
                    mMap.getUiSettings().setMyLocationButtonEnabled(false);
                    mMap.getUiSettings().setZoomControlsEnabled(true);
                    mMap.getUiSettings().setMapToolbarEnabled(true);
                    // The button was disabled two lines above and is enabled again here, so it
                    // ends up shown.
                    mMap.getUiSettings().setMyLocationButtonEnabled(true);
                    drawMarkers();
                    // The camera centres on the driver's stored position at zoom 12, not on the
                    // service marker.
                    cam = CameraUpdateFactory.newLatLngZoom(CommonSettings.myPosition, 12);
                    mMap.moveCamera(cam);
                    mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                        @Override
                        public void onMyLocationChange(Location location) {
                            // For a fix at 19.43, -99.13 this builds "19.43,-99.13".
                            String latlng = location.getLatitude() + "," + location.getLongitude();
                            DraweServicesActivity.updatePosition(latlng);

                        }
                    });
                }

        }
    }
    private void drawMarkers() {
        mMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_person))
                .position(servicePosition).title("Servicio"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean disp = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key moves the whole task to the background and returns true so the event is
            // consumed; every other key goes to the default handling.
            DetailsActivity.this.moveTaskToBack(true);
        } else disp = super.onKeyDown(keyCode, event);
        return disp;
    }
}
