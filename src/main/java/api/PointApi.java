package api;

import java.util.ArrayList;

import app.model2.PointError;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The point errors on the API server (database.DatabaseHelper.pointApi()).
 */
public interface PointApi {

    /**
     * The point errors around a position (web mercator) that the user may review.
     */
    @FormUrlEncoded
    @POST("?module=ZurichMobileV10&method=getPointErrors")
    Call<ArrayList<PointError>> getPointErrors(@Field("uuid") String uuid, @Field("x") double x, @Field("y") double y);
}
