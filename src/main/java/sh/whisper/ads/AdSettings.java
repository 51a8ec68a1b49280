/*
 * Holds one ad slot's display settings: whether it is enabled, its orientation and display mode,
 * and a layout of size, offsets, anchor position and a closeable flag that setLayout sets
 * together. The nested enums parse strings leniently, each falling back to a fixed default instead
 * of failing.
 */
package sh.whisper.ads;

class AdSettings {
    enum Orientation {
        PORTRAIT, LANDSCAPE, NONE;

        /**
         * Matches names case-insensitively, so "landscape" gives LANDSCAPE; null or an unknown
         * string such as "diagonal" gives NONE.
         */
        public static Orientation fromString(String s) {
            Orientation[] vals = values();
            for (Orientation val : vals) {
                if (val.toString().equalsIgnoreCase(s)) {
                    return val;
                }
            }
            return NONE;
        }
    };

    enum Position {
        TOP_LEFT, TOP_CENTER, TOP_RIGHT,
        CENTER,
        BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT;

        /**
         * Same case-insensitive lookup as Orientation, but null or an unmatched string falls back
         * to TOP_RIGHT, since Position has no NONE constant.
         */
        public static Position fromString(String s) {
            Position[] vals = values();
            for (Position val : vals) {
                if (val.toString().equalsIgnoreCase(s)) {
                    return val;
                }
            }

            return TOP_RIGHT;
        }
    }

    enum DisplayMode {
        INLINE, INTERSTITIAL
    }

    private boolean enabled;
    private Orientation orientation = Orientation.NONE;

    private DisplayMode displayMode = DisplayMode.INLINE;

    private int width;
    private int height;
    private int offsetX;
    private int offsetY;
    /**
     * Stays null until setLayout is called.
     */
    private Position position;
    private boolean closeable;

    boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    Orientation getOrientation() {
        return orientation;
    }

    void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    /**
     * Overwrites all six layout fields in one call, so callers must pass every value even when
     * changing only one.
     */
    void setLayout(int width, int height, int offsetX, int offsetY, Position position, boolean closeable) {
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.position = position;
        this.closeable = closeable;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    int getOffsetX() {
        return offsetX;
    }

    int getOffsetY() {
        return offsetY;
    }

    Position getPosition() {
        return position;
    }

    DisplayMode getDisplayMode() {
        return displayMode;
    }

    void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }
}
