/*
 * Lets the driver enter the amount charged for the finished service and send it to the payment
 * endpoint, or leave for DraweServicesActivity. Sending only checks that the field is not empty,
 * then passes the typed string with CommonSettings.payment_id and the driver id stored in shared
 * preferences. The result appears only as a toast, so the driver stays here until pressing the
 * finish button.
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
import mx.melvovex.zsckare.taxiseguroappchofer.Models.PaymentModel;
import mx.melvovex.zsckare.taxiseguroappchofer.R;
import mx.melvovex.zsckare.taxiseguroappchofer.Utils.CommonSettings;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PaymentActivity extends AppCompatActivity {

    EditText inputTotal;
    Button btnSendPay, btnFin;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        inputTotal = (EditText)findViewById(R.id.inputTotal);
        btnSendPay = (Button)findViewById(R.id.btnSendPayment);
        btnSendPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String amount = inputTotal.getText().toString();
                // Only emptiness is checked; spaces or non-numeric text are sent as typed.
                if (!amount.isEmpty()){
                    sendPay(amount);
                }else{
                    Toast.makeText(PaymentActivity.this,"Ingrese total a pagar", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnFin = (Button)findViewById(R.id.button4);
        btnFin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() removes this screen, so back from the services screen does not return
                // here.
                startActivity(new Intent(getApplicationContext(), DraweServicesActivity.class));
                finish();
            }
        });
    }

    private void sendPay(final String amount) {
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint("http://203.0.113.10/api/v1/").setLogLevel(RestAdapter.LogLevel.FULL).build();
        Api api = adapter.create(Api.class);
        SharedPreferences preferences = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        // 0 is used when no driver id has been stored under DRIVER_ID.
        int driver_id = preferences.getInt("DRIVER_ID",0);
        // The fourth argument is fixed at 1; success and failure only show a toast and never
        // navigate away.
        api.sendPayment(CommonSettings.payment_id, driver_id, amount, 1, new Callback<PaymentModel>() {
            @Override
            public void success(PaymentModel paymentModel, Response response) {
                Toast.makeText(PaymentActivity.this, "OK", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(PaymentActivity.this, "NOT OK :'(", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
