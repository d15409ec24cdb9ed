package api;

import app.model2.BusStop;
import app.model2.TimeInfo;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Live public transport times on the API server (database.DatabaseHelper.getApi()).
 */
public interface TransitApi {

    /**
     * When the next train reaches a metro station in one direction of its line.
     */
    @FormUrlEncoded
    @POST("?module=NativeV5&method=getMetroArrival")
    Call<TimeInfo> getMetroArrival(@Field("stationId") int stationId, @Field("direction") boolean direction);

    /**
     * A bus stop with the live arrival of each of its lines.
     */
    @FormUrlEncoded
    @POST("?module=NativeV5&method=getStation")
    Call<BusStop> getStation(@Field("stopId") int stopId);
}
