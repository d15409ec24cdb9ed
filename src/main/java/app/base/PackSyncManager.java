/*
 * Pulls data packs from the server and applies them to the local database, then reports which
 * points were validated or marked as not known. The flow starts with requestPacks, which sends the
 * current user/player pair. handlePacksResponse runs processPacks to dispatch each job to a
 * handler and its store, saves the pair the server returns, and asks for the next pack until the
 * server reports it is finished. It then calls requestValidate, whose response updates points and
 * the two id cursors. Those cursors and the user/player pair live in the SETTINGS table, are
 * loaded at construction and are rewritten after each round.
 */
package app.base;

import android.content.Context;
import android.content.SharedPreferences;

import app.data.recent.CategoryDao;
import app.data.recent.LayerCategoryDao;
import app.data.recent.LayerDao;
import app.data.recent.MetadataDao;
import app.data.recent.MetroStationDao;
import app.data.recent.PointStore;
import app.data.recent.MetroLineDao;
import database.DatabaseHelper;
import api.ApiClient;
import app.prefs.PreferenceStore;
import app.search.SearchIndex;
import app.sync.LegacyPointRemoveHandler;
import app.sync.PointInsertHandler;
import app.sync.PointRemoveHandler;
import app.sync.PointSaveHandler;
import app.sync.category.AddCategoryHandler;
import app.sync.category.DeleteCategoryHandler;
import app.sync.category.EditCategoryHandler;
import app.sync.layer.AddLayerHandler;
import app.sync.layer.DeleteLayerHandler;
import app.sync.layer.EditLayerHandler;
import app.sync.layercategory.AddLayerCategoryHandler;
import app.sync.layercategory.DeleteLayerCategoryHandler;
import app.sync.metadata.AddMetadataHandler;
import app.sync.metadata.DeleteMetadataHandler;
import app.sync.metadata.EditMetadataHandler;
import app.sync.metroline.AddMetroLineHandler;
import app.sync.metroline.DeleteMetroLineHandler;
import app.sync.metrostation.AddMetroStationHandler;
import app.sync.metrostation.DeleteMetroStationHandler;
import app.session.UserProfile;
import app.util.AppUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles pack synchronization between local DB and server.
 * Responsible for:
 *  - Building/sending pack request
 *  - Parsing/handling pack response
 *  - Applying pack jobs to local storage
 */
public class PackSyncManager {
    /**
     * Shared instance, created on the first getInstance call and reused after that.
     */
    public static PackSyncManager instance;

    /**
     * Used for every database connection, for the DAOs and handlers built in processPacks, and for
     * shared preferences.
     */
    public final Context context;

    /**
     * dontKnowId and validationId are the last "last" values from the validate response, and both
     * are sent back on the next validate call. userId and playerId are sent with getPacks and
     * replaced by each pack response. All four are loaded from SETTINGS by loadSettings, and
     * playerId stays at -1 when no row exists.
     */
    public int dontKnowId = 0, validationId = 0, userId = 0, playerId = -1;
    /**
     * Result of the most recent processPacks call. Both validate callbacks later write it to the
     * pack_finished preference.
     */
    public boolean finished = false;

    /**
     * The pair used by the last getPacks request, so the same pair is not requested twice. The
     * value -1 means that nothing has been sent yet, or that the pair was cleared after an error.
     */
    public int lastSentUserId = -1, lastSentPlayerId = -1;

    /**
     * Only the first call's context is kept. Later calls ignore their argument but still run
     * refreshPlayerId, so a profile that has gained a level since creation is reflected.
     */
    public static synchronized PackSyncManager getInstance(Context context) {
        if (instance == null) {
            instance = new PackSyncManager(context);
        }
        instance.refreshPlayerId();
        return instance;
    }

    /**
     * loadSettings runs before refreshPlayerId, so the stored playerId is the value that may be
     * raised to 0.
     */
    public PackSyncManager(Context context) {
        this.context = context;
        loadSettings();
        refreshPlayerId();
    }

    /**
     * buildPacksParams returns null when the current pair equals the last one sent. In that case
     * nothing is requested and no callback fires.
     */
    public synchronized void requestPacks() {
        final Map<String, String> params = buildPacksParams();
        if (params == null)
            return;
        ApiClient.request(params, this::handlePacksResponse, this::onPacksError);
    }

    /**
     * The order matters: jobs are applied first, then the server's new pair is saved so a later
     * loadSettings continues from it. Only then does the code loop or move on to validation. When
     * the server returns the same pair while not finished, the recursive requestPacks builds no
     * params, and the chain stops without reaching requestValidate.
     */
    private void handlePacksResponse(JSONObject result) {
        finished = processPacks(result);
        saveUserAndPlayer(context, userId, playerId);
        if (!this.finished) {
            setPackFinished(false);
            requestPacks();
        } else {
            requestValidate();
        }
    }

    private void onPacksError(Exception error) {
        // Forget the last sent pair so the next request is not skipped
        lastSentPlayerId = -1;
        lastSentUserId = -1;
        new StringBuilder().append("err:").append(error.getMessage());
    }

    /**
     * Sends the current cursors. Unlike requestPacks, this has no duplicate check, so each call
     * makes a request.
     */
    public final void requestValidate() {
        ApiClient.request(buildValidateParams(), this::handleValidateResponse, this::onValidateError);
    }

    /**
     * A failure while applying the result is only logged. pack_finished is still written, using
     * the finished value from the last pack round.
     */
    private void handleValidateResponse(JSONObject result) {
        try {
            applyValidateResult(result);
        } catch (Exception excpetion) {
            excpetion.printStackTrace();
        }
        setPackFinished(finished);
    }

    /**
     * On a network error the pack_finished flag is still updated from the last pack round, as on
     * success.
     */
    private void onValidateError(Exception excpetion) {
        setPackFinished(finished);
        excpetion.printStackTrace();
    }

    /**
     * Deleting then inserting keeps a single 'dontknow' row. The INSERT has no column list, so it
     * relies on SETTINGS having exactly the key and value columns in that order.
     */
    public synchronized static void saveDontKnowId(Context context, int dontKnowId) {
        try {
            Connection c = DatabaseHelper.getConnection(context);
            c.createStatement().execute("DELETE FROM settings WHERE `key` ='dontknow' ");
            PreparedStatement statement = c.prepareStatement("INSERT INTO SETTINGS VALUES (?,?)");
            statement.setString(1, "dontknow");
            statement.setInt(2, dontKnowId);
            statement.execute();
            new StringBuilder().append("dontknow:").append(dontKnowId);
        } catch (SQLException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Same delete-then-insert pattern as saveDontKnowId, for the 'validation' row.
     */
    public synchronized static void saveValidationId(Context context, int validationId) {
        try {
            Connection c = DatabaseHelper.getConnection(context);
            c.createStatement().execute("DELETE FROM settings WHERE `key` ='validation' ");
            PreparedStatement statement = c.prepareStatement("INSERT INTO SETTINGS VALUES (?,?)");
            statement.setString(1, "validation");
            statement.setInt(2, validationId);
            statement.execute();
            new StringBuilder().append("validation:").append(validationId);
        } catch (SQLException exception) {
            exception.printStackTrace();
        }
    }

    @Deprecated
    public final void refreshPlayerId() {
        UserProfile userProfile = UserProfile.getInstance(this.context);
        if (userProfile.getLevel() > 0)
            playerId = Math.max(playerId, 0);
    }

    /**
     * Returns null when the same user/player pair has already been requested.
     */
    public final synchronized Map<String, String> buildPacksParams() {
        // Refreshing first lets a profile that just gained a level change playerId from -1 to 0.
        // The pair then differs from the last one sent, so the request goes out.
        refreshPlayerId();
        // Example: after a response sets user 5 and player 7, a request that already sent 5 and 7
        // returns null here. A pair of 5 and 8 goes through.
        if (lastSentUserId == userId && this.lastSentPlayerId == this.playerId) {
            return null;
        }

        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "getPacks");
        params.put("uuid", AppUtils.getLoginToken(context));
        params.put("user", String.valueOf(userId));
        params.put("player", String.valueOf(playerId));

        // The pair is recorded only when params are actually returned. onPacksError resets it so a
        // retry is not blocked.
        lastSentUserId = userId;
        lastSentPlayerId = playerId;
        return params;
    }

    /**
     * validationId is sent under both validate_id and id. dontKnowId goes as notknow_id.
     */
    public final synchronized Map<String, String> buildValidateParams() {
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "playerValidateAndNotKnow");
        params.put("resName", "res");
        params.put("uuid", AppUtils.getLoginToken(context));
        params.put("notknow_id", String.valueOf(dontKnowId));
        params.put("validate_id", String.valueOf(validationId));
        params.put("id", String.valueOf(validationId));
        return params;
    }

    /**
     * Scans every SETTINGS row and maps four known keys to fields. Other keys are ignored. A
     * missing key keeps the field's current value (0, or -1 for playerId). After an SQLException,
     * fields read before the failure keep their new values.
     */
    public final void loadSettings() {
        try {
            Connection connection = DatabaseHelper.getConnection(context);
            ResultSet rs = connection.createStatement().executeQuery("SELECT * FROM SETTINGS");
            while (rs.next()) {

                if (rs.getString("key").equals("user"))
                    userId = rs.getInt("value");
                else if (rs.getString("key").equals("player"))
                    playerId = rs.getInt("value");
                else if (rs.getString("key").equals("dontknow"))
                    dontKnowId = rs.getInt("value");
                else if (rs.getString("key").equals("validation"))
                    validationId = rs.getInt("value");
            }
        } catch (SQLException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * One prepared statement is reused for two rows. Both rows are deleted first, so each key ends
     * up with exactly one value.
     */
    public static synchronized void saveUserAndPlayer(Context context, int userId, int playerId) {
        try {
            Connection c = DatabaseHelper.getConnection(context);
            c.createStatement().execute("DELETE FROM settings WHERE `key`='user' or `key`='player'");
            PreparedStatement statement = c.prepareStatement("INSERT INTO SETTINGS VALUES (?,?)");
            statement.setString(1, "user");
            statement.setInt(2, userId);
            statement.execute();
            statement.setString(1, "player");
            statement.setInt(2, playerId);
            statement.execute();
            new StringBuilder().append("user-player:").append(userId).append("**").append(playerId);

        } catch (SQLException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Marks every listed server_id as is_validate=-1. A failure on one id is ignored so the
     * remaining ids are still updated. A missing "ids" or "last" field throws JSONException to the
     * caller.
     */
    public final void saveNotKnownPlayers(JSONObject result) throws JSONException {
        try {
            Connection c = DatabaseHelper.getConnection(context);
            PreparedStatement statement = c.prepareStatement("UPDATE points set is_validate=-1 where server_id=?");
            JSONArray array = result.getJSONArray("ids");
            for (int i = 0; i < array.length(); i++) {
                try {
                    statement.setInt(1, array.getInt(i));
                    statement.execute();
                } catch (Exception exception) {
                }
            }
        } catch (SQLException exception) {
            exception.printStackTrace();
        }
        // Updates only the in-memory cursor, and even when the database step failed.
        // applyValidateResult persists it afterwards with saveDontKnowId.
        this.dontKnowId = result.getInt("last");
    }

    /**
     * Each DAO is created once per call and shared by every job of its entity type across all
     * packs. Every job has its own try block, so a bad job is logged and the rest still run. The
     * method returns the server's "finished" flag. An exception outside the job loop returns true.
     */
    public final synchronized boolean processPacks(JSONObject response) {
        boolean acquired = false;
        try {
            // The search index is held for the whole batch and released in finally, on both the
            // success and the error paths, once it was acquired.
            SearchIndex.INSTANCE.acquire(context);
            acquired = true;
            // org.json treats an absent key and JSON null the same way here. The jobs are skipped,
            // but user, player and finished are still read.
            if (!response.isNull("packs")) {
                PointStore pointStore = new PointStore(context);
                LayerDao layerDao = new LayerDao(context);
                CategoryDao categoryDao = new CategoryDao(context);
                LayerCategoryDao layerCategoryDao = new LayerCategoryDao(context);
                MetadataDao metadataDao = new MetadataDao(context);
                MetroLineDao metroLineDao = new MetroLineDao(context);
                MetroStationDao metroStationDao = new MetroStationDao(context);
                JSONArray packs = response.getJSONArray("packs");
                for (int i = 0; i < packs.length(); i++) {
                    // A pack without "jobs" throws outside the per-job try block. That ends the
                    // whole call through the outer catch, which returns true.
                    JSONArray jobs = packs.getJSONObject(i).getJSONArray("jobs");
                    for (int j = 0; j < jobs.length(); j++) {
                        if (jobs.isNull(j)) continue;
                        JSONObject job = jobs.getJSONObject(j);
                        try {
                            // valueOf needs the exact enum name. For an unknown action string it
                            // throws IllegalArgumentException, which the per-job catch logs before
                            // the loop moves to the next job.
                            BaseSyncHandler.Action action = BaseSyncHandler.Action.valueOf(job.getString("action"));
                            BaseSyncHandler handler = null;
                            // The first switch picks the handler and the second picks the store it
                            // writes to. A new Action needs a case in both switches.
                            switch (action) {
                                case A:
                                    handler = new PointInsertHandler(this.context);
                                    break;
                                case AT:
                                    handler = new PointSaveHandler(this.context);
                                    break;
                                case D:
                                    handler = new PointRemoveHandler(this.context);
                                    break;
                                case DT:
                                    handler = new LegacyPointRemoveHandler(this.context);
                                    break;
                                case AL:
                                    handler = new AddLayerHandler(this.context);
                                    break;
                                case EL:
                                    handler = new EditLayerHandler(this.context);
                                    break;
                                case DL:
                                    handler = new DeleteLayerHandler(this.context);
                                    break;
                                case AC:
                                    handler = new AddCategoryHandler(this.context);
                                    break;
                                case EC:
                                    handler = new EditCategoryHandler(this.context);
                                    break;
                                case DC:
                                    handler = new DeleteCategoryHandler(this.context);
                                    break;
                                case ALC:
                                    handler = new AddLayerCategoryHandler(this.context);
                                    break;
                                case DLC:
                                    handler = new DeleteLayerCategoryHandler(this.context);
                                    break;
                                case AM:
                                    handler = new AddMetadataHandler(this.context);
                                    break;
                                case EM:
                                    handler = new EditMetadataHandler(this.context);
                                    break;
                                case DM:
                                    handler = new DeleteMetadataHandler(this.context);
                                    break;
                                case AML:
                                    handler = new AddMetroLineHandler(this.context);
                                    break;
                                case DML:
                                    handler = new DeleteMetroLineHandler(this.context);
                                    break;
                                case AMS:
                                    handler = new AddMetroStationHandler(this.context);
                                    break;
                                case DMS:
                                    handler = new DeleteMetroStationHandler(this.context);
                                    break;
                            }
                            switch (action) {
                                case A:
                                case AT:
                                case D:
                                case DT:
                                    handler.handle(job.getJSONObject("data"), pointStore);
                                    break;
                                case AL:
                                case EL:
                                case DL:
                                    handler.handle(job.getJSONObject("data"), layerDao);
                                    break;
                                case AC:
                                case EC:
                                case DC:
                                    handler.handle(job.getJSONObject("data"), categoryDao);
                                    break;
                                case ALC:
                                case DLC:
                                    handler.handle(job.getJSONObject("data"), layerCategoryDao);
                                    break;
                                case AM:
                                case EM:
                                case DM:
                                    handler.handle(job.getJSONObject("data"), metadataDao);
                                    break;
                                case AML:
                                case DML:
                                    handler.handle(job.getJSONObject("data"), metroLineDao);
                                    break;
                                case AMS:
                                case DMS:
                                    handler.handle(job.getJSONObject("data"), metroStationDao);
                                    break;
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }
            }
            // The pair is read after the jobs have been applied. If "player" is missing, userId is
            // already replaced, and the exception path returns true.
            userId = response.getInt("user");
            playerId = response.getInt("player");
            // The sync state is reset to 0 only when the server says the packs are complete.
            if (response.getBoolean("finished")) {
                PreferenceStore.setSyncState(this.context, 0);
            }
            return response.getBoolean("finished");
        } catch (Exception exception) {
            exception.printStackTrace();
            // Returning true sends handlePacksResponse on to validation rather than asking for
            // another pack.
            return true;
        } finally {
            // The flag keeps release from running when acquire itself threw.
            if (acquired)
                SearchIndex.INSTANCE.release();
        }
    }

    /**
     * Order: validated ids are applied and validationId is saved before the not-known part runs.
     * If the not-known data is missing, validationId is already stored but dontKnowId is not.
     */
    public final void applyValidateResult(JSONObject result) throws JSONException {
        JSONObject res = result.getJSONObject("res");
        JSONObject data = res.getJSONObject("data");
        applyValidatedPlayers(data.getJSONObject("playersvalidated"));
        saveValidationId(this.context, validationId);
        saveNotKnownPlayers(data.getJSONObject("playersNotKnow"));
        saveDontKnowId(this.context, dontKnowId);
    }

    /**
     * Sets is_validate=1 for each id. Here an SQLException on one id ends the loop, so the later
     * ids are not updated. A JSONException from reading an id propagates to the caller.
     */
    public final void applyValidatedPlayers(JSONObject result) throws JSONException {
        try {
            Connection c = DatabaseHelper.getConnection(this.context);
            PreparedStatement statement = c.prepareStatement("UPDATE points set is_validate=1 where server_id=?");
            JSONArray array = result.getJSONArray("ids");
            for (int i = 0; i < array.length(); i++) {
                statement.setInt(1, array.getInt(i));
                statement.execute();
            }

        } catch (SQLException exception) {
            exception.printStackTrace();
        }
        // Read after the updates and assigned even when the database step failed.
        // applyValidateResult saves it next.
        this.validationId = result.getInt("last");
    }

    /**
     * Written to private preferences under pack_finished. Android's apply() commits the change in
     * the background.
     */
    public final void setPackFinished(boolean finished) {
        SharedPreferences preferences = context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pack_finished", finished);
        editor.apply();
    }

    /**
     * Returns the in-memory value, which the last processed pack response may have replaced.
     */
    public int getUserId() {
        return userId;
    }

    public int getPlayerId() {
        return playerId;
    }
}
