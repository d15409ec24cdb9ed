// Stand-in for the hotspot class of the spherical panorama viewer library (not served by any
// registry): a clickable marker placed on the sphere at a pitch (atv) and yaw (ath) in degrees,
// its size given as a fraction of the view.
package hotspot;

import texture.Texture;

public class Hotspot {
    private final long identifier;
    private final Texture image;
    private final float atv, ath, width, height;

    public Hotspot(long identifier, Texture image, float atv, float ath, float width, float height) {
        this.identifier = identifier;
        this.image = image;
        this.atv = atv;
        this.ath = ath;
        this.width = width;
        this.height = height;
    }

    public long getIdentifier() { return identifier; }
    public Texture getImage() { return image; }
    public float getAtv() { return atv; }
    public float getAth() { return ath; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }

    /** Called with the clicked view; true when the click was taken. */
    public boolean handleClick(Object object) {
        return true;
    }
}
