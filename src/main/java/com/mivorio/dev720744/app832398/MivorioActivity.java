/*
 * Sets up every screen in a fixed order: the subclass's layout and toolbar in onCreate, the
 * toolbar colours in onPostCreate once the views exist, and the ad hook after each resume.
 * Subclasses supply the layout, flags and parent class names; the Up button opens the first parent
 * that is declared as an activity of this app, clearing the screens above it, and finishes the
 * current one. ParentChecker caches the reachability answer for one screen, since the parent names
 * do not change.
 */
package com.mivorio.dev720744.app832398;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the layout hook, the toolbar as the action bar with an Up button
 * when a parent screen is reachable, the toolbar colours handed to the screen once its views
 * exist, and the delayed ad load once it shows.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Finds whether one of a screen's parent screens is an activity of this app; the answer is
     * kept, as the parents do not change.
     */
    public static class ParentChecker {
        /**
         * Null until the first check; afterwards the stored answer is returned without asking the
         * package manager again.
         */
        private Boolean reachable;

        public boolean isReachable(MivorioActivity activity, String tag) {
            if (reachable == null) {
                reachable = activity.reachableParent() != null;
            }
            return reachable;
        }
    }

    // Sets the screen's layout, which holds the toolbar.
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    // Called with the toolbar's background and text colours once the screen's views exist.
    protected abstract void onToolbarSwatchReady(int toolbarColor, int foregroundColor);

    // Called once the screen shows.
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, since the toolbar is looked up in it right after.
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            // Whether Up shows comes from the subclass's isParentReachable, not from
            // reachableParent.
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary),
                toolbarTheme != 0 ? ThemeUtils.getPrimary(ThemeUtils.getThemedContext(this, toolbarTheme)) : -1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting to the decor view runs the ad load on a later pass of the main thread, after
        // onResume has returned.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        // Without an action bar, as when the toolbar is disabled, the window title is set instead.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        // The inflater and flag are ignored; this only forwards the menu to the default handling.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button with a reachable parent is handled here; every other item goes to
        // the default handling.
        String parent = item.getItemId() == android.R.id.home ? reachableParent() : null;
        if (parent != null) {
            // CLEAR_TOP reuses an existing instance of the parent and removes the screens above it
            // from the task.
            startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // The first parent screen that is an activity of this app, or null.
    String reachableParent() {
        for (String name : getParentClassNamesArray()) {
            try {
                // The lookup throws when the name is not declared as an activity of this package,
                // so the first declared name wins.
                getPackageManager().getActivityInfo(new ComponentName(this, name), 0);
                return name;
            } catch (PackageManager.NameNotFoundException e) {
                // not an activity of this app
            }
        }
        return null;
    }
}
