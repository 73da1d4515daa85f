/*
 * A LinearLayout subclass whose constructor reads an optional duration from its XML attributes and
 * loads a fade animation once for later reuse. The anonymous listener hides the panel and takes it
 * out of layout when an animation it is attached to finishes. SavedState writes a single int after
 * the base view state and reads it back in the same order. This lets that value be restored when
 * the view is recreated.
 */
package com.dorvezo.cazzu;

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
    private int duration = 300;
    private boolean open = false;
    private Animation fadeAnimation = null;
    Animation.AnimationListener animationListener = new Animation.AnimationListener()
    {
        @Override
        public final void onAnimationEnd(Animation animation) {
            // Runs once the fade animation ends. It hides the panel and takes it out of layout.
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }
    };

    public SlidingPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Styled attributes must be recycled once read. That is why the duration is copied into
        // the field before recycle() runs.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.SlidingPanel, 0, 0);
        // If the duration attribute is absent, it falls back to the same 300 the field starts with.
        duration = typedArray.getInt(R.styleable.SlidingPanel_duration, 300);
        typedArray.recycle();
        // Loaded a single time per panel instance, so every fade reuses the same Animation object.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends View.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public final SlidingPanel.SavedState createFromParcel(Parcel parcel) {
                return new SlidingPanel.SavedState(parcel);
            }

            @Override
            public final SlidingPanel.SavedState[] newArray(int size) {
                return new SlidingPanel.SavedState[size];
            }
        };
        /**
         * Carried through the Parcel right after the base state. The constructor and writeToParcel
         * must keep this read and write order in step.
         */
        int savedValue;

        private SavedState(Parcel parcel) {
            super(parcel);
            savedValue = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(savedValue);
        }
    }
}
