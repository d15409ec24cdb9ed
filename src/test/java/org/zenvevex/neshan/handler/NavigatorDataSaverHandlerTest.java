/*
 * Checks that NavigatorDataSaverHandler objects built on one application context read each other's
 * writes, and that clean() drops only the route.
 */
package org.zenvevex.neshan.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The navigator's state lives in one file shared by the screen and the services; the voice choice
 * outlives a finished navigation.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigatorDataSaverHandlerTest {

    @Test
    public void voiceChoiceOutlivesNavigation() {
        Context context = RuntimeEnvironment.getApplication();
        NavigatorDataSaverHandler navigator = new NavigatorDataSaverHandler(context);
        navigator.setRoute("{\"routes\":[]}");
        navigator.setActiveSound(false);
        navigator.setSpeaker("Ava");

        // A second object sees the route and speaker without any handoff, so the values are not
        // held only in the first object.
        NavigatorDataSaverHandler speech = new NavigatorDataSaverHandler(context);
        assertEquals("Ava", speech.getSpeaker());
        assertEquals("{\"routes\":[]}", speech.getRoute());

        // The cleaning object itself reports no route afterwards.
        navigator.clean();
        assertNull(navigator.getRoute());

        // A fresh object shows what clean() kept: the speaker and the false sound flag.
        NavigatorDataSaverHandler next = new NavigatorDataSaverHandler(context);
        assertEquals("Ava", next.getSpeaker());
        assertFalse(next.isActiveSound());
        assertNull(next.getRoute());
    }
}
