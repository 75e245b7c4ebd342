/*
 * Chooses black or white as a contrasting color for the given color, based on its weighted
 * brightness.
 */
package br.fgv.fgv.util;

import android.graphics.Color;

public class ColorUtils {

    public static int contrastColor(int color ) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        // Example: white gives factor 0, so black is returned; pure black gives 1, so white is
        // returned.
        double factor = 1 - ( 0.299 * red + 0.587 * green + 0.114 * blue)/255;

        // Perform a little boost
        factor = factor < .5 ? 0 : 255;

        return Color.rgb( (int) factor, (int) factor, (int) factor);
    }
}
