/*
 * Loads the font from assets once, at construction. It applies the font to the paint both when
 * text is measured and when it is drawn, so layout widths match the drawn glyphs.
 */
package com.selmebex.hopster.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Sets text in a typeface loaded from the app's assets.
 */
public class TypefaceSpan extends MetricAffectingSpan {

	private Typeface _typeface;

	public TypefaceSpan(Context context, String fontFileName) {
		_typeface = Typeface.createFromAsset(context.getAssets(), fontFileName);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		paint.setTypeface(_typeface);
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		paint.setTypeface(_typeface);
	}
}
