/*
 * Produces a blurred bitmap by shrinking the source to 40% in each dimension and then running two
 * box-blur passes over its pixel array. The first pass runs along the rows and the second along
 * the columns. Shrinking first cuts the work and widens the blur relative to the image.
 */
package com.evvivia.swp.AnimatedAlerts;

import android.content.Context;
import android.graphics.Bitmap;

public class BlurBitMap {
    private static final float SCALE = 0.4f;
    private static final int RADIUS = 8;

    // A blurred copy of the image: scaled down, box-blurred across then down, in plain Java
    public static Bitmap blur(Context context, Bitmap image) {
        // Each side is scaled by SCALE and rounded, but is never below 1, so the pixel array is
        // never empty. For example, a 3 by 2 image gives round(1.2)=1 by round(0.8)=1.
        int w = Math.max(1, Math.round(image.getWidth() * SCALE));
        int h = Math.max(1, Math.round(image.getHeight() * SCALE));
        // The copy is mutable, which setPixels requires. It is also ARGB_8888, which fixes the
        // channel layout that pass unpacks.
        Bitmap out = Bitmap.createScaledBitmap(image, w, h, true).copy(Bitmap.Config.ARGB_8888, true);
        int[] px = new int[w * h];
        out.getPixels(px, 0, w, 0, 0, w, h);
        // In the first pass, len is the width, step 1 moves along a row and lineStep w jumps to
        // the next row. The second pass swaps these so that it walks each column, and together the
        // two passes give a square box blur.
        px = pass(px, w, h, 1, w);
        px = pass(px, h, w, w, 1);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    // averages each pixel with its RADIUS neighbours on either side along one direction
    private static int[] pass(int[] src, int len, int lines, int step, int lineStep) {
        // Results go to a separate array, so every average reads only values from the previous
        // stage, never ones already blurred in this pass.
        int[] dst = new int[src.length];
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                // The window is clipped at both ends, so fewer pixels are averaged near an edge.
                // With RADIUS 8, the first pixel of a line averages positions 0 to 8 (9 values),
                // while an interior pixel averages 17.
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(len - 1, i + RADIUS); k++) {
                    int c = src[base + k * step];
                    // Alpha is taken with an unsigned shift, so a fully opaque pixel adds 255
                    // rather than -1.
                    a += c >>> 24; r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
                    n++;
                }
                // Integer division truncates each channel average, and no average exceeds 255, so
                // the channels repack without overlapping.
                dst[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return dst;
    }
}
