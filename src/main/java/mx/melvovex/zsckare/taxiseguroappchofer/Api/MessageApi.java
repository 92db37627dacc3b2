/*
 * Declares a chat's message calls for Retrofit: both put the chat id into the same route, reading
 * it with GET and adding to it with a form-encoded POST that carries the text and the sender's
 * user_type.
 */
package mx.melvovex.zsckare.taxiseguroappchofer.Api;

import java.util.List;

import mx.melvovex.zsckare.taxiseguroappchofer.Models.MessageModel;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

public interface MessageApi {
    @GET("/chats/{id}/messages")
    void getMessages(@Path("id") int chatId, Callback<List<MessageModel>> callback);

    // Answered by the chat's messages
    @FormUrlEncoded
    @POST("/chats/{id}/messages")
    void sendMessage(@Path("id") int chatId, @Field("message") String message, @Field("user_type") int userType,
                     Callback<List<MessageModel>> callback);
}
