/*
 * A screen builds its layout through the subclass, then installs the toolbar only when
 * isToolbarEnabled is true and the layout holds a view with id toolbar. It shows an up arrow only
 * when isParentReachable is true. Pressing up finishes the screen rather than starting the parent.
 * After creation, the primary color from the theme is passed to onToolbarSwatchReady. The abstract
 * methods are the questions each subclass must answer before any of this runs.
 */
package com.selvavel.baqarah;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: the subclass supplies its content through setContentView(), and the
 * layout's toolbar becomes the support action bar. Once the screen is created the subclass gets
 * the toolbar's colors through onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Stays null when the toolbar is disabled or the layout has none; onPostCreate and
     * setToolbarTitle both branch on that.
     */
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, because the toolbar lives in the layout the subclass
        // inflates here.
        setContentView();

        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after the subclass's onCreate, so its views are all in place. -1 as the text
        // color means: take it from the toolbar theme.
        if (toolbar != null) {
            onToolbarSwatchReady(ThemeAttributes.resolveColor(this, R.attr.colorPrimary), -1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled only under the same isParentReachable condition that showed the arrow in
        // onCreate, and it just finishes this screen, returning to the one below it.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Finishes building the options menu the subclass has inflated; this base adds no items. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Titles the toolbar directly when one was installed; otherwise it sets the window title
     * through the activity.
     */
    protected void setToolbarTitle(int titleResId) {
        if (toolbar != null) {
            toolbar.setTitle(titleResId);
        } else {
            setTitle(titleResId);
        }
    }

    /**
     * Does nothing here; a subclass may override it to color its own views to match the toolbar.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    public static class ThemeHelper {
        /** True when the app's theme name holds the given word, for example "material". */
        public boolean isTheme(Context context, String name) {
            // A theme of 0 means no theme resource is set, and looking up its entry name would
            // throw, so the check stops there; both names are lower-cased so case never matters.
            int theme = context.getApplicationInfo().theme;
            return theme != 0 && context.getResources().getResourceEntryName(theme)
                    .toLowerCase().contains(name.toLowerCase());
        }
    }
}
