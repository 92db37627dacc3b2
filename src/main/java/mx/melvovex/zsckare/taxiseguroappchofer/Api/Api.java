/*
 * Declares the driver app's main backend calls for Retrofit's RestAdapter.create to turn into an
 * implementation. Each method sends one request and returns nothing. It hands the parsed JSON
 * answer, or a RetrofitError, to the Callback it is given. The POST methods are form-encoded, so
 * each @Field travels as name=value in the body, and each @Path int replaces the {id} in its
 * route.
 */
package mx.melvovex.zsckare.taxiseguroappchofer.Api;

import java.util.List;

import mx.melvovex.zsckare.taxiseguroappchofer.Models.DriverModel;
import mx.melvovex.zsckare.taxiseguroappchofer.Models.PaymentModel;
import mx.melvovex.zsckare.taxiseguroappchofer.Models.PromotionModel;
import mx.melvovex.zsckare.taxiseguroappchofer.Models.ServiceModel;
import mx.melvovex.zsckare.taxiseguroappchofer.Models.TokenModel;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

public interface Api {
    @FormUrlEncoded
    @POST("/login")
    void login(@Field("email") String email, @Field("password") String password, Callback<DriverModel> callback);

    /**
     * The first argument goes out as the service_id field, and amount is sent as the text given,
     * unparsed.
     */
    @FormUrlEncoded
    @POST("/payments")
    void sendPayment(@Field("service_id") int paymentId, @Field("driver_id") int driverId,
                     @Field("amount") String amount, @Field("status") int status, Callback<PaymentModel> callback);

    @FormUrlEncoded
    @POST("/services/{id}/take")
    void tomarServicio(@Path("id") int serviceId, @Field("driver_id") int driverId, Callback<ServiceModel> callback);

    @GET("/drivers/{id}/tokens")
    void getTokens(@Path("id") int driverId, Callback<List<TokenModel>> callback);

    @FormUrlEncoded
    @POST("/drivers/{id}/active")
    void activeDriver(@Path("id") int driverId, @Field("active") int active, Callback<DriverModel> callback);

    @FormUrlEncoded
    @POST("/tokens")
    void createToken(@Field("value") String token, @Field("driver_id") int driverId, Callback<TokenModel> callback);

    @FormUrlEncoded
    @POST("/promotions/redeem")
    void redeemPromotion(@Field("code") String code, @Field("driver_id") int driverId, Callback<PromotionModel> callback);
}
