/*
 * Sets up each screen's common frame in a fixed order. onCreate has the subclass set its layout
 * through the abstract setContentView, then shows or hides the support action bar. onPostCreate
 * runs after the subclass's own onCreate, reads the theme colours into onToolbarSwatchReady and
 * posts delayedAdLoad to the decor view. onDestroy withdraws that post. The up button is turned
 * into a start of the first parent class name, and ThemeHelper matches the active theme's resource
 * name against a word.
 */
package com.dorvezo.cazzu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * Base of the app's screens. onCreate sets the screen's content view and its toolbar (the action
 * bar of the theme), with the up button when the parent is reachable. Once the screen has built
 * its views, the toolbar colours are handed to onToolbarSwatchReady and the delayed ad load runs.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Runs onDelayedAdLoad once the first layout pass has been made.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Sets the screen's layout with setContentView(int).
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names of the screens above this one. The first is started by the up button.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /**
     * True shows the up button in the toolbar.
     */
    protected abstract boolean isParentReachable();

    /**
     * False hides the toolbar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * toolbarColor is the toolbar's background and textColor the colour of its title, each -1 when
     * the screen has no toolbar.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout is set before the action bar is looked up below.
        setContentView();

        // getSupportActionBar is null under a theme without an action bar, and then neither branch
        // runs.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The up arrow's clicks arrive in onOptionsItemSelected with the id
                // android.R.id.home.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * The screen's onCreate has inflated its views by now, so the toolbar colours can be applied
     * to them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        // A bar hidden in onCreate fails isShowing, so a screen gets -1, -1 both when it has no
        // action bar and when its bar is hidden.
        if ((actionBar != null) && actionBar.isShowing()) {
            // The title colour comes from the bar's themed context, which can carry a different
            // theme from the activity, such as light text on a dark bar.
            onToolbarSwatchReady(getThemeColor(this, R.attr.colorPrimary),
                    getThemeColor(actionBar.getThemedContext(), android.R.attr.textColorPrimary));
        } else {
            onToolbarSwatchReady(-1, -1);
        }
        // post queues the runnable on the main thread behind the pending layout traversal, so
        // onDelayedAdLoad runs after the first layout of each created screen.
        getWindow().getDecorView().post(delayedAdLoad);
    }

    @Override
    protected void onDestroy() {
        // Withdrawing the callback keeps onDelayedAdLoad from running when the screen is destroyed
        // before the post came due.
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Called once after the screen is first laid out, for the ads that wait for the content.
     */
    public void onDelayedAdLoad() {
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu after it has inflated its items. hideMenu true keeps the
     * menu from being shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        // The result is false whenever hideMenu is true, whatever the base call returns, and a
        // false result keeps the menu from being shown.
        return super.onCreateOptionsMenu(menu) && !hideMenu;
    }

    /**
     * The up button starts the first parent screen, bringing it back to the top, and closes this
     * one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String[] parents = getParentClassNamesArray();
            if ((parents != null) && (parents.length > 0)) {
                // FLAG_ACTIVITY_CLEAR_TOP brings back an instance of the parent already in the
                // task and finishes the screens above it, instead of stacking a new copy.
                Intent intent = new Intent().setClassName(this, parents[0])
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // resolveActivity is null when no activity has that class name in the package, so
                // a wrong name only closes this screen instead of throwing.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
            }
            // finish runs whether or not a parent was started, so up always leaves this screen;
            // true marks the item as handled.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * -1 when the theme has no such colour.
     */
    private static int getThemeColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        // The default -1 is returned when the attribute is not set in the context's theme.
        int color = values.getColor(0, -1);
        // The TypedArray goes back to the pool here, so it must not be read afterwards.
        values.recycle();
        return color;
    }

    /**
     * Tells whether a screen runs under a theme of a given kind.
     */
    public static class ThemeHelper {

        /**
         * True when the name of the screen's theme (the application's when the screen sets none)
         * contains name, ignoring case. For example, "AppTheme.Material" has the theme "material".
         */
        public boolean hasTheme(Context context, String name) {
            // The application's theme is the result when the context is not an activity or its
            // lookup fails.
            int themeResId = context.getApplicationInfo().theme;
            if (context instanceof Activity) {
                try {
                    // getThemeResource gives the activity's own theme or, when the manifest gives
                    // it none, the application's theme.
                    themeResId = context.getPackageManager().getActivityInfo(
                            ((Activity) context).getComponentName(), 0).getThemeResource();
                } catch (PackageManager.NameNotFoundException e) {
                    // Not in the manifest: the application's theme applies.
                }
            }
            // A theme id of 0 means no theme and gives false without a resource lookup; both sides
            // use Locale.US so the match does not change with the device language.
            return (themeResId != 0) && context.getResources().getResourceEntryName(themeResId)
                    .toLowerCase(Locale.US).contains(name.toLowerCase(Locale.US));
        }
    }
}
