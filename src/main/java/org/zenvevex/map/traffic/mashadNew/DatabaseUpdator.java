/*
 * Activity that lists local map layers for which the server reports update data and downloads
 * chosen layers into the local database. Loading starts in onCreate through LayerUpdateTask.
 * checkUpdate walks the layers table and posts one getUpdate request per layer, collecting
 * updatable layers into parallel lists, and buildLayerList turns those lists into checkbox rows.
 * applyLayerUpdate replaces one layer's table rows and its stored revision from a getLayerUpdate
 * response inside a single transaction. Other classes reach the private steps only through the
 * static access methods, and the progress and alert dialogs are shown and hidden through shared
 * instance fields.
 */
package org.zenvevex.map.traffic.mashadNew;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.traffic.mashhad.R;

import unnamed.ApiClient;
import unnamed.DatabaseSource;
import unnamed.SubmitClickListener;
import unnamed.LayerCheckListener;
import unnamed.LayerUpdateTask;
import unnamed.LayerManager;
import unnamed.LocalDatabase;
import unnamed.DatabaseHelper;
import unnamed.ServiceLocator;

@SuppressWarnings("all")
public class DatabaseUpdator extends Activity
{

    Typeface typeface;
    Button submitButton;
    public ProgressDialog progressDialog;
    AlertDialog.Builder dialogBuilder;

    String placeholderCode = "xx";

    JSONObject response;
    private String serverUrl = "http://api.layers.example/controller.php";
    String pendingMessage = "";
    String lastError = "";
    String placeType = "place";
    int progressStep;

    /**
     * Maps a layer's server id to its local revision string, only for layers the server reported
     * data for; checkLayerRevision fills it.
     */
    private HashMap revisionMap = new HashMap();

    public DatabaseHelper dbHelper = DatabaseHelper.getInstance(this);

    /**
     * serverIds, revisions and layerNames are parallel lists: entry i of each describes the same
     * updatable layer, and buildLayerList hands i to that row's checkbox listener.
     */
    public List serverIds = new ArrayList();
    public List revisions = new ArrayList();
    public List layerNames = new ArrayList();
    /**
     * The size of layers divides the 100 percent of progress among layers in applyLayerUpdate.
     */
    public List layers = new ArrayList();
    public LayerManager layerManager;
    TextView titleView;

    /**
     * These static methods give code outside the class, such as the task and listeners this
     * activity creates, a way to call its private methods. Each one only forwards its arguments.
     */
    public static void accessCheckUpdate(DatabaseUpdator updator)
    {
        updator.checkUpdate();
    }

    public static void accessShowProgress(DatabaseUpdator updator, String message)
    {
        updator.showProgress(message);
    }

    public static void accessShowDialog(DatabaseUpdator updator, String msg, DialogInterface.OnClickListener listener)
    {
        updator.showDialog(msg, listener);
    }

    public static void accessApplyLayerUpdate(DatabaseUpdator updator, String serverId, String revision, String tableName)
    {
        updator.applyLayerUpdate(serverId, revision, tableName);
    }

    public static void accessBuildLayerList(DatabaseUpdator updator)
    {
        updator.buildLayerList();
    }

    public static void accessHideProgress(DatabaseUpdator updator)
    {
        updator.hideProgress();
    }

    /*
    * Loops through all stored layers and asks the server whether an update exists for each of them.
    */
    private void checkUpdate()
    {

        // An IOException from opening the database is only printed, which leaves the update lists
        // unchanged.
        try {

            LocalDatabase sDb;
            sDb = ServiceLocator.get(DatabaseSource.create(null)).getDatabase(this);

            String sql = "select * from layers";
            Cursor c = sDb.query(sql);

            // On an empty table moveToFirst fails and isAfterLast is already true, so no request
            // is made. Otherwise each row leads to one server request, in table order.
            c.moveToFirst();
            while (c.isAfterLast() == false) {
                int serverId = c.getInt(c.getColumnIndex("server_id"));
                int rev = c.getInt(c.getColumnIndex("revision"));
                checkLayerRevision(String.valueOf(serverId), String.valueOf(rev));
                c.moveToNext();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /*
    * Requests the update state of one layer; if the server reports data,
    * the layer's id, revision and name are remembered for the update list.
    */
    private void checkLayerRevision(String Layerid, String revision)
    {
        ApiClient client=new ApiClient();
        String method="getUpdate";
        List<NameValuePair> params=new ArrayList<NameValuePair>(2);
        params.add(new BasicNameValuePair("module", "MobileLayers"));
        params.add(new BasicNameValuePair("method", method));
        params.add(new BasicNameValuePair("resName", "res"));
        // The layer is sent as info[id]=revision, for example info[12]=3, so the server receives
        // the local revision to compare against.
        params.add(new BasicNameValuePair("info[" + Layerid + "]", String.valueOf(revision)));

        JSONObject result=client.post(serverUrl, params);

        if(result != null)
        try {
            // A null or missing res.data means no update. Otherwise the id and revision are
            // appended, and then the layer field of the first data element is appended as the
            // display name.
            if(!result.getJSONObject("res").isNull("data")) {
                this.revisionMap.put(Layerid, String.valueOf(revision));
                serverIds.add(Layerid);
                revisions.add(String.valueOf(revision));
                String name = result.getJSONObject("res").getJSONArray("data").getJSONObject(0).getString("layer");
               layerNames.add(name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    


    @Override
    protected void onCreate(Bundle b)
    {
        super.onCreate(b);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.update_list_layout);
        this.typeface = Typeface.createFromAsset(this.getAssets(), "BYekan.ttf");

        this.dialogBuilder = new AlertDialog.Builder(DatabaseUpdator.this);
        submitButton = (Button) findViewById(R.id.update_list_submit);
        submitButton.setTypeface(this.typeface);



        titleView = (TextView) findViewById(R.id.update_list_title);
        titleView.setTypeface(this.typeface);
        this.loadLayerList();



        submitButton.setOnClickListener(new SubmitClickListener(this));
    }

    /**
     * Clears the stored response and starts a fresh LayerUpdateTask bound to this activity.
     */
    public void loadLayerList()
    {
        response = null;
        new LayerUpdateTask(this, null).execute();
    }


    /**
     * Downloads the full row set of one layer and replaces the local table with it. The target
     * table name is looked up in layers by server_id, so an id with no row there does nothing
     * except close the database.
     */
    private void applyLayerUpdate(String serverId, String revision, String tableName)
    {
        ApiClient client=new ApiClient();
        String method="getLayerUpdate";
        List<NameValuePair> params=new ArrayList<NameValuePair>(2);
         params.add(new BasicNameValuePair("module", "MobileLayers"));
        params.add(new BasicNameValuePair("method", method));
        params.add(new BasicNameValuePair("resName", "res"));
        params.add(new BasicNameValuePair("id", serverId));
        params.add(new BasicNameValuePair("rev", revision));

        JSONObject result=client.post(serverUrl, params);

        /*
         * In the response, res.data.rev holds the new revision
         * and res.data.data holds the rows of the layer's table.
         */
        Cursor c=null;
        if(result != null)
            try {
                String tablename_DB = "";

                LocalDatabase sDb;
                sDb = ServiceLocator.get(DatabaseSource.create(null)).getDatabase(this);
                String sql = "select * from layers WHERE server_id = ?";
                String[] s=new String[1];
                s[0]=serverId;
                c = sDb.queryWithArgs(sql, s);
                if(c.getCount()>0) {
                    c.moveToFirst();
                    tablename_DB = c.getString(c.getColumnIndex("table"));

                    String q = "SELECT * FROM " + tablename_DB;
                    Cursor cur = sDb.query(q);
                    // This SELECT * cursor is used only for its column names, which decide which
                    // JSON keys are copied into each inserted row.
                    String[] fields = cur.getColumnNames();

                    JSONArray table_data = null;
                    table_data= result.getJSONObject("res").getJSONObject("data").getJSONArray("data");
                    // rev arrives as a string and is parsed to an int; a non-numeric value throws
                    // NumberFormatException, which the last catch handles. The progressStep set
                    // next uses integer math: with 4 layers and 10 rows it is (100/4)/10 = 2, and
                    // a layer with more rows than its share gets 0.
                    int layerRev=Integer.valueOf(result.getJSONObject("res").getJSONObject("data").getString("rev").toString());

                    /* Progress share of each row */
                    this.progressStep = (100 / layers.size()) / table_data.length();

                    /* Deletes the layer's rows from the local database before inserting the new ones */
                    String kill_layer_data = "delete from " + tablename_DB;
                    // The delete, the inserts and the revision update share one transaction. Any
                    // exception before setTransactionSuccessful, such as a missing JSON key, makes
                    // endTransaction roll back, so the old rows and the old revision stay.
                    sDb.getWritableDatabase().beginTransaction();
                    try {
                    sDb.getWritableDatabase().execSQL(kill_layer_data);


                    for(int i = 0; i < table_data.length(); i++)
                    {
                        JSONObject d = table_data.getJSONObject(i);
                        ContentValues values = new ContentValues();

                        for(int f1 = 0; f1 < fields.length; f1++)
                        {
                            if(fields[f1].compareTo("OGC_FID") == 0)
                            {
                                // OGC_FID gets the 0-based row index, so ids are renumbered 0 to
                                // n-1 on every update instead of being taken from the server.
                                values.put(fields[f1], i);
                            }
                            else if(fields[f1].compareTo("GEOMETRY") == 0)
                            {
                                // GEOMETRY is read from the lowercase geometry key and stored as
                                // bytes decoded from hex.
                                values.put(fields[f1], this.hexToBytes(d.getString("geometry")));
                            }
                            else if(d.getString(fields[f1]).compareTo("null") != 0)
                            {
                                // Other columns are copied as strings from the key of the same
                                // name. A value whose text is null is left out, so the column
                                // keeps its default. A key missing from the JSON row throws and
                                // rolls the whole update back.
                                values.put(fields[f1], d.getString(fields[f1]));
                            }
                        }
                        sDb.getWritableDatabase().insert(tablename_DB, null, values);
                    }


                    // update the revision
                    ContentValues values = new ContentValues();
                    // The stored revision is taken from res.data.rev, so the next check sends this
                    // value.
                    values.put("revision", layerRev);
                    sDb.getWritableDatabase().update("layers", values, "server_id=?", new String[]{serverId});
                    sDb.getWritableDatabase().setTransactionSuccessful();
                    } finally {
                        sDb.getWritableDatabase().endTransaction();
                    }
                }
                sDb.close();
            }
        catch (JSONException e)
        {
            // Failures are only printed; the caller gets no signal that the layer was not updated.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
            catch (Exception e) {
                e.printStackTrace();
            }
    }


    /**
     * Decodes a hex-encoded string into bytes.
     * @param inputHexString hex string, two characters per byte
     * @return the decoded bytes
     */
    private byte[] hexToBytes(String inputHexString)
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte res;
        int len = inputHexString.length();
        String hex;

        // Each step parses the first two characters as base 16 and then drops them, so 0a1f gives
        // 10 and then 31, and the byte cast turns ff into -1. With an odd length the last step
        // finds one character and substring throws.
        for(int i = 0; i < len; i += 2)
        {
            hex = inputHexString.substring(0, 2);
            res = (byte) Integer.parseInt(hex, 16);
            output.write(res);
            inputHexString = inputHexString.substring(2);
        }

        return output.toByteArray();
    }







    private void showProgress(String message)
    {
        // A new dialog is built on every call and replaces the field, so hideProgress can dismiss
        // only the most recent one.
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setInverseBackgroundForced(false);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progressDialog.setMessage(message);
        this.progressDialog.show();
    }

    private void hideProgress()
    {
        // Must follow showProgress, because before the first call the field is null.
        this.progressDialog.dismiss();
    }

    private void showDialog(String msg, DialogInterface.OnClickListener listener)
    {
        // One shared builder is reused. Each call overwrites the message and the button listener
        // and shows a new dialog that cannot be cancelled, so the OK button is the only way to
        // close it.
        this.dialogBuilder.setMessage(msg);
        this.dialogBuilder.setNeutralButton(R.string.OK, listener);
        this.dialogBuilder.setCancelable(false);
        this.dialogBuilder.show();
    }

    private void buildLayerList(){

        LinearLayout parent = (LinearLayout) findViewById(R.id.update_list_parent);

        // Rows are added only when ids and revisions exist, and each row's name comes from
        // layerNames at the same index.
        if((serverIds.size()!= 0)&& (revisions.size()!= 0)){

            for(int o=0; o < serverIds.size(); o++) {

                // Each row is inflated from t2 and appended to update_list_parent. Existing
                // children are never removed, so calling this again adds duplicate rows.
                View view = getLayoutInflater().inflate(R.layout.t2, null);
                TextView layerName = (TextView) view.findViewById(R.id.textView1);
                final CheckBox f =  (CheckBox)view.findViewById(R.id.checkActive);
                layerName.setText((CharSequence) layerNames.get(o));
                layerName.setTypeface(this.typeface);
                parent.addView(view);
                // The index o ties the checkbox to the same position in serverIds, revisions and
                // layerNames.
                f.setOnCheckedChangeListener(new LayerCheckListener(this,o));
           }

        }
    }


}
