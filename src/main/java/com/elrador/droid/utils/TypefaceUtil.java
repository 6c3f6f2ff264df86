package com.elrador.droid.utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Typefaces used for text set up in code. The application ships no font of its own, so the
 * regular face is the platform's default.
 */
public class TypefaceUtil {

    public static Typeface getRegularTypeface(Context context) {
        return Typeface.DEFAULT;
    }
}
