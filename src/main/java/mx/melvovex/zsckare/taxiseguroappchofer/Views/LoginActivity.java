/*
 * Signs the driver in against the backend and keeps the session in the private Preferencias
 * preferences. On start, a stored Status of 1 skips the form and goes straight to
 * DraweServicesActivity. Otherwise the button checks that both fields are filled and posts them
 * through Api.login. A success stores the returned id as DRIVER_ID along with Status 1, which the
 * next start reads, and opens the main screen. Any failure only shows a toast.
 */
package mx.melvovex.zsckare.taxiseguroappchofer.Views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import mx.melvovex.zsckare.taxiseguroappchofer.Api.Api;
import mx.melvovex.zsckare.taxiseguroappchofer.Models.DriverModel;
import mx.melvovex.zsckare.taxiseguroappchofer.R;
import mx.melvovex.zsckare.taxiseguroappchofer.Utils.Seguridad;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends AppCompatActivity {

    EditText inputEmail, inputPassword;
    public String uri = "http://203.0.113.10/api/v1/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences pref = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        // Returning right after goToMain keeps the login layout from being inflated for an
        // activity that is already finishing.
        if (Seguridad.verifySesion(pref.getInt("Status", 0)) == 1) {
            goToMain();
            return;
        }
        setContentView(R.layout.activity_login);

        inputEmail = (EditText) findViewById(R.id.inputEmail);
        inputPassword = (EditText) findViewById(R.id.inputPassword);
        Button btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = inputEmail.getText().toString();
                String password = inputPassword.getText().toString();
                // Empty fields are caught here, so no request is sent; text made only of spaces
                // still passes.
                if (email.isEmpty() || password.isEmpty()) {
                    Toast.makeText(LoginActivity.this, "Ingrese correo y contraseña", Toast.LENGTH_SHORT).show();
                } else {
                    login(email, password);
                }
            }
        });
    }

    private void login(String email, String password) {
        // A fresh adapter and proxy are built on each attempt, pointed at uri.
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(uri)
                .setLogLevel(RestAdapter.LogLevel.FULL)
                .build();
        Api api = adapter.create(Api.class);
        api.login(email, password, new Callback<DriverModel>() {
            @Override
            public void success(DriverModel driverModel, Response response) {
                SharedPreferences.Editor editor = getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit();
                editor.putInt("DRIVER_ID", driverModel.getId());
                editor.putInt("Status", 1);
                // commit writes synchronously, so the Status the next onCreate reads is saved
                // before this activity finishes.
                editor.commit();
                goToMain();
            }

            @Override
            public void failure(RetrofitError error) {
                // Every RetrofitError lands here, network faults as well as refused credentials,
                // and all of them show the same message.
                Toast.makeText(LoginActivity.this, "Correo o contraseña incorrectos", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void goToMain() {
        startActivity(new Intent(getApplicationContext(), DraweServicesActivity.class));
        // Finishing removes the login screen from the back stack, so going back from the main
        // screen does not return here.
        finish();
    }
}
