// Stand-in for the camera of the spherical panorama viewer library (not served by any registry):
// looking direction (pitch, yaw) and field of view in degrees, the field of view kept in range.
package panorama;

public class PanoramaCamera {
    private float pitch, yaw;
    private float fov = 90f, minFov = 30f, maxFov = 120f;

    public void setFovRange(float min, float max) {
        minFov = Math.min(min, max);
        maxFov = Math.max(min, max);
        setInitialFov(fov);
    }

    public void setInitialFov(float fov) {
        this.fov = Math.max(minFov, Math.min(maxFov, fov));
    }

    public void lookAt(float pitch, float yaw) {
        this.pitch = Math.max(-90f, Math.min(90f, pitch));
        this.yaw = ((yaw % 360f) + 360f) % 360f;
    }

    public float getPitch() { return pitch; }
    public float getYaw() { return yaw; }
    public float getFov() { return fov; }
}
