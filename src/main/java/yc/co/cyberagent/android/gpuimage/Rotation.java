package yc.co.cyberagent.android.gpuimage;

/**
 * Clockwise rotation of the picture, in right angles.
 */
public enum Rotation {
    NORMAL, ROTATION_90, ROTATION_180, ROTATION_270;

    /**
     * Maps 0, 90, 180, 270 (and 360, a full turn) to a rotation; other angles are not right
     * angles and are refused.
     */
    public static Rotation fromInt(int rotation) {
        // Only these exact values are accepted: -90 or 450 throw rather than wrap around.
        switch (rotation) {
            case 0:
            case 360:
                return NORMAL;
            case 90:
                return ROTATION_90;
            case 180:
                return ROTATION_180;
            case 270:
                return ROTATION_270;
            default:
                throw new IllegalStateException(rotation + " is an unknown rotation");
        }
    }
}
