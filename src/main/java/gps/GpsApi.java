package gps;

import java.util.List;

import app.model2.MachineLocation;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;
import rx.Observable;

/**
 * The buses' live positions on the API server (database.DatabaseHelper.getGpsApi()).
 */
public interface GpsApi {

    /**
     * Where the buses of a line are; direction is "true" or "false".
     */
    @FormUrlEncoded
    @POST("?module=NativeV5&method=getBusLocations")
    Observable<List<MachineLocation>> getBusLocations(@Field("lineNumber") Double lineNumber, @Field("direction") String direction);
}
