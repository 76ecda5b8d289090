/*
 * A TextView that acts as focused at all times, which lets marquee text keep scrolling when the
 * view does not actually hold focus. Events that report focus loss never reach TextView, so it
 * keeps running as though focused.
 */
package com.prinenix.ceylontvapp;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Extends TextView so it scrolls even though it is "NOT FOCUSABLE"
 */
public class ScrollingTextView extends TextView {

  public ScrollingTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public ScrollingTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ScrollingTextView(Context context) {
    super(context);
  }

  @Override
  protected void onFocusChanged(boolean focused, int direction,
      Rect previouslyFocusedRect) {
    // Focus loss is dropped so TextView never stops the marquee; focus gain still goes through.
    if (focused) {
      super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean focused) {
    if (focused) {
      super.onWindowFocusChanged(focused);
    }
  }

  @Override
  public boolean isFocused() {
    // TextView reads this value when it decides whether to scroll, so returning true keeps the
    // marquee running.
    return true;
  }

}
