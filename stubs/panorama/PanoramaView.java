// Stand-in for the activity base of the spherical panorama viewer library (obfuscated in the app,
// not served by any registry). The renderer is a plain one: instead of an OpenGL sphere it draws
// the part of the equirectangular image the camera looks at, and the hotspots in view as dots;
// dragging turns the camera, a tap on a hotspot calls its handleClick, and the sensorial (here
// timed) rotation turns the yaw until stopped.
package panorama;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import hotspot.Hotspot;

public class PanoramaView extends Activity {
    private SphericalPanorama panorama;
    private SphereView sphereView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean rotating;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sphereView = new SphereView(this);
        setContentView(onContentViewCreated(sphereView));
    }

    /** The view that will be the content; subclasses may wrap it. */
    public View onContentViewCreated(View contentView) {
        return contentView;
    }

    public void setPanorama(SphericalPanorama panorama) {
        this.panorama = panorama;
        if (panorama != null) panorama.setChangeListener(() -> { if (sphereView != null) sphereView.postInvalidate(); });
        if (sphereView != null) sphereView.postInvalidate();
    }

    public SphericalPanorama getPanorama() { return panorama; }

    public void startSensorialRotation() {
        if (rotating) return;
        rotating = true;
        handler.post(rotation);
    }

    public void stopSensorialRotation() {
        rotating = false;
        handler.removeCallbacks(rotation);
    }

    public boolean isSensorialRotationRunning() { return rotating; }

    private final Runnable rotation = new Runnable() {
        @Override
        public void run() {
            if (!rotating || panorama == null) return;
            PanoramaCamera c = panorama.getCamera();
            c.lookAt(c.getPitch(), c.getYaw() + 1f);
            sphereView.invalidate();
            handler.postDelayed(this, 40);
        }
    };

    @Override
    protected void onDestroy() {
        stopSensorialRotation();
        super.onDestroy();
    }

    private final class SphereView extends View {
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private float lastX, lastY, downX, downY;

        SphereView(Context context) {
            super(context);
            setBackgroundColor(Color.BLACK);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (panorama == null || panorama.getImage() == null || panorama.getImage().getBitmap() == null) return;
            Bitmap b = panorama.getImage().getBitmap();
            PanoramaCamera c = panorama.getCamera();
            float hFov = c.getFov(), vFov = hFov * getHeight() / Math.max(1, getWidth());
            // the window of the equirectangular image (360 x 180 degrees) around the camera
            int w = (int) (b.getWidth() * hFov / 360f), h = (int) (b.getHeight() * Math.min(180f, vFov) / 180f);
            int cx = (int) (b.getWidth() * c.getYaw() / 360f), cy = (int) (b.getHeight() * (90f - c.getPitch()) / 180f);
            int top = Math.max(0, Math.min(b.getHeight() - h, cy - h / 2));
            int left = cx - w / 2;
            Rect dst = new Rect(0, 0, getWidth(), getHeight());
            if (left >= 0 && left + w <= b.getWidth()) {
                canvas.drawBitmap(b, new Rect(left, top, left + w, top + h), dst, paint);
            } else {
                // the window wraps around the image's seam: draw it in two parts
                int l = ((left % b.getWidth()) + b.getWidth()) % b.getWidth();
                int firstW = b.getWidth() - l;
                int split = getWidth() * firstW / Math.max(1, w);
                canvas.drawBitmap(b, new Rect(l, top, b.getWidth(), top + h), new Rect(0, 0, split, getHeight()), paint);
                canvas.drawBitmap(b, new Rect(0, top, w - firstW, top + h), new Rect(split, 0, getWidth(), getHeight()), paint);
            }
            Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
            dot.setColor(Color.WHITE);
            for (Hotspot hs : panorama.getHotspots()) {
                float[] p = screenPoint(hs);
                if (p != null) canvas.drawCircle(p[0], p[1], Math.max(8f, hs.getWidth() * getWidth() / 2f), dot);
            }
        }

        private float[] screenPoint(Hotspot hs) {
            PanoramaCamera c = panorama.getCamera();
            float hFov = c.getFov(), vFov = hFov * getHeight() / Math.max(1, getWidth());
            float dYaw = ((hs.getAth() - c.getYaw() + 540f) % 360f) - 180f;
            float dPitch = hs.getAtv() - c.getPitch();
            if (Math.abs(dYaw) > hFov / 2 || Math.abs(dPitch) > vFov / 2) return null;
            return new float[]{getWidth() / 2f + dYaw / hFov * getWidth(), getHeight() / 2f - dPitch / vFov * getHeight()};
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            if (panorama == null) return false;
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = downX = e.getX();
                    lastY = downY = e.getY();
                    return true;
                case MotionEvent.ACTION_MOVE:
                    PanoramaCamera c = panorama.getCamera();
                    float degPerPx = c.getFov() / Math.max(1, getWidth());
                    c.lookAt(c.getPitch() + (e.getY() - lastY) * degPerPx, c.getYaw() - (e.getX() - lastX) * degPerPx);
                    lastX = e.getX();
                    lastY = e.getY();
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                    if (Math.abs(e.getX() - downX) < 10 && Math.abs(e.getY() - downY) < 10) {
                        for (Hotspot hs : panorama.getHotspots()) {
                            float[] p = screenPoint(hs);
                            float r = Math.max(24f, hs.getWidth() * getWidth());
                            if (p != null && Math.hypot(p[0] - e.getX(), p[1] - e.getY()) <= r) {
                                hs.handleClick(this);
                                break;
                            }
                        }
                        performClick();
                    }
                    return true;
                default:
                    return super.onTouchEvent(e);
            }
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }
}
