/*
 * Shows camera locations from the server as markers on a web-Mercator data source, and opens a
 * detail view when one is tapped. The constructor builds the shared marker style first and then
 * sends the request. parseCameras reads each entry of res.data and passes it to addCamera.
 * addCamera tags the marker with a class name, an id and a title in its metadata. accept later
 * matches that tag and hands the id, title and position to the hosting activity on the UI thread.
 */
package app.layers;

import android.content.Context;
import android.graphics.BitmapFactory;

import app.map.overlay.MarkerLayer;
import app.map.overlay.VectorElementFilter;
import app.util.AppUtils;
import app.util2.BitmapHelper;

import com.rallevia.core.MapPos;
import com.rallevia.core.Variant;
import com.rallevia.styles.MarkerStyle;
import com.rallevia.styles.MarkerStyleBuilder;
import com.rallevia.vectorelements.Marker;
import com.rallevia.vectorelements.VectorElement;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;

import api.ApiClient;

public class CameraLayer extends MarkerLayer implements VectorElementFilter {

    public final Context context;
    /**
     * Shared by every camera marker, and null until createStyle runs in the constructor.
     */
    public MarkerStyle style;

    public CameraLayer(Context context) {
        super(MapView.webMercatorProjection);
        this.context = context;
        // Must run before fetchCameras, because every marker built from the response uses style.
        createStyle();
        fetchCameras();
    }

    /**
     * Reads back the metadata that addCamera wrote. The id was stored as a string, so it is parsed
     * into an int here. The context must be a MainActivity2, or the cast throws
     * ClassCastException.
     */
    private void showCameraInfo(VectorElement element) {
        ((MainActivity2) context).showCameraDetail(
                Integer.parseInt(element.getMetaDataElement("id").getString()),
                element.getMetaDataElement("title").getString(),
                element.getGeometry().getCenterPos()
        );
    }

    @Override
    public boolean accept(VectorElement element) {
        // Claims only markers tagged by addCamera. Any other element returns false and is left
        // alone by this layer.
        if ("CAMERA_LAYER".equals(element.getMetaDataElement("__class_name").getString())) {

            CameraLayer that = this;
            ((MainActivity2)context).runOnUiThread(() -> that.showCameraInfo(element));

            return true;
        }
        return false;
    }

    public final void addCamera(int id, MapPos pos, String title) {
        Marker marker = new Marker(pos, style);

        // Variant holds strings, so the id is written as text, for example 17 becomes "17", and
        // showCameraInfo parses it back.
        marker.setMetaDataElement("__class_name", new Variant("CAMERA_LAYER"));
        marker.setMetaDataElement("id", new Variant(String.valueOf(id)));
        marker.setMetaDataElement("title", new Variant(title));

        add(marker);
    }

    public final void createStyle() {
        MarkerStyleBuilder builder = new MarkerStyleBuilder();
        builder.setBitmap(BitmapHelper.toCartoBitmap(BitmapFactory.decodeResource(
                context.getResources(),
                R.drawable.ic_camera
        )));
        builder.setSize(15f);
        style = builder.buildStyle();
    }

    public static void logError(Exception error) {
        String msg = ""+error;
    }

    public final Map<String,String> buildRequestParams(){
        HashMap<String,String> req_url_params=new HashMap<>();
        req_url_params.put("module", "NativeV5");
        req_url_params.put("method", "getActiveImage");
        // The resName value matches the res key that parseCameras reads from the response.
        req_url_params.put("resName","res");
        req_url_params.put("uuid", AppUtils.getLoginToken(context));
        return req_url_params;
    }

    public final void fetchCameras() {
        // The response object goes to parseCameras and any exception goes to logError.
        ApiClient.request(buildRequestParams(), this::parseCameras,CameraLayer::logError);

    }

    public final void parseCameras(JSONObject response) {
        try {
            // Expects {res:{data:[{id,x,y,title},...]}}. The x and y values go straight into
            // MapPos, so they must already be in the layer's projection coordinates.
            JSONArray array = response.getJSONObject("res").getJSONArray("data");
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);

                MapPos pos = new MapPos(obj.getDouble("x"), obj.getDouble("y"));
                String title = obj.getString("title");

                addCamera(
                        obj.getInt("id"),
                        pos,
                        title
                );
            }
        } catch (JSONException e) {
            // A malformed entry ends the loop, but the cameras added before it stay on the map.
            e.printStackTrace();
        }
    }
}
