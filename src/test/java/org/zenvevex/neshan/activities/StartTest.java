package org.zenvevex.neshan.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zenvevex.map.traffic.mashhad.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void localServer() throws Exception {
        AppStart.useLocalServer();
    }

    @Test
    public void launcherOpensTheMapScreen() throws Exception {
        MainActivity2 main = AppStart.launch();
        assertEquals(Lifecycle.State.RESUMED, main.getLifecycle().getCurrentState());
        assertTrue(main.findViewById(R.id.mvMain).isShown());
        assertTrue(main.findViewById(R.id.tvSearch).isShown());
    }
}
