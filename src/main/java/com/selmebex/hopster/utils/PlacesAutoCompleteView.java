/*
 * Sets a clear icon as the right compound drawable at construction. Releases that land on that
 * icon are passed to the registered listener instead of the text field. With no listener
 * registered, every touch goes to the normal field handling.
 */
package com.selmebex.hopster.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;

/**
 * A place field with a clear control shown at its right end.
 */
public class PlacesAutoCompleteView extends AutoCompleteTextView {

	public interface OnClearListener {
		void onClear();
	}

	private OnClearListener _onClearListener;

	public PlacesAutoCompleteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Drawable clear = context.getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		setCompoundDrawablesWithIntrinsicBounds(null, null, clear, null);
	}

	public void setOnClearListener(OnClearListener listener) {
		_onClearListener = listener;
	}

	/**
	 * A touch released over the clear control clears the field through the listener.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Index 2 of the compound drawables is the right one, which is the icon set in the
		// constructor.
		Drawable clear = getCompoundDrawables()[2];
		// A release counts as a hit when its x lies within the icon's width left of the right
		// padding. For example, with width 400, padding 10 and icon 48, any x of 342 or more hits.
		if (_onClearListener != null && event.getAction() == MotionEvent.ACTION_UP
				&& event.getX() >= getWidth() - getPaddingRight() - clear.getBounds().width()) {
			_onClearListener.onClear();
			// Returning true without calling super keeps the field's own touch handling from
			// running for this release.
			return true;
		}
		return super.onTouchEvent(event);
	}
}
