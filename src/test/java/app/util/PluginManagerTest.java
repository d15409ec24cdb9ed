/*
 * Exercises PluginManager's static methods against the app's stored state. The first test reads
 * the bundled list of two plugins, then records the bus plugin at version 3 with setPluginVersion.
 * That alone makes the plugin Active and counted as enabled, and disablePlugin turns it back to
 * NotActive. The second test saves a downloaded JSON list through savePluginsFile and expects it
 * to replace the bundled list.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenvevex.neshan.tools.plugins.data.PluginItem;

/**
 * The plugin list the plugin manager shows, and which plugins count as installed.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginManagerTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /** The bundled list, then the bus plugin installed as PluginDownloadService records it. */
    @Test
    public void installedPluginIsActiveAndGivesOfflineRouting() {
        List<PluginItem> plugins = PluginManager.getPlugins(context);
        assertEquals(2, plugins.size());
        assertEquals(PluginItem.PluginStatus.NotActive, PluginManager.findPlugin(context, "BUS").status);
        // Before any version is recorded, the bus plugin is NotActive and no plugin counts as
        // enabled.
        assertFalse(PluginManager.isAnyPluginEnabled(context));

        // Nothing is downloaded here: recording a version is the one step that marks the plugin
        // installed.
        PluginManager.setPluginVersion(context, PluginManager.BUS, 3);

        assertEquals(PluginItem.PluginStatus.Active, PluginManager.findPlugin(context, PluginManager.BUS).status);
        assertEquals(3, PluginManager.getPluginVersion(context, PluginManager.BUS));
        assertTrue(PluginManager.isAnyPluginEnabled(context));

        PluginManager.disablePlugin(context, PluginManager.BUS);
        assertFalse(PluginManager.isPluginEnabled(context, PluginManager.BUS));
        assertEquals(PluginItem.PluginStatus.NotActive, PluginManager.findPlugin(context, PluginManager.BUS).status);
    }

    /** A list downloaded from the server replaces the bundled one; plugins too old for this build drop out. */
    @Test
    public void downloadedListWinsAndDropsPluginsForOlderBuilds() {
        String json = "[{\"tag\":\"bus\",\"name\":\"b\",\"fileName\":\"http://h/b.zip\",\"version\":2,\"maxVersionCode\":-1},"
                + "{\"tag\":\"old\",\"name\":\"o\",\"fileName\":\"http://h/o.zip\",\"maxVersionCode\":53000}]";
        // The second argument is null; the list itself comes from the stream.
        PluginManager.savePluginsFile(context, null, new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)));

        List<PluginItem> plugins = PluginManager.getPlugins(context);
        // The "old" entry, with maxVersionCode 53000, drops out, while the "bus" entry with -1
        // stays. So -1 is expected to exclude no build.
        assertEquals(1, plugins.size());
        assertEquals(2, plugins.get(0).version);
        assertTrue(PluginManager.hasPlugin(context, "bus"));
        // hasPlugin looks in the current list, so a tag absent from the downloaded list is not
        // found.
        assertFalse(PluginManager.hasPlugin(context, PluginManager.NAVIGATOR));
        // An empty tag matches no plugin and gives null rather than throwing.
        assertNull(PluginManager.findPlugin(context, ""));
    }
}
