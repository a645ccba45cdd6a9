/*
 * Base activity that gives subclasses a TaskRunner, a PreferenceStore and progress-indicator
 * helpers, all created in onCreate. TaskRunner calls showProgress and hideProgress around
 * background work, and onResume hides the indicator again. Subclasses may assign adView, which
 * onDestroy destroys before the superclass teardown. The Up/home menu item is routed to
 * onBackPressed.
 */
package org.calretro.common;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.Window;
import android.widget.CheckBox;

import com.google.android.gms.ads.AdView;

public class BaseActivity extends FragmentActivity {

    protected TaskRunner taskRunner;

    protected PreferenceStore preferences;

    protected AdView adView;

    /**
     * Sets the recents-screen title, icon and color on API 21 and later. On older versions it does
     * nothing, and any failure while loading or applying the resources is swallowed.
     */
    @SuppressLint("NewApi")
    protected void applyTaskDescription(int titleId, int iconId, int colorId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                setTaskDescription(new ActivityManager.TaskDescription(
                        getString(titleId),
                        BitmapFactory.decodeResource(getResources(), iconId),
                        getResources().getColor(colorId)
                ));
            } catch (Exception e) {
                // ignore
            }
        }
    }

    protected boolean isCheckBoxChecked(int checkBoxId) {
        // Returns false when the current layout has no CheckBox with this id.
        CheckBox cb = findViewById(checkBoxId);
        if (cb != null) {
            return cb.isChecked();
        }
        return false;
    }

    public void showProgress() {
        try {
            setProgressBarIndeterminateVisibility(true);
        } catch (Exception e) {
            // ignore
        }
    }

    public void hideProgress() {
        try {
            setProgressBarIndeterminateVisibility(false);
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any setContentView, so subclasses set their content after calling
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        taskRunner = new TaskRunner(this);

        preferences = new PreferenceStore(this);
    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // super is still called afterwards, so its return value decides whether the event
            // counts as consumed.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // make sure no progress indicator is left showing when we return
        hideProgress();
    }
}
