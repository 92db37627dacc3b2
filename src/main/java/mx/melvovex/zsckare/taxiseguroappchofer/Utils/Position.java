/*
 * Runs as a sticky background service that keeps the CPU awake, obtains positions from the fused
 * location provider and, every 8 seconds, reports the latest position to DraweServicesActivity and
 * polls the REST API for requested services. onCreate takes a partial wake lock and builds a
 * GoogleApiClient that connects at once. onConnected starts the loop only when a last known
 * location exists. Each pass calls getServices, whose success callback replaces the contents of
 * the static servicios list and runs checkServices, which notifies through noticeMe for services
 * within CommonSettings.limite. onDestroy stops the loop, disconnects the client and releases the
 * wake lock.
 */
package mx.melvovex.zsckare.taxiseguroappchofer.Utils;

import android.Manifest;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import br.com.goncalves.pugnotification.notification.PugNotification;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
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

public class Position extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{
    protected GoogleApiClient mGoogleApiClient;

    /**
     * Set only from non-null fused fixes, so it is non-null whenever the loop, and with it
     * checkServices, runs.
     */
    protected Location mLastLocation;
    Vibrator vibrator;

    /**
     * Static activity context read in onCreate and used for notifications.
     */
    Context context;

    public static int flag=0;
    static int noticeStatus=0;
    /**
     * Also referenced by NewLocationService.servicios; only its contents change here.
     */
    public static LinkedList<ServiceModel> servicios = new LinkedList<>();
    /**
     * Ids already notified by this service, kept across polls and cleared only by a failed fetch
     * while services were listed.
     */
    public static LinkedList<Integer> listIdNoticed = new LinkedList<>();
    public static int checkNotice=0;
    /**
     * Latest position as "lat,lng", set once onConnected finds a fix.
     */
    static String latlng="";
    static int lastService = 0;
    public static String notificationTone="";
    int onter = 0;
    static int c = 0;
    /**
     * Partial wake lock held from onCreate to onDestroy so the CPU keeps running the loop with the
     * screen off.
     */
    PowerManager.WakeLock wl;
    Handler handler = new Handler();


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"services");
        wl.acquire();
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        context = DraweServicesActivity.context;
        buildGoogleApiClient();
    }


    /**
     * Instance field, so it resolves to the runtime class name.
     */
    protected final String TAG = getClass().getSimpleName();




    /**
     * Registers this service for connection callbacks on the LocationServices API, then connects
     * through onStart.
     */
    protected synchronized void buildGoogleApiClient() {

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // Calls this class's own no-argument onStart below, not a lifecycle callback, to begin the
        // asynchronous connect.
        this.onStart();

    }



    protected void onStart() {
        Log.d(TAG, "onStart: --------");
        mGoogleApiClient.connect();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Recreated by the system after being killed; startup work happens in onCreate, not here.
        return START_STICKY;
    }


    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        // Disconnects only if connected, then releases the wake lock taken in onCreate.
        onStop();
        wl.release();
        super.onDestroy();
    }

    protected void onStop() {
        Log.d(TAG, "onStopService: muajajjajaja");
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {

        // Either fine or coarse permission is enough; with neither, nothing starts.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

             // Returns the cached last fix, which can be null right after connecting.
             mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                   mGoogleApiClient);

            if (mLastLocation != null) {

                latlng = mLastLocation.getLatitude()+","+mLastLocation.getLongitude();

                // The loop starts only with a fix; without one, it waits for a later onConnected.
                position();
            } else {
                Log.d(TAG, "onConnected: NULL");
            }
        }

    }

    public String uri = "http://203.0.113.10/api/v1/";


    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects; the resulting onConnected restarts position.
        mGoogleApiClient.connect();

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

    }

    // Fetches the services and reports the current position every 8 seconds
    public void position(){

        getServices();

        // Clearing every pending message before posting keeps a single runnable queued even when
        // another onConnected starts position again.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable(){
            public void run(){
                // A null fix keeps the previous mLastLocation and latlng, so the activity gets the
                // last good position.
                Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                if (location != null) {
                    mLastLocation = location;
                    latlng = location.getLatitude()+","+location.getLongitude();
                }
                DraweServicesActivity.updatePosition(latlng);
                position();
            }

        },8*1000);
    }

    public void checkServices(){

        if (!servicios.isEmpty())
        {
            final int total = servicios.size();
            // Because of the break, the body runs for indexes 0 to total-1.
            for (int i = 0;i<=total;i++){
                if (i==total){
                    break;
                }
                LatLng latlng = new LatLng(mLastLocation.getLatitude(),mLastLocation.getLongitude());

                // Needs "lat,lng": for example "19.43,-99.13" yields 19.43 and -99.13, and a
                // string without a comma throws ArrayIndexOutOfBoundsException at the next line.
                String sLatLng = servicios.get(i).getLatlon();
                String lat = sLatLng.split(",")[0];
                String lng = sLatLng.split(",")[1];

                float distanceService_lat = Float.parseFloat(lat);
                float distanceService_lng = Float.parseFloat(lng);

                LatLng latlngService = new LatLng(distanceService_lat,distanceService_lng);

                String referencia = servicios.get(i).getReferencia();


                float distance = checkDistance(latlng,latlngService);

                // distanceTo gives meters, so limite is a radius in meters; equality counts as in
                // range.
                if (distance <= CommonSettings.limite)
                {
                    noticeMe(servicios.get(i).getId(),referencia);
                }
            }

        }
    }

    /**
     * Returns the distanceTo result in meters; the provider names are labels only.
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
     * Notifies once per id: an empty list or an unknown id posts and records the id, and a known
     * id does nothing.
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
        // Built on every poll with the default log level.
        final RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(uri)
                .build();

        ServiceApi api = adapter.create(ServiceApi.class);

        api.getServices(new Callback<List<ServiceModel>>() {
            @Override
            public void success(List<ServiceModel> serviceModels, Response response) {
                Log.d(TAG, "success: "+ serviceModels.size());
                if (!serviceModels.isEmpty()){
                    // Only the contents are replaced, keeping the object shared with
                    // NewLocationService.
                    servicios.clear();
                    for (ServiceModel servicio: serviceModels)
                    {
                        servicios.add(servicio);
                    }
                    // Set before the check, so checkServices runs on every non-empty reply.
                    flag=1;
                    if (flag==1){

                        checkServices();
                    }

                } else {

                    if (noticeStatus==1){
                    }
                    // An empty reply empties the list but keeps listIdNoticed, so returning ids
                    // stay silent.
                    if (!servicios.isEmpty()){

                        servicios.clear();
                    }
                }

            }

            @Override
            public void failure(RetrofitError error) {
                // Failure clears both lists only when services were listed, which lets those ids
                // notify again later.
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
