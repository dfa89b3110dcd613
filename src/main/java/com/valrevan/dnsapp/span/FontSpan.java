/*
 * draws and measures the spanned text in one typeface loaded from the app's assets.
 */
package com.valrevan.dnsapp.span;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * applies a font from the app's assets folder fonts/ to the spanned text.
 */
public class FontSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public FontSpan(Context context, String fontFile) {
        // the typeface is loaded once per span, so each new FontSpan reads its asset file again.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFile);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        // measuring uses the same typeface as drawing, so line widths match the glyphs that are
        // drawn.
        paint.setTypeface(typeface);
    }
}
