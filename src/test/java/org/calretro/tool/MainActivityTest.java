/*
 * Checks MainActivity's three-tab strip and pager, back pressed before the options menu exists,
 * and the search field that filters every tab at once. Tests start through AppDriver so that first
 * loads finish. The search test installs its packages before start, so they are part of the first
 * load.
 */
package org.calretro.tool;

import static org.calretro.tool.AppDriver.install;
import static org.calretro.tool.AppDriver.labels;
import static org.calretro.tool.AppDriver.list;
import static org.calretro.tool.AppDriver.settle;
import static org.calretro.tool.AppDriver.showTab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithThreeTabsAndATapShowsItsPage() {
        MainActivity activity = AppDriver.start();
        ViewGroup tabs = AppDriver.tabs(activity);
        assertEquals(3, tabs.getChildCount());
        assertEquals("Installed", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("System", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertEquals("Saved APKs", ((TextView) tabs.getChildAt(2)).getText().toString());

        showTab(activity, 2);
        ViewPager pager = activity.findViewById(R.id.pager);
        // The tap moves the pager to page 2, and only that page gets the visible hint.
        assertEquals(2, pager.getCurrentItem());
        assertFalse(AppDriver.page(activity, 0).getUserVisibleHint());
        assertTrue(AppDriver.page(activity, 2).getUserVisibleHint());
        // No APK is saved in this test, so the third tab shows its empty view.
        assertTrue(AppDriver.page(activity, 2).getView().findViewById(R.id.listEmpty).isShown());
    }

    @Test
    public void backBeforeTheMenuIsMadeClosesTheActivity() {
        // Without setup()'s final visible step, the options menu has not been made when back is
        // pressed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchFiltersEveryTabAndATabChangeOrCollapseClearsIt() throws Exception {
        install("com.example.maps", "Maps", "1", false, 10);
        install("com.example.mail", "Mail", "1", false, 10);
        install("com.example.clock", "Clock", "1", true, 10);
        MainActivity activity = AppDriver.start();
        MenuItem search = AppDriver.menu(activity).findItem(R.id.main_search);
        search.expandActionView();
        EditText field = search.getActionView().findViewById(R.id.search);

        // "MA" matches Maps and Mail, so the match ignores case. Clock does not match, which
        // leaves the System tab empty.
        field.setText("MA");
        // settle lets the filtering started by the text change finish.
        settle();
        assertEquals(Arrays.asList("Mail", "Maps"), labels(list(activity, 0)));
        assertEquals(Collections.emptyList(), labels(list(activity, 1)));

        // A tab change runs MainActivity's page listener, which collapses the search.
        showTab(activity, 1);
        assertFalse(search.isActionViewExpanded());
        assertEquals("", field.getText().toString());
        assertEquals(Arrays.asList("Clock"), labels(list(activity, 1)));
        // Tab 0 is back to all 3 user apps: Maps, Mail and the app under test.
        assertEquals(3, list(activity, 0).getCount());
    }
}
