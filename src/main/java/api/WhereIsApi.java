package api;

import app.model2.WhereIsAction;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The user's answers to where-is requests on the API server (database.DatabaseHelper.whereIsApi()).
 */
public interface WhereIsApi {

    /**
     * The user's answer to a player's request to follow him.
     */
    @FormUrlEncoded
    @POST("?module=ZurichMobileV10&method=respond")
    Call<Void> respond(@Field("userId") int userId, @Field("deviceId") String deviceId, @Field("city") String city,
                       @Field("playerId") int playerId, @Field("action") WhereIsAction action);

    /**
     * The user's location for a player who asked; -1 in every field when there is none.
     */
    @FormUrlEncoded
    @POST("?module=ZurichMobileV10&method=sendLocation")
    Call<Void> sendLocation(@Field("userId") int userId, @Field("deviceId") String deviceId, @Field("city") String city, @Field("playerId") int playerId,
                            @Field("lng") double lng, @Field("lat") double lat, @Field("accuracy") double accuracy, @Field("time") long time);
}
