/*
 * Runs the screen shown while a service is under way: the client name and references kept in
 * CommonSettings, a map with the service marker, and a chat for CommonSettings.chatId. The chat is
 * polled every 2.5 seconds by getMessages, which reschedules itself on the handler while the
 * static getMessages flag is 0. The finish button sets the flag to 1, starts the Position service
 * and opens PaymentActivity, and onDestroy clears the handler so no poll outlives the screen. Each
 * poll or send replaces chatMessages with the server's full list and rebuilds the list adapter.
 * Incoming messages of user type 1 raise a notification once per message id.
 */
package mx.melvovex.zsckare.taxiseguroappchofer.Views;

import android.Manifest;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.goncalves.pugnotification.notification.PugNotification;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import mx.melvovex.zsckare.taxiseguroappchofer.Api.MessageApi;
import mx.melvovex.zsckare.taxiseguroappchofer.Models.ChatMessage;
import mx.melvovex.zsckare.taxiseguroappchofer.Models.MessageModel;
import mx.melvovex.zsckare.taxiseguroappchofer.R;
import mx.melvovex.zsckare.taxiseguroappchofer.Utils.CommonSettings;
import mx.melvovex.zsckare.taxiseguroappchofer.Utils.MessageAdapter;
import mx.melvovex.zsckare.taxiseguroappchofer.Utils.Position;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GoingActivity extends AppCompatActivity {

    TextView textView;
    //GoogleMaps
    GoogleMap mMap;
    CameraUpdate cam;

    boolean isMine = true;
    /**
     * Ids of type 1 messages already notified; checkMessage consults it so each id notifies at
     * most once for the life of this instance.
     */
    LinkedList<Integer> messages_ids = new LinkedList<>();

    Intent serviceIntent;

    /**
     * Static stop flag shared by every instance: 0 lets the polling chain reschedule, 1 ends it at
     * the next tick.
     */
    static int getMessages = 0;
    /**
     * Built with the no-argument constructor while the activity is created, so posted runnables
     * run on the UI thread.
     */
    Handler handler = new Handler();
    private View btnSend;
    private ListView listView;
    private EditText editText;

    private List<ChatMessage> chatMessages;
    private ArrayAdapter<ChatMessage> adapter;

    /**
     * Log tag taken from the runtime class name.
     */
    String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_going);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView name = (TextView)findViewById(R.id.textClientName);
        name.setText(CommonSettings.client_name);

        textView = (TextView) findViewById(R.id.textViewReferencias);
        textView.setText(CommonSettings.referencias);

        serviceIntent = new Intent(getApplicationContext(), Position.class);

        if (!messages_ids.isEmpty()) {
            messages_ids.clear();
        }

        // Empties the static collection held by the Position class before this service begins.
        Position.servicios.clear();

        setUpMapIfNeeded();
        CommonSettings.cubriendo = 1;

        Button btnFin = (Button) findViewById(R.id.btnTerminarServicio);
        btnFin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the flag first stops the chat polling; the Position service is then
                // started and the payment screen replaces this one.
                getMessages = 1;
                startService(serviceIntent);

                Intent intent = new Intent(GoingActivity.this.getApplicationContext(), PaymentActivity.class);
                startActivity(intent);
                finish();
            }
        });
        //CHAT

        Button btnSendMsg = (Button) findViewById(R.id.btn_chat_send);
        final EditText msg_input = (EditText)findViewById(R.id.msg_type);
        btnSendMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = msg_input.getText().toString();
                // The input is cleared before the request; if sending fails, the failure callback
                // writes the text back into the same msg_type field.
                msg_input.setText("");
                sendMessage(msg);
            }
        });

        // chatMessages must exist before the first getMessages call, because its callback clears
        // and fills this list.
        chatMessages = new ArrayList<ChatMessage>();
        listView = (ListView) findViewById(R.id.list_msg);
        btnSend = findViewById(R.id.btn_chat_send);

        editText = (EditText) findViewById(R.id.msg_type);
        // A 1 left over in the static flag from an earlier finished service would stop the new
        // chain after one poll, so it is reset to 0 first.
        getMessages = 0;
        getMessages();
    }
    private void getMessages(){
        int chat = CommonSettings.chatId;
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint("http://203.0.113.10/api/v1/").build();
        MessageApi api = adapter.create(MessageApi.class);
        api.getMessages(chat, new retrofit.Callback<List<MessageModel>>() {
            @Override
            public void success(List<MessageModel> chats, Response response) {
                // Rebuilt from scratch on every response, because the server returns the whole
                // conversation and not just new entries.
                if (!chatMessages.isEmpty()){
                    chatMessages.clear();
                }
                if (!chats.isEmpty()){
                    for (MessageModel message : chats) {
                        // Type 1 messages get the true flag and go through checkMessage for a
                        // possible notification; every other type gets false and never notifies.
                        if (message.getUser_type() == 1) {
                            Log.d(TAG, " =============>"+message.getUser_type()+" -- "+message.getMessage());
                            checkMessage(message.getId());

                            final ChatMessage chatMessage = new ChatMessage(message.getMessage(), true);
                            chatMessages.add(chatMessage);
                        }else{
                            final ChatMessage chatMessage = new ChatMessage(message.getMessage(), false);
                            chatMessages.add(chatMessage);
                        }

                    }
                    // The view is rebuilt only when at least one message came back; an empty
                    // response leaves the previous adapter in place.
                    fillMessagesView();
                }

            }

            // Failures are ignored; the next scheduled poll simply tries again.
            @Override
            public void failure(RetrofitError error) {

            }
        });

        // Poll again in 2.5 s until the service is finished
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A follow-up is posted on every call, whether the request succeeded or not, so
                // one chain of polls runs per onCreate; it ends when the flag is 1 or when
                // onDestroy removes the pending runnable.
                if (getMessages == 0)
                    getMessages();
            }
        }, 2500);
    }
    private void sendMessage(final String msg){
        final int chat = CommonSettings.chatId;

        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint("http://203.0.113.10/api/v1/").build();
        MessageApi messageApi = adapter.create(MessageApi.class);
        // Sends the text with 2 as the third argument; the reply is the whole conversation,
        // rendered as in a poll but without checkMessage, so sending never raises a notification.
        messageApi.sendMessage(chat, msg, 2, new Callback<List<MessageModel>>() {
            @Override
            public void success(List<MessageModel> messageModels, Response response) {
                if (!chatMessages.isEmpty()){
                    chatMessages.clear();
                }
                if (!messageModels.isEmpty()){
                    for (MessageModel message: messageModels) {
                        Log.d(TAG, "success: "+message.toString());
                        if (message.getUser_type() == 1) {
                            Log.d(TAG, " =============>");

                            final ChatMessage chatMessage = new ChatMessage(message.getMessage(), true);
                            chatMessages.add(chatMessage);
                        }else{
                            final ChatMessage chatMessage = new ChatMessage(message.getMessage(), false);
                            chatMessages.add(chatMessage);
                        }

                    }
                    fillMessagesView();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Puts the unsent text back so the driver can retry.
                editText.setText(msg);
                Toast.makeText(GoingActivity.this, "" + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
    private void fillMessagesView(){

        // The adapter swap is posted to the UI thread; a new MessageAdapter over the same list is
        // created each time instead of notifying the old one.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // item_chat_left is passed as the base layout for every row.
                adapter = new MessageAdapter(GoingActivity.this, R.layout.item_chat_left, chatMessages);
                listView.setAdapter(adapter);
            }
        });


    }

    private void setUpMapIfNeeded() {
        // The map arrives asynchronously, so the whole configuration happens in the callback once
        // mMap is set.
        if (mMap == null) {// Try to obtain the map from the SupportMapFragment.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.mapaComming);
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    mMap = map;
                    // Here only the my-location layer depends on the permission; the controls,
                    // marker and camera are applied in every case.
                    if (ContextCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        mMap.setMyLocationEnabled(true);
                    }
                    mMap.getUiSettings().setMyLocationButtonEnabled(false);
                    mMap.getUiSettings().setZoomControlsEnabled(true);
                    mMap.getUiSettings().setMapToolbarEnabled(true);
                    mMap.getUiSettings().setMyLocationButtonEnabled(true);
                    drawMarkers();
                    // Centres on the driver's stored position at zoom 14, closer than the zoom 12
                    // of the details screen.
                    cam = CameraUpdateFactory.newLatLngZoom(CommonSettings.myPosition, 14);
                    mMap.moveCamera(cam);
                    mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                        @Override
                        public void onMyLocationChange(Location location) {
                            String latlng = location.getLatitude() + "," + location.getLongitude();
                            // Each location change is forwarded as a "lat,lng" string, the same
                            // format DetailsActivity sends.
                            DraweServicesActivity.updatePosition(latlng);

                        }
                    });
                }
            });
            if (mMap != null) {
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {

                    mMap.setMyLocationEnabled(true);
                    mMap.getUiSettings().setMyLocationButtonEnabled(false);
                    mMap.getUiSettings().setZoomControlsEnabled(true);
                    mMap.getUiSettings().setMapToolbarEnabled(true);
                    mMap.getUiSettings().setMyLocationButtonEnabled(true);
                    drawMarkers();
                    cam = CameraUpdateFactory.newLatLngZoom(CommonSettings.myPosition, 12);
                    mMap.moveCamera(cam);
                    mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                        @Override
                        public void onMyLocationChange(Location location) {
                            String latlng = location.getLatitude() + "," + location.getLongitude();
                            DraweServicesActivity.updatePosition(latlng);

                        }
                    });
                }

            }
        }

    }


    /**
     * Places the marker at CommonSettings.servicePosition, which this screen reads but never sets.
     */
    public void drawMarkers() {
        mMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_person))
                .position(CommonSettings.servicePosition).title("Servicio"));
    }

    /**
     * Notifies only for ids not seen before: polls returning ids 5,6 and then 5,6,7 raise two
     * notifications the first time and one, for 7, the second time.
     */
    public void checkMessage(int messageId) {
        Log.d(TAG, "checkMessage: ---->"+messageId);
        // The empty-list branch does the same as a miss in contains: it records the id and
        // notifies.
        if (!messages_ids.isEmpty()) {
            if (!messages_ids.contains(messageId)){
                messages_ids.add(messageId);
                noticeMe();
            }
        }else{
            messages_ids.add(messageId);
            noticeMe();
        }
    }

    private void noticeMe() {
        Log.d(TAG, "noticeMe: --------->>>>>>>");
        // Builds a simple auto-cancelling notification with the default sound, vibration and
        // lights; its text says a new message has arrived.
        PugNotification.with(getApplicationContext())
                .load()
                .autoCancel(true)
                .title("AlianzaGO")
                .message("Tienes un nuevo mensaje")
                .smallIcon(R.drawable.logo)
                .largeIcon(R.drawable.logo)
                .flags(Notification.DEFAULT_ALL)
                .simple()
                .build();
    }

    @Override
    protected void onDestroy() {
        // Removing all callbacks with a null token drops the pending poll, so no request starts
        // after the screen is gone; this runs before super.onDestroy.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean disp = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key moves the whole task to the background and consumes the event; other
            // keys get the default handling.
            GoingActivity.this.moveTaskToBack(true);
        } else disp = super.onKeyDown(keyCode, event);
        return disp;
    }

}
