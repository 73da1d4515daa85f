/*
 * Reads colours and resource ids out of Android themes, and a few layout resources. Every colour
 * lookup goes through getColor, which resolves one attribute through a TypedArray and recycles it.
 * obtainTheme builds a new theme from the context's own theme plus an overlay style, and that
 * theme can then be passed to getTextColor or getIconColor.
 */
package com.dorvezo.cazzu;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and resources from themes: the screen's own theme, or a theme such as the one its
 * toolbar_theme attribute names, and the resources that switch lists to a column layout.
 */
public final class ThemeUtils {

    /**
     * The colour a theme attribute of the context holds, e.g. R.attr.colorPrimary. 0 when the theme
     * lacks it.
     */
    public static int getColorAttr(Context context, int attr) {
        // An absent attribute and a colour whose value is 0 both come back as 0, so callers cannot
        // tell them apart.
        return getColor(context.getTheme(), attr, 0);
    }

    /**
     * The resource id a theme attribute of the context names, e.g. the style of R.attr.toolbar_theme.
     * 0 when the theme lacks it.
     */
    public static int getResourceIdAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true a reference is followed to its end, so an attribute pointing at a
        // style yields that style's id.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context's theme with the given style applied over it.
     */
    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copies the context's theme into the new one first, so the overlay never changes the
        // context's own theme.
        theme.setTo(context.getTheme());
        // force true lets the style override attributes that the copied theme already sets.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The theme's primary text colour.
     */
    public static int getTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, 0);
    }

    /**
     * The colour of an inactive icon: the theme's secondary text colour, or fallbackColor when the
     * theme has none.
     */
    public static int getIconColor(Resources.Theme theme, int fallbackColor) {
        return getColor(theme, android.R.attr.textColorSecondary, fallbackColor);
    }

    /**
     * The width in pixels that a column of a column layout aims at.
     */
    public static int getColumnWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.column_width);
    }

    /**
     * True where lists are laid out in columns (wide screens).
     */
    public static boolean usesColumnLayout(Context context) {
        return context.getResources().getBoolean(R.bool.column_layout);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray values = theme.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, defaultColor);
        // Recycling returns the array to the framework's pool, so it must not be read after this.
        values.recycle();
        return color;
    }
}
