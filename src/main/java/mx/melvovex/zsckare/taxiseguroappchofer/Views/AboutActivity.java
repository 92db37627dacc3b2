/*
 * Shows the app's installed versionName, read from the package manager, in the about screen's
 * textVersion through the version string resource.
 */
package mx.melvovex.zsckare.taxiseguroappchofer.Views;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import mx.melvovex.zsckare.taxiseguroappchofer.R;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = "?";
        }
        ((TextView) findViewById(R.id.textVersion)).setText(getString(R.string.version, version));
    }
}
