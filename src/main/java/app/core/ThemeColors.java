/*
 * Holds the app's primary theme color as an opaque RGB int.
 */
package app.core;

import android.graphics.Color;

public class ThemeColors {

    /**
     * Коралл
     */
    public final static int PRIMARY_COLOR = Color.rgb(210, 100, 80);

}
