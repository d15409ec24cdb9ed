/*
 * Declares Retrofit calls for following players and for the user's reports. Each call is a form
 * POST whose query string names the module and method, resolved against the base address of the
 * Retrofit instance that creates the service. The player calls answer with no body (Void), and the
 * two reports answer with a Boolean.
 */
package api;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The where-is players and the user's reports on the API server
 * (database.DatabaseHelper.getApiService()). "uuid" is the user's login token, x and y are web
 * mercator.
 */
public interface ApiService {

    /**
     * Asks a player, by id, to let the user follow him.
     */
    @FormUrlEncoded
    @POST("?module=ZurichMobileV10&method=addPlayer")
    Call<Void> addPlayer(@Field("cityId") int cityId, @Field("deviceId") String deviceId, @Field("city") String city, @Field("playerId") int playerId);

    /**
     * Asks a followed player where he is.
     */
    @FormUrlEncoded
    @POST("?module=ZurichMobileV10&method=requestLocation")
    Call<Void> requestLocation(@Field("cityId") int cityId, @Field("deviceId") String deviceId, @Field("city") String city, @Field("playerId") int playerId);

    /**
     * Takes the same city and player fields as addPlayer and requestLocation; only the server
     * method named in the query differs.
     */
    @FormUrlEncoded
    @POST("?module=ZurichMobileV10&method=unfollowPlayer")
    Call<Void> unfollowPlayer(@Field("cityId") int cityId, @Field("deviceId") String deviceId, @Field("city") String city, @Field("playerId") int playerId);

    /**
     * Same fields again: removeFollower and unfollowPlayer differ only in the server method they
     * name, not in what the app sends.
     */
    @FormUrlEncoded
    @POST("?module=ZurichMobileV10&method=removeFollower")
    Call<Void> removeFollower(@Field("cityId") int cityId, @Field("deviceId") String deviceId, @Field("city") String city, @Field("playerId") int playerId);

    /**
     * A description of a place, with a photo and a voice note as base64 (empty when none).
     */
    @FormUrlEncoded
    @POST("?module=ZurichMobileV10&method=sendDescription")
    Call<Boolean> sendDescription(@Field("version") int version, @Field("uuid") String uuid, @Field("x") double x, @Field("y") double y,
                                  @Field("description") String description, @Field("image") String image, @Field("audio") String audio);

    /**
     * A GPS fix and where it was snapped to the road; age is how old the fix is, in milliseconds.
     */
    @FormUrlEncoded
    @POST("?module=ZurichMobileV10&method=reportGps")
    Call<Boolean> reportGps(@Field("uuid") String uuid, @Field("type") String type, @Field("snappedX") double snappedX, @Field("snappedY") double snappedY,
                            @Field("gpsX") double gpsX, @Field("gpsY") double gpsY, @Field("speed") int speed, @Field("degree") float degree, @Field("age") long age);
}
