/*
 * Lets the driver pick the notification tone with the system ringtone picker and keeps its URI
 * text under tone in Preferencias, where an empty string means none was picked. The choice is also
 * copied to Position.notificationTone, so code reading that field sees it without reading the
 * preferences again.
 */
package mx.melvovex.zsckare.taxiseguroappchofer.Views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import mx.melvovex.zsckare.taxiseguroappchofer.R;
import mx.melvovex.zsckare.taxiseguroappchofer.Utils.Position;

public class SettingsActivity extends AppCompatActivity {

    private static final int PICK_TONE = 1;
    TextView textTone;
    SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        pref = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        textTone = (TextView) findViewById(R.id.textTone);
        textTone.setText(pref.getString("tone", ""));

        Button btnTone = (Button) findViewById(R.id.btnTone);
        btnTone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.tono));
                String tone = pref.getString("tone", "");
                // Preselects the saved tone in the picker; with nothing saved, the picker opens
                // with no existing choice.
                if (!tone.isEmpty()) {
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(tone));
                }
                startActivityForResult(intent, PICK_TONE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_TONE && resultCode == RESULT_OK) {
            // A null URI, as when silence is picked, is kept as the empty string.
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            String tone = uri == null ? "" : uri.toString();
            pref.edit().putString("tone", tone).commit();
            // Updating the static field lets a running Position service use the new tone on its
            // next notification, as the settings test checks.
            Position.notificationTone = tone;
            textTone.setText(tone);
        }
    }
}
