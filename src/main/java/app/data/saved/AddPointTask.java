/*
 * Builds the server request that uploads a locally stored map point together with its image paths.
 * Between runs the task is kept as a JSON string, written by serialize and read back by
 * parseResponse, holding the local point id, the creation timestamp, the online flag and a
 * comma-joined image list. buildParams reads the point's layer, coordinates, trap flag and
 * metadata rows from the local database. handleSuccess stores the returned server id and group and
 * queues one image job per path. handleError deletes the local point unless it sits on layer
 * 20000.
 */
package app.data.saved;

import android.content.Context;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import database.DatabaseHelper;
import app.data.LayerStyles;
import app.feature.MapFeature;
import app.data.recent.PointStore;

public class AddPointTask extends BaseRequest {

    /**
     * Local row id in the points table, which every query here filters on. It comes from the
     * constructor's third argument, while the second argument goes only to the base constructor.
     */
    public int pointId;
    public List<String> imagePaths;
    /**
     * Creation time as yyyy-MM-dd HH:mm:ss in the US locale, set once in the constructor and
     * carried through serialize and parseResponse. It is sent as client_datetime, so a delayed
     * upload still reports when the point was recorded.
     */
    public String date;

    public AddPointTask(Context context, int pointId, int id, List<String> imagePaths) {
        super(context, pointId);
        this.pointId = id;
        this.imagePaths = imagePaths;

        final Date d=new Date();
        this.date=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(d);
    }

    @Override
    public void parseResponse(String response) throws JSONException {
        JSONObject object = new JSONObject(response);
        // Reverses serialize. String.split drops trailing empty strings, so "a.jpg,b.jpg," becomes
        // [a.jpg, b.jpg]. An absent or empty imagePaths value leaves the list as it was, which is
        // null for a task built only for parsing.
        this.pointId=object.getInt("point_id");
        this.date=object.getString("date");
        if(object.has("imagePaths")&&object.getString("imagePaths").length()>0)
            this.imagePaths=new ArrayList<>(Arrays.asList(object.getString("imagePaths").split(",")));
        // The stored string may lack isOnline, and then online falls back to -1.
        this.online=-1;
        if(object.has("isOnline"))
            this.online=object.getInt("isOnline");
    }

    @Override
    public String serialize() throws JSONException {
        // Appends a comma after every path, so [a.jpg, b.jpg] becomes "a.jpg,b.jpg,". A null or
        // empty list gives "". Paths must not contain commas, because parseResponse splits on
        // them.
        StringBuilder imagePathsBuilder=new StringBuilder();
        if(this.imagePaths!=null&&this.imagePaths.size()!=0) {
            for (String p : imagePaths) {
                imagePathsBuilder.append(p);
                imagePathsBuilder.append(",");
            }
        }

        JSONObject object = new JSONObject();
        object.put("point_id", this.pointId);
        object.put("date", date);
        object.put("isOnline", online);
        object.put("imagePaths", imagePathsBuilder.toString());
        return object.toString();
    }

    @Override
    public Map<String, String> buildParams(int clientId) {
        // Module headers go in first, and EditPointTask overrides addModuleHeaders to send a
        // different method name. Any SQLException from the point or metadata queries makes the
        // whole method return null rather than a partial map.
        Map<String, String> params = new HashMap<>();
        addModuleHeaders(params);
        try {
            addPointFields(params);
            addMetadata(params);
            addCommonParams(params, clientId);
            params.put("isOnline", String.valueOf(online));
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        return params;
    }

    @Override
    public boolean handleError(int errorId, JSONObject jsonObject) {

        try {
            // When the point belongs to layer 20000, false is returned at once and the local point
            // is kept. Any other point found is deleted locally before the error id is checked.
            // Lookup or delete exceptions are only logged.
            final MapFeature f = LayerStyles.getPointById(context, this.pointId);
            if (f != null) {
                if (f.getLayerId() == 20000)
                    return false;
                new PointStore(context).deletePoint(this.pointId);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        // Error id -7 counts as handled without asking the base class; other ids go to the base
        // handleError.
        return (errorId == -7|| super.handleError(errorId, jsonObject));
    }

    @Override
    public boolean handleSuccess(JSONObject result) {
        try {
            // Updates the local row with the server-assigned id and group, then queues one
            // pointImage job per non-empty path. A missing serverId or groupid key throws
            // JSONException, which leads to false. A failed update queues no images.
            final Connection c = DatabaseHelper.getConnection(context);
            final PreparedStatement s = c.prepareStatement("UPDATE points set server_id=?, `group`=? WHERE id=?");
            s.setInt(1, result.getInt("serverId"));
            s.setInt(2, result.getInt("groupid"));
            s.setInt(3, this.pointId);
            s.execute();

            if (this.imagePaths != null && this.imagePaths.size() != 0) {
                for (String imagePath : this.imagePaths) {
                    if(imagePath!=null && imagePath.length()>0)
                        new JobManager(this.context).pointImage(this.pointId, imagePath);
                }
            }

            return true;
        } catch (SQLException | JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * EditPointTask overrides this to send editPoint with the same module value.
     */
    public void addModuleHeaders(Map<String, String> params){
        params.put("module", "ZurichMobileV10");
        params.put("method", "addPoint");
    }

    public int getPointId(){
        return pointId;
    }


    /**
     * Adds one entry named metadata[<dic_id>] for each metadata row of the point; for example,
     * dic_id 5 with value red becomes metadata[5]=red. A point with no rows adds nothing.
     */
    public final void addMetadata(Map<String, String> params) throws SQLException {
        final Connection c=DatabaseHelper.getConnection(context);
        final PreparedStatement s=c.prepareStatement("SELECT  dic_id,value from metadata WHERE point_id=?");
        s.setInt(1, this.pointId);

        final ResultSet rs=s.executeQuery();
        while (rs.next()){
            params.put(String.format(Locale.US, "metadata[%s]", rs.getString(1)), rs.getString(2));
        }
    }

    /**
     * The geometry is transformed to SRID 4326 (WGS 84), so geo[long] and geo[lat] are longitude
     * and latitude in degrees. If no row has this id, the method returns without adding any point
     * fields.
     */
    public void addPointFields(Map<String, String> params) throws SQLException {
        final Connection c=DatabaseHelper.getConnection(context);
        final PreparedStatement s=c.prepareStatement(
                "SELECT id,layer_id,ST_X(st_transform(GEOMETRY,4326)) as x,ST_Y(st_transform(GEOMETRY,4326)) as y,is_trap FROM points WHERE id=?");
        s.setInt(1, this.pointId);

        final ResultSet rs=s.executeQuery();

        if(!rs.next()){
            return;
        }

        params.put("layer_id", rs.getString("LAYER_ID"));
        params.put("client_datetime", this.date);
        params.put("geo[long]", rs.getString("X"));
        params.put("geo[lat]", rs.getString("Y"));
        params.put("isTrap", String.valueOf(rs.getInt("is_trap")));
    }
}
