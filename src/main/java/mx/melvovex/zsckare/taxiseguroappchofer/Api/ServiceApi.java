/*
 * Declares the service calls for Retrofit, which read one service or a list of them as JSON.
 */
package mx.melvovex.zsckare.taxiseguroappchofer.Api;

import java.util.List;

import mx.melvovex.zsckare.taxiseguroappchofer.Models.ServiceModel;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.PUT;
import retrofit.http.Path;

public interface ServiceApi {
    // The open services (status 1)
    @GET("/services")
    void getServices(Callback<List<ServiceModel>> callback);

    @GET("/services/{id}")
    void getService(@Path("id") int id, Callback<ServiceModel> callback);

    /**
     * The whole model is serialized as the JSON body, and Gson leaves out null fields, so one made
     * by the three-value constructor goes out as id, status, driver_id and chat 0.
     */
    @PUT("/services/{id}")
    void takeService(@Path("id") int id, @Body ServiceModel service, Callback<ServiceModel> callback);

    @GET("/drivers/{id}/services")
    void getTaken(@Path("id") int driverId, Callback<List<ServiceModel>> callback);
}
