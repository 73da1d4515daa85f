/*
 * Covers four widgets. ColumnGridLayoutManager derives its span count from the list's width on
 * first layout. CustomCheckboxPreference binds a title that can wrap. SlidingPanel reads its
 * duration attribute and hides at the end of a fade. SlidingPanel.SavedState survives two parcel
 * round trips.
 */
package com.dorvezo.cazzu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.AbsSavedState;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Attaches a 1080 px wide list with a one-column grid; returns the span count before and after
     * its first layout.
     */
    private static int[] spanCounts() {
        // The span count is read twice: while the list is unattached, and after the idle lets it
        // lay out at 1080 px. Reattaching and laying out again must leave the second count
        // unchanged.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 1);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(manager);
        // The fixed 1080 px width is what the column count is computed from.
        activity.setContentView(list, new ViewGroup.LayoutParams(1080, 500));
        int before = manager.getSpanCount();
        shadowOf(Looper.getMainLooper()).idle();
        int laidOut = manager.getSpanCount();
        // Attached again, as a screen returned to is, the list keeps its count.
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list, new ViewGroup.LayoutParams(1080, 500));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(laidOut, manager.getSpanCount());
        return new int[]{before, laidOut};
    }

    @Test
    @Config(qualifiers = "w800dp")
    public void columnGridCountsColumnsFromTheWidth() {
        int[] counts = spanCounts();
        assertEquals(1, counts[0]);
        // 1080 / 4 = 270 px comes closest to the 300dp column (mdpi).
        assertEquals(4, counts[1]);
    }

    @Test
    public void columnGridKeepsTheMinimumWithoutColumnLayout() {
        // Without the w800dp qualifier the count stays at the constructor's minimum of 1 after
        // layout.
        assertEquals(1, spanCounts()[1]);
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        View row = LayoutInflater.from(activity).inflate(R.layout.preference, null);
        // The row is inflated without a parent and wrapped for binding. The title's single-line
        // setting is checked after onBindViewHolder has run.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertFalse(((TextView) row.findViewById(android.R.id.title)).isSingleLine());
    }

    @Test
    public void slidingPanelReadsItsDurationAndHidesWhenFaded() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SlidingPanel timed = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build());
        assertEquals(500, (int) ReflectionHelpers.getField(timed, "duration"));
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        assertEquals(300, (int) ReflectionHelpers.getField(panel, "duration"));

        Animation fade = AnimationUtils.loadAnimation(activity, R.anim.fade);
        // The panel's own listener is attached, so the end of this fade is what hides the panel.
        fade.setAnimationListener(panel.animationListener);
        Transformation transformation = new Transformation();
        // The call at time 0 starts the animation. The call at 1000 must be past its end, since
        // the alpha is expected at its final value 0 and the end callback has set GONE.
        fade.getTransformation(0, transformation);
        fade.getTransformation(1000, transformation);
        assertEquals(0f, transformation.getAlpha(), 0f);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void slidingPanelStateComesBackFromAParcel() {
        Parcel parcel = Parcel.obtain();
        // The platform's part of the state, then the panel's own value.
        new View.BaseSavedState(AbsSavedState.EMPTY_STATE).writeToParcel(parcel, 0);
        parcel.writeInt(42);
        // Rewound so the creator reads from the start: first the platform's state, then the int.
        parcel.setDataPosition(0);
        SlidingPanel.SavedState state = SlidingPanel.SavedState.CREATOR.createFromParcel(parcel);
        Parcel copy = Parcel.obtain();
        // Writing the state back and reading it again shows that writeToParcel writes in the order
        // the creator reads.
        state.writeToParcel(copy, 0);
        copy.setDataPosition(0);
        assertEquals(42, SlidingPanel.SavedState.CREATOR.createFromParcel(copy).savedValue);
    }
}
