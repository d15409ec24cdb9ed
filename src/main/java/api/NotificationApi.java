/*
 * Retrofit declaration of one form POST that sends a push token with the player id and login
 * token. Its answer is parsed into a TokenResponse.
 */
package api;

import app.payload.TokenResponse;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The notifications' push token on the API server (database.DatabaseHelper.getNotificationApi()).
 */
public interface NotificationApi {

    @FormUrlEncoded
    @POST("?module=ZurichMobileV10&method=sendToken")
    Call<TokenResponse> sendToken(@Field("playerId") int playerId, @Field("token") String token, @Field("uuid") String uuid);
}
