/*
 * Static helpers that read attributes through Resources.Theme. Every colour read goes through
 * colorOf, which returns a caller-given fallback when the theme has no usable value. themeOf
 * builds a separate theme, so the styles it applies never change the context's own theme. blend
 * and contrastColor both work on such a theme.
 */
package com.beldemex.jefactorymp3;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from themes, for tinting the playback controls to match the toolbar.
 */
final class ThemeUtil
{
    private ThemeUtil()
    {
    }

    /**
     * The colour the context's theme gives attr, or 0 when it gives none.
     */
    static int resolveColor(Context context, int attr)
    {
        return colorOf(context.getTheme(), attr, 0);
    }

    /**
     * The resource id the context's theme gives attr, for example a style, or 0 when none.
     */
    static int resolveThemeAttr(Context context, int attr)
    {
        TypedValue value = new TypedValue();

        // With resolveRefs true, references are followed to their final value; a false return
        // means the theme lacks attr.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The context's theme with the style resId applied over it.
     */
    static Resources.Theme themeOf(Context context, int resId)
    {
        // A fresh theme copied from the context's, so applyStyle changes only the copy; force true
        // lets the style override attributes that are already set.
        Resources.Theme theme = context.getResources().newTheme();

        theme.setTo(context.getTheme());
        theme.applyStyle(resId, true);

        return theme;
    }

    /**
     * The primary text colour of theme, which reads well on its background.
     */
    static int contrastColor(Resources.Theme theme)
    {
        return colorOf(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * color mixed half and half with the theme's colorPrimary: a dimmed form of color on that
     * background, keeping color's alpha.
     */
    static int blend(Resources.Theme theme, int color)
    {
        int background = colorOf(theme, R.attr.colorPrimary, Color.BLACK);

        // Black is used when colorPrimary is missing. Each channel is averaged with integer
        // division, so white 0xFFFFFFFF over black gives 0xFF7F7F7F, since (255 + 0) / 2 is 127.
        return Color.argb(Color.alpha(color),
            (Color.red(color) + Color.red(background)) / 2,
            (Color.green(color) + Color.green(background)) / 2,
            (Color.blue(color) + Color.blue(background)) / 2);
    }

    private static int colorOf(Resources.Theme theme, int attr, int fallback)
    {
        // The array holds one attribute, so its value sits at index 0; the TypedArray is recycled
        // in finally even when getColor throws.
        TypedArray a = theme.obtainStyledAttributes(new int[] { attr });

        try
        {
            return a.getColor(0, fallback);
        }
        finally
        {
            a.recycle();
        }
    }
}
