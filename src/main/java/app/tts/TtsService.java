/*
 * Retrofit GET to the tts endpoint with string and voice queries, returning the raw body.
 */
package app.tts;

import retrofit2.http.GET;
import retrofit2.http.Query;

import okhttp3.ResponseBody;

public interface TtsService {
    @GET("tts")
    retrofit2.Call<ResponseBody> fetchSpeech(@Query("string") String string,@Query("voice")String voice);
}
