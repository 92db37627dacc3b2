/*
 * Lists the services the driver has already taken and opens a detail screen for the tapped row.
 * The driver id is read from the "Preferencias" preferences, and getTakenServices fetches the list
 * from the server. Because onCreate and onResume both call it, a first launch fetches twice.
 * Results go into the static servicesList, and fillList turns them into "date, newline, reference"
 * labels. The tapped row index is stored in CommonSettings before DetailsActivity starts.
 */
package mx.melvovex.zsckare.taxiseguroappchofer.Views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import mx.melvovex.zsckare.taxiseguroappchofer.Api.ServiceApi;
import mx.melvovex.zsckare.taxiseguroappchofer.Models.ServiceModel;
import mx.melvovex.zsckare.taxiseguroappchofer.R;
import mx.melvovex.zsckare.taxiseguroappchofer.Utils.CommonSettings;
import mx.melvovex.zsckare.taxiseguroappchofer.Utils.Core;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TakenActivity extends AppCompatActivity {

    /**
     * servicesList and referenciasArr are filled in the same order, so row i of the list view
     * corresponds to servicesList item i. The index handed to the detail screen depends on this.
     */
    public static LinkedList<ServiceModel> servicesList = new LinkedList<ServiceModel>();
    static ArrayList<String> referenciasArr = new ArrayList<String>();
    public static ListView listView;
    CameraUpdate cam;
    static GoogleMap mMap;

    static int driver_id = 0;
    static int firstload = 0;
    Core core;


    String uri = "http://203.0.113.10/api/v1/";
    String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taken);


        listView = (ListView)findViewById(R.id.list_services);
        firstload = 0;
        core = new Core();


        getPreferences();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Row index into servicesList, left in shared settings for DetailsActivity to use
                // after it starts.
                CommonSettings.position_history_service = position;
                gotoDetails();


            }
        });



    }

    private void gotoDetails(){
        startActivity(new Intent(getApplicationContext(), DetailsActivity.class));
    }

    /**
     * Expects "lat,lng" text; it clears the map and places a single marker with the person icon
     * and the reference as its title.
     */
    private void repaintMap(String latlon,String referencia){
        mMap.clear();

        String[] latlng = latlon.split(",");
        double latitud = Double.parseDouble(latlng[0]);
        double longitud = Double.parseDouble(latlng[1]);

        LatLng positionMarker = new LatLng(latitud,longitud);

        mMap.addMarker(new MarkerOptions().title(referencia).position(positionMarker).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_person)));
    }

    /**
     * Reading the id also triggers the first fetch, so the request uses the stored driver id, or 0
     * if none was saved.
     */
    private void getPreferences(){
        SharedPreferences sharedPreferences = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        driver_id = sharedPreferences.getInt("DRIVER_ID",0);
        getTakenServices(driver_id);
    }

    public void getTakenServices(int driver_id){
        Log.d(TAG, "getTakenServices: ");
        RestAdapter adapter = new RestAdapter.Builder().setEndpoint(uri).setLogLevel(RestAdapter.LogLevel.FULL).build();

        ServiceApi api = adapter.create(ServiceApi.class);
        api.getTaken(driver_id, new retrofit.Callback<List<ServiceModel>>() {
            @Override
            public void success(List<ServiceModel> serviceModels, Response response) {
                Log.d(TAG, "success: ---------");
                // Old rows are dropped before new ones are added so labels do not pile up. An
                // empty reply leaves the list empty without calling fillList.
                if(!servicesList.isEmpty()){
                    listView.setAdapter(null);
                    referenciasArr.clear();
                    servicesList.clear();
                }
                if(!serviceModels.isEmpty()){
                    for(ServiceModel s:serviceModels){
                        servicesList.add(s);
                    }
                    fillList();
                }

            }

            @Override
            public void failure(RetrofitError error) {
                Log.d(TAG,"failure: " + error.getMessage());
                Toast.makeText(TakenActivity.this, "" + error.getMessage(), Toast.LENGTH_SHORT).show();
                // Only the model list is cleared here; the adapter and labels keep whatever was
                // shown before.
                if(!servicesList.isEmpty()){
                    servicesList.clear();
                }
            }
        });
    }

    /**
     * Appends to referenciasArr without clearing it, so callers clear it first; two services yield
     * two rows.
     */
    public void fillList(){
        for(ServiceModel ref: servicesList){
            Log.d(TAG,"fillList: " +ref.getReferencia());

            referenciasArr.add("" + ref.getDate() + "\n" +ref.getReferencia());

        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,android.R.id.text1,referenciasArr);

        // Applies the adapter on the UI thread whichever thread fillList runs on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listView.setAdapter(adapter);
            }
        });
    }


    @Override
    protected void onResume() {
        // Clears all shown data and refetches each time the screen returns, for example after
        // leaving DetailsActivity, so the list matches the server.
        listView.setAdapter(null);
        servicesList.clear();
        referenciasArr.clear();
        getTakenServices(driver_id);
        super.onResume();
    }
}
