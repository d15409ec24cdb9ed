/*
 * Defines three zoom bands, each with a minimum and maximum zoom.
 */
package app.model2;

public enum ZoomLevel {
    Level1(11, 20),
    Level2(12.5f, 20),
    Level3(16, 20);

    private float minZoom, maxZoom;

    /**
     * Takes maxZoom first: Level2(12.5f, 20) gives getMaxZoom 12.5 and getMinZoom 20.
     */
    ZoomLevel(float maxZoom, float minZoom){
        this.maxZoom = maxZoom;
        this.minZoom = minZoom;
    }


    public float getMaxZoom() {
        return maxZoom;
    }

    public float getMinZoom() {
        return minZoom;
    }
}
