package api;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The contributions that the job queue sends to the API server (database.DatabaseHelper.getApiClient()).
 * "uuid" is the user's login token; images go as base64.
 */
public interface JobApi {

    /**
     * A photo of a place; the answer is the image's id, above 0 when it was stored.
     */
    @FormUrlEncoded
    @POST("?module=ZurichMobileV10&method=uploadImage")
    Call<Integer> uploadImage(@Field("pointId") int pointId, @Field("version") int version, @Field("uuid") String uuid, @Field("image") String image);

    /**
     * An error in a place's data, of an app.model2.PointError.ErrorType.
     */
    @FormUrlEncoded
    @POST("?module=ZurichMobileV10&method=reportPointError")
    Call<Boolean> reportPointError(@Field("pointId") int pointId, @Field("uuid") String uuid, @Field("type") String type,
                                   @Field("image") String image, @Field("description") String description);

    /**
     * An error in a road's data (the fields of app.model2.Review).
     */
    @FormUrlEncoded
    @POST("?module=ZurichMobileV10&method=reportRoadError")
    Call<Boolean> reportRoadError(@Field("uuid") String uuid, @Field("roadId") int roadId, @Field("invalidName") boolean invalidName,
                                  @Field("newName") String newName, @Field("shapeError") boolean shapeError, @Field("directionError") String directionError,
                                  @Field("roadPublic") boolean roadPublic, @Field("closed") boolean closed, @Field("limitAccessError") String limitAccessError,
                                  @Field("uturn") boolean uturn, @Field("description") String description, @Field("x") double x, @Field("y") double y);

    /**
     * The user's rating and comment on a place; the answer is above 0 when it was stored.
     */
    @FormUrlEncoded
    @POST("?module=ZurichMobileV10&method=rate")
    Call<Integer> rate(@Field("pointId") int pointId, @Field("version") int version, @Field("uuid") String uuid,
                       @Field("comment") String comment, @Field("rate") int rate);
}
