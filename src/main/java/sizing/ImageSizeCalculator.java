package sizing;

/**
 * Box sizes that keep a requested proportion inside the screen.
 */
public final class ImageSizeCalculator {

    private ImageSizeCalculator() {
    }

    /**
     * Returns {width, height} of the largest box with the proportion w:h that fits inside
     * screenW x screenH: the side that limits the box gets the full screen size, the other is
     * rounded down.
     */
    public static int[] fitToScreen(float w, float h, float screenW, float screenH) {
        if (w * screenH >= h * screenW) {
            return new int[]{(int) screenW, (int) (screenW * h / w)};
        }
        return new int[]{(int) (screenH * w / h), (int) screenH};
    }
}
