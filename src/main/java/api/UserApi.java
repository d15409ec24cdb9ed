package api;

import app.model2.ServerResponse;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The user's account on the API server (database.DatabaseHelper.getUserApi()).
 */
public interface UserApi {

    /**
     * The user's push token, with the name the user goes by.
     */
    @FormUrlEncoded
    @POST("?module=ZurichMobileV10&method=updateToken")
    Call<ServerResponse> updateToken(@Field("playerId") int playerId, @Field("uuid") String uuid, @Field("city") String city,
                                     @Field("name") String name, @Field("token") String token);
}
