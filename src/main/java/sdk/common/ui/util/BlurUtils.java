package sdk.common.ui.util;

import android.graphics.Bitmap;

public class BlurUtils {

    /**
     * Returns a new bitmap blurred with a box of the given radius, one pass across and one down;
     * the source is left as it was.
     */
    public static Bitmap blur(Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        int[] transposed = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        blurRows(pixels, transposed, width, height, radius);
        blurRows(transposed, pixels, height, width, radius);
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /**
     * Averages each row of src (width by height) over 2 * radius + 1 pixels, the edge pixels
     * repeated past the ends, and writes the result transposed into dst.
     */
    private static void blurRows(int[] src, int[] dst, int width, int height, int radius) {
        int size = 2 * radius + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            int[] sums = new int[4];
            for (int i = -radius; i <= radius; i++) {
                add(sums, src[row + Math.min(Math.max(i, 0), width - 1)], 1);
            }
            for (int x = 0; x < width; x++) {
                dst[x * height + y] = (sums[0] / size) << 24 | (sums[1] / size) << 16
                        | (sums[2] / size) << 8 | sums[3] / size;
                add(sums, src[row + Math.min(x + radius + 1, width - 1)], 1);
                add(sums, src[row + Math.max(x - radius, 0)], -1);
            }
        }
    }

    private static void add(int[] sums, int color, int sign) {
        for (int channel = 0; channel < 4; channel++) {
            sums[channel] += sign * (color >>> (24 - 8 * channel) & 0xff);
        }
    }
}
