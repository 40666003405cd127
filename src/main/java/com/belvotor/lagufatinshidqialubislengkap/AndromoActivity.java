/*
 * Gives every screen the same start-up: onCreate lets the subclass set its content view, then,
 * when the toolbar is enabled and the layout has R.id.toolbar, makes that toolbar the action bar
 * with an up arrow shown when isParentReachable says so. onPostCreate later reads the theme's
 * colorPrimary and the toolbar theme's text colour and hands both to onToolbarSwatchReady.
 * Subclasses supply the abstract hooks that decide the layout, toolbar use, parent and analytics
 * names.
 */
package com.belvotor.lagufatinshidqialubislengkap;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

// Base of the app's screens: sets the content view, the toolbar and its colours.
public abstract class AndromoActivity extends AppCompatActivity {

    public static class ThemeHelper {
        // A parent is reachable when the manifest names one for the activity. The theme name is
        // not needed for that.
        public boolean isParentReachable(Activity activity, String themeName) {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before findViewById; without the layout set, the toolbar lookup returns
        // null and no action bar is installed.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    // The subclass has built its views by now, so it can colour them after the toolbar.
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            int theme = ThemeUtils.getResourceAttribute(this, R.attr.toolbar_theme);
            // A toolbar_theme result of 0 is taken as no theme, so the text colour goes out as -1.
            int textColor = theme != 0 ? ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme)) : -1;
            onToolbarSwatchReady(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary), textColor);
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showMenu) {
        // The menu shows only when the framework's own result and showMenu are both true.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    // Called with the toolbar's background and text colours; -1 when a colour is unknown.
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    // Ads are a stand-in (AdHelper): nothing is loaded later.
    public void onDelayedAdLoad() {
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
