/*
 * Turns text into speech audio fetched from a remote TTS endpoint, keeps each result as a file in
 * a speech folder under the app's cache directory, and plays it with MediaPlayer. Callers start
 * the service through readImmediately or requestCache. onHandleIntent routes these to readAloud or
 * cache, and both call synthesize, which either plays from the cache or downloads, saves and then
 * plays. The "TTS" shared preferences hold a last-use time for each file, a count of tracked files
 * that triggers trimCache, and the time of the last playback, so an older request never interrupts
 * a newer one.
 */
package org.zenvevex.neshan.speech;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

import retrofit2.converter.gson.GsonConverterFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import app.tts.TtsRequest;
import app.tts.TtsService;

import org.zenvevex.neshan.handler.NavigatorDataSaverHandler;

import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;

import app.util2.StringUtils;

public class TextToSpeechService extends IntentService {
    private static final String ACTION_CACHE = "org.zenvevex.mocklocation.action.CACHE";
    private static final String ACTION_READ_IMMEDIATELY = "org.zenvevex.mocklocation.action.READ_IMMEDIATELY";
    private static final String EXTRA_TEXT = "org.zenvevex.mocklocation.extra.TEXT";
    /**
     * Supplies the speaker name. It is created and loaded on the first handled intent, so cache
     * and readAloud depend on it being set before they run.
     */
    public NavigatorDataSaverHandler dataSaverHandler;
    /**
     * The single active player. playAudio replaces it, and it is released on completion or in
     * stopService.
     */
    public MediaPlayer mediaPlayer;

    /**
     * Built on the first network fetch and reused afterwards, together with httpClient.
     */
    public Retrofit retrofit;
    public OkHttpClient httpClient;


    public TextToSpeechService() {
        super("TextToSpeechService");
    }

    /**
     * Starts the service with the read action, so the text is spoken once its audio is cached or
     * downloaded, subject to canPlayNow.
     */
    public static void readImmediately(Context context, String text) {
        Intent intent = new Intent(context, TextToSpeechService.class);
        intent.setAction(ACTION_READ_IMMEDIATELY);
        intent.putExtra(EXTRA_TEXT, text);
        context.startService(intent);
    }

    /**
     * Starts the service so it downloads and stores the audio for the text without playing it.
     */
    public static void requestCache(Context context, String text) {
        Intent intent = new Intent(context, TextToSpeechService.class);
        intent.setAction(ACTION_CACHE);
        intent.putExtra(EXTRA_TEXT, text);
        context.startService(intent);
    }

    /**
     * Uses the locally cached speech file if there is one, playing it when requested.
     * Returns whether the cached file was found.
     */
    public final synchronized boolean loadFromCache(String fileName, boolean play, long playTime) {
        // The speech folder is created on demand; if it neither exists nor can be made, the method
        // reports a miss.
        File cacheDir = new File(getCacheDir().getAbsolutePath() + "/speech");
        if (cacheDir.exists() || cacheDir.mkdir()) {
            // check if we have this voice output cached locally
            File cachedVoice = new File(cacheDir + "/" + fileName);
            if (cachedVoice.exists()) {
                try {
                    // Refreshing the last-use time keeps this file away from the oldest entries
                    // that trimCache deletes.
                    updateFileTimestamp(fileName);
                    if (play)
                        playAudio(cachedVoice, playTime);
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    // A playback failure counts as a miss, so synthesize falls back to downloading
                    // the audio again.
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Orders playbacks by request time and drops any request older than the last one played. For
     * example, if request A at 1000 waits on the network while request B at 2000 plays from cache,
     * lastPlay becomes 2000 and A is skipped when its audio arrives. Equal times are allowed.
     */
    public final synchronized boolean canPlayNow(long playTime) {
        SharedPreferences prefs = getSharedPreferences("TTS", MODE_PRIVATE);
        long lastTimePlayed = prefs.getLong("lastPlay", 0);
        if (lastTimePlayed > playTime) {
            return false;
        }
        prefs.edit().putLong("lastPlay", playTime).apply();

        return true;

    }

    public final void synthesize(String text, boolean play, String speaker) {
        // The cache file name is the hash of the text. The ava speaker gets a trailing underscore,
        // so both speakers' audio for the same text is kept apart.
        final String fileName_ = StringUtils.hash(text);
        String fileName = speaker.equalsIgnoreCase("ava") ? fileName_ + "_" : fileName_;
        // Taken before any cache lookup or download, so the request's place in playback order is
        // fixed at the moment it is made.
        final long playTime = System.currentTimeMillis();

        if (loadFromCache(fileName, play, playTime)) {
            return;
        }

        // One client and one Retrofit instance are built on first use and shared by later calls,
        // with a 10 second connect timeout and a 60 second read timeout.
        if (retrofit == null) {
            httpClient = new OkHttpClient.Builder()
                    .readTimeout(60, TimeUnit.SECONDS)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .build();

            retrofit = new Retrofit.Builder()
                    .baseUrl("http://tts.speech.example/")
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient)
                    .build();
        }
        retrofit.create(TtsService.class)
                .fetchSpeech(new TtsRequest(text).string, speaker)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        try {
                            ResponseBody body = response.body();

                            // Retrofit leaves the body null for unsuccessful responses, so those
                            // responses are dropped without caching or playing.
                            if (body != null) {
                                // save voice output to cache
                                File f = saveToCache(TextToSpeechService.this, body.byteStream(), fileName);
                                // Registers the new file in the usage records, which may run
                                // trimCache once enough files are tracked.
                                markFileUsed(TextToSpeechService.this, fileName);
                                // Plays with the original request time, so canPlayNow drops this
                                // audio if a newer phrase has started in the meantime.
                                if (play)
                                    playFile(TextToSpeechService.this, f, playTime);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable e) {
                        e.printStackTrace();
                    }
                });

    }

    public final void cache(String text) {
        synthesize(text, false, dataSaverHandler.speaker);
    }

    public final void readAloud(String text) {
        synthesize(text, true, dataSaverHandler.getSpeaker());
    }

    /**
     * Records the current time as the file's last use. The -1 default marks a file that is not yet
     * tracked; only then is key_count raised. trimCache runs when the count read before the
     * increment is over 200, so a count of 201 is stored as 202 and triggers a trim.
     */
    public final synchronized void updateFileTimestamp(String fileName) {


        SharedPreferences prefs = getSharedPreferences("TTS", MODE_PRIVATE);

        long fileUsageTime = prefs.getLong("file_" + fileName, -1);

        if (fileUsageTime == -1) { // file doesn't exist in shared prefs
            int keysInPrefs = prefs.getInt("key_count", 0);

            prefs.edit()
                    .putLong("file_" + fileName, System.currentTimeMillis())
                    .putInt("key_count", keysInPrefs + 1)
                    .apply();

            if (keysInPrefs > 200) {
                trimCache();
            }
        } else {
            prefs.edit().putLong("file_" + fileName, System.currentTimeMillis()).apply();
        }
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Built on the first handled intent and then reused, since cache and readAloud read the
        // speaker from it.
        if (dataSaverHandler == null) {
            dataSaverHandler = new NavigatorDataSaverHandler(getBaseContext());
            dataSaverHandler.load();
        }

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_READ_IMMEDIATELY.equals(action)) {
                final String text = intent.getStringExtra(EXTRA_TEXT);
                readAloud(text);
            } else if (ACTION_CACHE.equals(action)) {
                final String text = intent.getStringExtra(EXTRA_TEXT);
                cache(text);
            }
        }
    }

    /**
     * Handles the intent directly instead of passing it to IntentService's worker queue, so
     * synthesis starts on the thread that delivers start commands. START_STICKY lets the system
     * restart the service with a null intent, which onHandleIntent ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onHandleIntent(intent);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Plays one file at a time. Any current player is stopped and released before the call check,
     * so a new request silences the previous phrase even when nothing new plays during a phone
     * call.
     */
    public final synchronized void playAudio(File f, long scheduledPlayTime) throws IOException {
        if (!canPlayNow(scheduledPlayTime)) {
            return;
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        boolean isPhoneBusy = ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getMode() == AudioManager.MODE_IN_CALL;

        if (isPhoneBusy) {
            return;
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(TextToSpeechService.this, Uri.fromFile(f));
        mediaPlayer.setOnCompletionListener(this::onPlaybackFinished);
        mediaPlayer.setOnErrorListener(this::onPlaybackError);
        // prepare runs synchronously, so the file is ready before start; an IOException here
        // propagates to the caller.
        mediaPlayer.prepare();
        mediaPlayer.start();
    }

    private void onPlaybackFinished(MediaPlayer mp) {
        mp.release();
        mediaPlayer = null;
    }

    /**
     * Returning false makes MediaPlayer call the completion listener, which releases the player.
     */
    private boolean onPlaybackError(MediaPlayer mediaPlayer, int i, int i1) {
        return false;
    }

    /**
     * key_count is lowered only when the delete succeeds.
     */
    public final synchronized void deleteCachedFile(String fileName) {
        File cachedFile = new File(getCacheDir().getAbsolutePath() + "/speech/" + fileName);
        if (cachedFile.delete()) {
            // reduce key count
            SharedPreferences prefs = getSharedPreferences("TTS", MODE_PRIVATE);
            int keysInPrefs = prefs.getInt("key_count", 0);
            prefs.edit().putInt("key_count", keysInPrefs - 1).apply();
        }
    }

    /**
     * Releases the active player before delegating to the parent.
     */
    @Override
    public boolean stopService(Intent name) {

        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        return super.stopService(name);
    }

    /**
     * Keeps the 133 most recently used files. Entries with the file_ prefix go into a queue
     * ordered by ascending last-use time, and the oldest are polled and deleted until 133 remain.
     * With 202 tracked files, the 69 oldest are removed.
     */
    public final void trimCache() {
        SharedPreferences prefs = getSharedPreferences("TTS", MODE_PRIVATE);

        Queue<Map.Entry<String, Long>> queue = new PriorityQueue<>(200, (t1, t2) -> t1.getValue().compareTo(t2.getValue()));

        Map<String, Long> pairs = (Map<String, Long>) prefs.getAll();
        for (Map.Entry<String, Long> e : pairs.entrySet()) {
            if (e.getKey().startsWith("file_")) {
                queue.add(e);
            }
        }

        while (queue.size() > 133) {
            Map.Entry<String, Long> entry = queue.poll();
            deleteCachedFile(entry.getKey().substring("file_".length()));
        }
    }

    /**
     * Static forwarder used by the network callback. It and the two below only call the matching
     * instance method.
     */
    public static File saveToCache(TextToSpeechService textToSpeechService, InputStream content, String fileName) throws IOException {
        return textToSpeechService.writeStream(content, fileName);
    }

    /**
     * Copies the stream in 1 KB chunks into the speech folder, replacing any file of the same
     * name. On a read or write error the partial file is closed and deleted before the exception
     * is rethrown, so a broken download never looks like a cache hit.
     */
    public final File writeStream(InputStream inStream, String fileName) throws IOException {
        File file = new File(getCacheDir().getAbsolutePath() + "/speech/" + fileName);
        FileOutputStream outStream = new FileOutputStream(file);
        byte[] buffer = new byte[1024];
        int bytesRead;
        try {
            while ((bytesRead = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, bytesRead);
            }
        } catch (IOException e) {
            try {
                outStream.close();
            } finally {
                file.delete();
            }
            throw e;
        }
        outStream.close();
        return file;
    }

    public static void markFileUsed(TextToSpeechService textToSpeechService, String fileName) {
        textToSpeechService.updateFileTimestamp(fileName);
    }

    public static void playFile(TextToSpeechService textToSpeechService, File f, long scheduledPlayTime) throws IOException {
        textToSpeechService.playAudio(f, scheduledPlayTime);
    }


}
