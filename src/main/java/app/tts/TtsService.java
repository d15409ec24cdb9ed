package app.tts;

import hc.f_2;
import hc.t_2;

import z6.c0_2;

/**
 * Fetches synthesized speech for the given text and voice as query parameters.
 */
public interface TtsService {
    @f_2("tts")
    fc.b_2<c0_2> fetchSpeech(@t_2("string") String string,@t_2("voice")String voice);
}
