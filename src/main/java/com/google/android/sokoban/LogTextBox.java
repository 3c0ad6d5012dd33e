package com.google.android.sokoban;

import android.content.Context;
import android.graphics.Rect;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text box that a log is appended to. It scrolls its own text, so that a line asked for with
 * requestRectangleOnScreen shows at the bottom of the box.
 */
public class LogTextBox extends TextView {

	public LogTextBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With a movement method the text keeps the scroll position set below.
		setMovementMethod(ScrollingMovementMethod.getInstance());
	}

	/**
	 * The rectangle is in the coordinates of the text layout, as Layout.getLineBounds gives it.
	 */
	@Override
	public boolean requestRectangleOnScreen(Rect rectangle) {
		int visible = getHeight() - getTotalPaddingTop() - getTotalPaddingBottom();
		scrollTo(0, Math.max(rectangle.bottom - visible, 0));
		return true;
	}
}
