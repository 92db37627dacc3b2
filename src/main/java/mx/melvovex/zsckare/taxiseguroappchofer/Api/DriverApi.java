/*
 * Declares the position update for Retrofit: the driver id fills the route, the latlon text and
 * status int go out form-encoded, and the answer is read as a driver.
 */
package mx.melvovex.zsckare.taxiseguroappchofer.Api;

import mx.melvovex.zsckare.taxiseguroappchofer.Models.DriverModel;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;
import retrofit.http.Path;

public interface DriverApi {
    @FormUrlEncoded
    @POST("/drivers/{id}/position")
    void updatePos(@Path("id") int driverId, @Field("latlon") String latlon, @Field("status") int status,
                   Callback<DriverModel> callback);
}
