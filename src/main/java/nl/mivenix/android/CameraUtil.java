package nl.mivenix.android;

import android.hardware.Camera;

import java.util.ArrayList;
import java.util.List;

/** Camera helpers shared by the recording and the video call screens. */
public final class CameraUtil {
    private static final double ASPECT_TOLERANCE = 0.1;

    private CameraUtil() {
    }

    /**
     * Picks the preview size for recording at w x h: among the preview sizes the camera can also
     * record (all preview sizes when it reports no video sizes, or none match), the one of w/h's
     * aspect ratio whose height is nearest h; when no size has that ratio, the nearest height.
     */
    public static Camera.Size getOptimalVideoSize(List<Camera.Size> supportedVideoSizes,
            List<Camera.Size> previewSizes, int w, int h) {
        List<Camera.Size> candidates = previewSizes;
        if (supportedVideoSizes != null) {
            List<Camera.Size> both = new ArrayList<>(previewSizes);
            both.retainAll(supportedVideoSizes);
            if (!both.isEmpty()) {
                candidates = both;
            }
        }
        double targetRatio = (double) w / h;
        Camera.Size best = null;
        for (int pass = 0; pass < 2 && best == null; pass++) {
            for (Camera.Size size : candidates) {
                boolean sameRatio = Math.abs((double) size.width / size.height - targetRatio) <= ASPECT_TOLERANCE;
                if ((pass == 1 || sameRatio)
                        && (best == null || Math.abs(size.height - h) < Math.abs(best.height - h))) {
                    best = size;
                }
            }
        }
        return best;
    }
}
