/*
 * Static helpers that read values from a context's theme: a resource id, a color, the primary text
 * color, and a color faded by the theme's disabled alpha. Each lookup resolves against the theme
 * of the context it is given, so a context returned by wrapTheme answers with the wrapped theme's
 * values.
 */
package com.selvavel.baqarah;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

public final class ThemeAttributes {
    private ThemeAttributes() {
    }

    /** The resource id the theme gives the attribute, or 0 when it gives none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so the reference is not followed: the type stays TYPE_REFERENCE
        // and data holds the resource id, while a literal value such as an inline color gives 0.
        return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE
                ? value.data : 0;
    }

    /** The color the theme gives the attribute, or transparent when it gives none. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, Color.TRANSPARENT);
        // The TypedArray must be recycled once its value has been read, which is why the color is
        // copied into a local first.
        a.recycle();
        return color;
    }

    public static Context wrapTheme(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /** The theme's primary text color. */
    public static int getTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The color for controls that are off: the given color at the theme's disabled alpha. */
    public static int getTintColor(Context context, int color) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // Only the alpha channel changes. For example, 0xFF336699 at a disabledAlpha of 0.5 gets
        // alpha round(255 × 0.5) = 128 and keeps the same red, green and blue; a theme without
        // disabledAlpha falls back to 0.5.
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }
}
