/*
 * Serializable record of one plugin, its version range and install state, held in public mutable
 * fields; a new item starts NotActive, as dataBaseAdder, at version 1 with progress 0.
 */
package org.zenvevex.neshan.tools.plugins.data;

import java.io.Serializable;

public class PluginItem implements Serializable {

    public enum PluginStatus {
        NotActive, Downloading, Active
    }

    public String tag, name, fileName, description;
    public int version = 1;
    public int minVersionCode, maxVersionCode;
    public String minVersionName;
    public PluginStatus status = PluginStatus.NotActive;
    public PluginItemType type = PluginItemType.dataBaseAdder;
    public int progress = 0;

}
