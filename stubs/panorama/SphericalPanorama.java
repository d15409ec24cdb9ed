// Stand-in for the spherical panorama of the viewer library (obfuscated in the app, not served by
// any registry): the current equirectangular image, the hotspots on it and the camera.
package panorama;

import java.util.ArrayList;
import java.util.List;

import hotspot.Hotspot;

public class SphericalPanorama {
    private final PanoramaCamera camera = new PanoramaCamera();
    private final List<Hotspot> hotspots = new ArrayList<>();
    private PanoramaImage image;
    private Runnable changeListener;

    public void addHotspot(Hotspot hotspot) {
        hotspots.add(hotspot);
        changed();
    }

    public List<Hotspot> getHotspots() { return hotspots; }

    public PanoramaCamera getCamera() { return camera; }

    public void setImage(PanoramaImage image) {
        this.image = image;
        changed();
    }

    public PanoramaImage getImage() { return image; }

    void setChangeListener(Runnable listener) { changeListener = listener; }

    private void changed() {
        if (changeListener != null) changeListener.run();
    }
}
