/*
 * A LinearLayout that reads its animation duration from XML attributes and loads a fade animation
 * when it is created. Its listener sets the panel to GONE once an animation finishes, so the panel
 * leaves the layout only after the fade has played. SavedState writes the open flag to a Parcel as
 * an int after the parent view state and reads it back in the same order.
 */
package com.prinenix.ceylontvapp;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

  private int animationDuration = 300;
  private boolean open = false;
  private Animation hideAnimation = null;

  public SlidingPanel(Context context, AttributeSet attrs) {
    super(context, attrs);

    final TypedArray styled = context
        .obtainStyledAttributes(attrs, Attributes.Styleable.SlidingPanel, 0, 0);
    // The duration attribute is read, falling back to 300 ms when unset.
    animationDuration =
        styled.getInt(R.styleable.SlidingPanel_animationDuration, 300);
    // The TypedArray has to be recycled once the duration is read; it must not be used after this.
    styled.recycle();

    hideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
  }

  Animation.AnimationListener animationListener = new Animation.AnimationListener() {

    public final void onAnimationEnd(Animation animation) {
      // GONE, not INVISIBLE, so the hidden panel stops taking layout space.
      setVisibility(View.GONE);
    }

    public final void onAnimationRepeat(Animation animation) {
    }

    public final void onAnimationStart(Animation animation) {
    }
  };

  static class SavedState extends BaseSavedState {
    /**
     * Stored as an int because it is written to the Parcel with writeInt; nonzero stands for open.
     */
    int savedOpen;

    private SavedState(Parcel in) {
      super(in);
      // Must be read after super, which takes the parent's state first, matching the order
      // writeToParcel uses.
      this.savedOpen = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
      super.writeToParcel(out, flags);
      out.writeInt(savedOpen);
    }

    /**
     * Android looks up this static CREATOR field by name when it rebuilds the state from a Parcel.
     */
    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
      public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
      }

      public SavedState[] newArray(int size) {
        return new SavedState[size];
      }
    };
  }

}
