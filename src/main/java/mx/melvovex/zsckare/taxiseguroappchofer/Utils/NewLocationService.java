/*
 * Runs as a sticky background service that listens to passive location fixes and, every 8 seconds,
 * reports the latest position to DraweServicesActivity and polls the REST API for requested
 * services. onCreate registers the location listener and starts the position loop. Each pass of
 * the loop calls getServices, whose success callback refills the service list shared with Position
 * and runs checkServices. checkServices notifies the driver through noticeMe for each service
 * within CommonSettings.limite of the last fix. The services list is the same object Position
 * uses, while listIdNoticed is this class's own record of notified ids. onDestroy stops the loop
 * and removes the listener.
 */
package mx.melvovex.zsckare.taxiseguroappchofer.Utils;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import br.com.goncalves.pugnotification.notification.PugNotification;

import com.google.android.gms.maps.model.LatLng;

import java.util.LinkedList;
import java.util.List;

import mx.melvovex.zsckare.taxiseguroappchofer.Api.ServiceApi;
import mx.melvovex.zsckare.taxiseguroappchofer.Models.ServiceModel;
import mx.melvovex.zsckare.taxiseguroappchofer.R;
import mx.melvovex.zsckare.taxiseguroappchofer.Views.DraweServicesActivity;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NewLocationService extends Service {
    private static final String TAG = "MyLocationService";
    /**
     * Together with LOCATION_INTERVAL, sets the minimum change in meters and the minimum time in
     * milliseconds (1000 ms) between the passive updates requested in onCreate.
     */
    private static final float LOCATION_DISTANCE = 10;
    private static final int LOCATION_INTERVAL = 1000;
    /**
     * Created at latitude 0, longitude 0 by the listener constructor and overwritten in place on
     * each update, so checkServices measures from 0,0 until the first fix arrives.
     */
    protected Location mLastLocation;
    /**
     * Static activity context, read once in onCreate and used to build notifications.
     */
    Context context;
    public static int flag=0;
    static int noticeStatus=0;
    /**
     * Assigned Position.servicios at class initialization, so both services read and write one
     * list object.
     */
    public static LinkedList<ServiceModel> servicios = Position.servicios;
    /**
     * Ids already notified by this service, separate from Position.listIdNoticed; it is cleared
     * only by a failed fetch while services were listed.
     */
    public static LinkedList<Integer> listIdNoticed = new LinkedList<>();
    public static int checkNotice=0;
    /**
     * Latest position as "lat,lng", reported to the activity every 8 seconds; it stays "0.0,0.0"
     * until the first location update.
     */
    static String latlng="0.0,0.0";
    static int lastService = 0;
    /**
     * Notification sound URI string, read each time noticeMe posts a notification.
     */
    public static String notificationTone="";
    static int c = 0;
    /**
     * Bound to the thread that creates the service, so the position runnables run on that thread.
     */
    Handler handler = new Handler();



    /**
     * Mirrors every passive fix into latlng and mLastLocation; the other callbacks only log.
     */
    private class LocationListener implements android.location.LocationListener {

        public LocationListener(String provider) {
            Log.e(TAG, "LocationListener " + provider);
            // Runs while the mLocationListeners field initializer builds the array, so
            // mLastLocation is non-null before onCreate.
            mLastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            Log.e(TAG, "onLocationChanged: " + location);
            latlng = location.getLatitude()+","+location.getLongitude();
            // set copies the fix into the existing object instead of replacing the reference.
            mLastLocation.set(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.e(TAG, "onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.e(TAG, "onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.e(TAG, "onStatusChanged: " + provider);
        }
    }

    /**
     * Single listener on the passive provider, which delivers fixes only when some other component
     * requests location.
     */
    LocationListener[] mLocationListeners = new LocationListener[]{
            new LocationListener(LocationManager.PASSIVE_PROVIDER)

    };

    /**
     * Base endpoint for the REST adapter built in getServices.
     */
    public String uri = "http://203.0.113.10/api/v1/";
    @Override
    public IBinder onBind(Intent arg0) {
        // The service cannot be bound; it is only started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand");
        super.onStartCommand(intent, flags, startId);
        // Asks the system to recreate the service after it is killed; the intent itself is not
        // used.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate");
        context = DraweServicesActivity.context;
        // The manager must exist before updates are requested below.
        initializeLocationManager();

        try {
            // A missing permission raises SecurityException and an absent provider raises
            // IllegalArgumentException; both are only logged, so the position loop still starts.
            mLocationManager.requestLocationUpdates(
                    LocationManager.PASSIVE_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[0]
            );
        } catch (SecurityException ex) {
            Log.i(TAG, "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "network provider does not exist, " + ex.getMessage());
        }

        // Starts the 8-second loop, called once per service instance, so one runnable chain is
        // pending.
        position();

    }


    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        super.onDestroy();
        // Drops the pending position runnable so the loop ends with the service.
        handler.removeCallbacksAndMessages(null);
        if (mLocationManager != null) {
            for (int i = 0; i < mLocationListeners.length; i++) {
                try {
                    // When neither location permission is granted, the method returns before
                    // removing any listener.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    mLocationManager.removeUpdates(mLocationListeners[i]);
                } catch (Exception ex) {
                    Log.i(TAG, "fail to remove location listener, ignore", ex);
                }
            }
        }
    }
    private LocationManager mLocationManager = null;
    /**
     * Fetches the system LocationManager on first use; later calls keep the existing one.
     */
    private void initializeLocationManager() {
        Log.e(TAG, "initializeLocationManager - LOCATION_INTERVAL: " + LOCATION_INTERVAL + " LOCATION_DISTANCE: " + LOCATION_DISTANCE);
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }


    // Fetches the services and reports the current position every 8 seconds
    public void position(){

        // Polls the API at once on each pass; the reply arrives later through the callback.
        getServices();

        // Each run reports latlng and re-enters position, which polls again and queues the next
        // run, giving one report and one poll every 8 seconds.
        handler.postDelayed(new Runnable(){
            public void run(){
                DraweServicesActivity.updatePosition(latlng);
                position();
            }

        },8*1000);
    }

    /**
     * For each listed service, parses its "lat,lng" string, measures the distance from
     * mLastLocation and notifies when that distance is at most CommonSettings.limite.
     */
    public void checkServices(){
        Log.d(TAG, "checkServices: ");
        Log.d(TAG, "checkServices: "+latlng);

        if (!servicios.isEmpty())
        {
            final int total = servicios.size();
            // Because of the i==total break, the body runs for indexes 0 to total-1.
            for (int i = 0;i<=total;i++){
                if (i==total){
                    break;
                }
                // This local shadows the static latlng string and is rebuilt from mLastLocation on
                // each pass.
                LatLng latlng = new LatLng(mLastLocation.getLatitude(),mLastLocation.getLongitude());

                // Expects "lat,lng": for example "19.43,-99.13" yields 19.43 and -99.13. A string
                // without a comma throws ArrayIndexOutOfBoundsException at the next line.
                String sLatLng = Position.servicios.get(i).getLatlon();
                String lat = sLatLng.split(",")[0];
                String lng = sLatLng.split(",")[1];

                // Float.parseFloat throws NumberFormatException for a non-numeric part.
                float distanceService_lat = Float.parseFloat(lat);
                float distanceService_lng = Float.parseFloat(lng);

                LatLng latlngService = new LatLng(distanceService_lat,distanceService_lng);

                String referencia = servicios.get(i).getReferencia();


                float distance = checkDistance(latlng,latlngService);

                Log.d(TAG, "checkServices: distance===>"+distance);

                // distanceTo returns meters, so limite acts as a radius in meters; a service
                // exactly at the limit is notified.
                if (distance <= CommonSettings.limite)
                {
                    noticeMe(servicios.get(i).getId(),referencia);
                }
            }

        }
    }

    /**
     * Wraps both points in Location objects so distanceTo can give the approximate WGS84 distance
     * in meters; the provider names are only labels.
     */
    public float checkDistance(LatLng my_latlong, LatLng frnd_latlong){
        Location l1 = new Location("One");
        l1.setLatitude(my_latlong.latitude);
        l1.setLongitude(my_latlong.longitude);
        Location l2 = new Location("Two");
        l2.setLatitude(frnd_latlong.latitude);
        l2.setLongitude(frnd_latlong.longitude);

        float distance = l1.distanceTo(l2);
        return  distance;
    }

    /**
     * Posts at most one notification per service id. The empty-list branch and the not-contained
     * branch do the same thing, and an id already in listIdNoticed is skipped.
     */
    public void noticeMe(int idService, String referencia){
        if(!listIdNoticed.isEmpty()){
            if (listIdNoticed.contains(idService))
            {
            } else {
                Log.d(TAG, " no lo contiene notificar");
                PugNotification.with(context)
                        .load()
                        .title("Nuevo Servicio Disponible")
                        .message("Han solicitado un servicio")
                        .bigTextStyle(referencia)
                        .click(DraweServicesActivity.class)
                        .smallIcon(R.drawable.logo)
                        .largeIcon(R.drawable.logo)
                        .flags(Notification.DEFAULT_VIBRATE)
                        .sound(Uri.parse(notificationTone))
                        .simple()
                        .build();
                // Recording the id stops repeat notifications on later polls while the service
                // stays in range.
                listIdNoticed.add(idService);
            }
        } else {
            PugNotification.with(context)
                    .load()
                    .title("Nuevo Servicio Disponible")
                    .message("Han solicitado un servicio")
                    .bigTextStyle(referencia)
                    .click(DraweServicesActivity.class)
                    .smallIcon(R.drawable.logo)
                    .largeIcon(R.drawable.logo)
                    .flags(Notification.DEFAULT_VIBRATE)
                    .sound(Uri.parse(notificationTone))
                    .simple()
                    .build();

            listIdNoticed.add(idService);
        }
    }


    public void getServices(){
        Log.d(TAG, "getServices: -------");
        // A new adapter is built on every poll, with full request and response logging.
        final RestAdapter adapter = new RestAdapter.Builder()
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .setEndpoint(uri)
                .build();

        ServiceApi api = adapter.create(ServiceApi.class);

        // Asynchronous call; the result arrives in success or failure.
        api.getServices(new Callback<List<ServiceModel>>() {
            @Override
            public void success(List<ServiceModel> serviceModels, Response response) {
                Log.d(TAG, "success: "+ serviceModels.size());
                if (!serviceModels.isEmpty()){
                    // Replaces the shared list's contents rather than the list, so Position and
                    // this service keep sharing one object.
                    Position.servicios.clear();
                    for (ServiceModel servicio: serviceModels)
                    {
                        Position.servicios.add(servicio);
                    }
                    // flag is set just before the check, so checkServices always runs on a
                    // non-empty reply.
                    Position.flag=1;
                    if (Position.flag==1){

                        checkServices();
                    }

                } else {

                    if (noticeStatus==1){
                    }
                    // An empty reply empties the list but keeps listIdNoticed, so ids that come
                    // back later are not notified again.
                    if (!servicios.isEmpty()){

                        servicios.clear();
                    }
                }

            }

            @Override
            public void failure(RetrofitError error) {
                // Both lists are cleared only if services were listed; after that, previously
                // notified services can be notified again.
                if (!servicios.isEmpty()){

                    servicios.clear();
                    if (!listIdNoticed.isEmpty()){

                        listIdNoticed.clear();
                    }
                }
            }
        });
    }

}
