package api;

import java.util.List;

import app.model2.LayerPointsResponse;
import app.model2.PointDetail;
import app.model2.PointError;
import app.model2.Review;
import app.model2.RoadSegment;
import app.model2.ServerResponse;
import io.reactivex.Single;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * The API server's main service (database.DatabaseHelper.getInstance()): road and place details,
 * the review queues of point and road errors, the where-is code, and the layers. Like the
 * module/method requests of ApiClient, each call names its module and method on the API server;
 * "uuid" is the user's login token, x and y are web mercator.
 */
public interface ServerApi {

    /**
     * The road nearest to a position.
     */
    @FormUrlEncoded
    @POST("?module=NativeV5&method=findRoad")
    Call<RoadSegment> findRoad(@Field("x") double x, @Field("y") double y);

    /**
     * A place's rating, comments and image ids.
     */
    @FormUrlEncoded
    @POST("?module=ZurichMobileV10&method=getPoiDetail")
    Call<PointDetail> getPoiDetail(@Field("pointId") int pointId, @Field("version") int version, @Field("uuid") String uuid);

    /**
     * One page (from 0) of the point errors around a position that wait for review.
     */
    @FormUrlEncoded
    @POST("?module=ZurichMobileV10&method=getPointErrorReviews")
    Call<List<PointError>> getPointErrorReviews(@Field("uuid") String uuid, @Field("page") int page, @Field("x") double x, @Field("y") double y);

    /**
     * One page (from 0) of the road errors around a position that wait for review.
     */
    @FormUrlEncoded
    @POST("?module=ZurichMobileV10&method=getRoadErrorReviews")
    Call<List<Review>> getRoadErrorReviews(@Field("uuid") String uuid, @Field("page") int page, @Field("x") double x, @Field("y") double y);

    /**
     * The user's review of a point error: Accept, Reject or DontKnow.
     */
    @FormUrlEncoded
    @POST("?module=ZurichMobileV10&method=submitReview")
    Call<Boolean> submitReview(@Field("pointErrorId") int pointErrorId, @Field("uuid") String uuid, @Field("action") String action);

    /**
     * The user's review of a road error: Accept, Reject or DontKnow.
     */
    @FormUrlEncoded
    @POST("?module=ZurichMobileV10&method=sendReviewStatus")
    Call<Boolean> sendReviewStatus(@Field("reviewId") int reviewId, @Field("uuid") String uuid, @Field("status") String status);

    /**
     * The user's where-is code, with the players who follow the user and whom the user follows.
     */
    @FormUrlEncoded
    @POST("?module=ZurichMobileV10&method=requestCode")
    Call<ServerResponse> requestCode(@Field("cityId") int cityId, @Field("deviceId") String deviceId, @Field("city") String city,
                                     @Field("userCode") String userCode, @Field("fcmToken") String fcmToken);

    /**
     * Sends the user's last location to a player who asked where the user is.
     */
    @FormUrlEncoded
    @POST("?module=ZurichMobileV10&method=sendWhereIs")
    Call<Void> sendWhereIs(@Field("playerId") int playerId, @Field("uuid") String uuid, @Field("city") String city, @Field("targetPlayerId") int targetPlayerId,
                           @Field("lng") double lng, @Field("lat") double lat, @Field("accuracy") double accuracy, @Field("time") long time);

    /**
     * The points of one online layer.
     */
    @FormUrlEncoded
    @POST("?module=NativeV5&method=getLayerPoints")
    Single<LayerPointsResponse> loadLayerPoints(@Field("layerId") long layerId);

    /**
     * The layers menu's dynamic categories, as JSON {data: {dynamic_layers: [...]}}.
     */
    @GET("?module=NativeV5&method=getDynamicMenu")
    Call<ResponseBody> getDynamicMenu();
}
