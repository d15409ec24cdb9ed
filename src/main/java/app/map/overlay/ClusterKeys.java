/*
 * Defines metadata key names for a clustered flag and for min and max values.
 */
package app.map.overlay;

import com.rallevia.layers.ClusterElementBuilder;

public class ClusterKeys extends ClusterElementBuilder {

    public static String IS_CLUSTERED = "is_clustered";

    public static String MIN_KEY = "min";
    public static String MAX_KEY = "max";

}
