/*
 * Hosts three tabs in a ViewPager with a tab strip: installed user apps, system apps and an
 * ApkListFragment, all sharing one UsageReporter. Text typed into the search action view is
 * lowercased and pushed to every tab's applyFilter, and collapsing the search clears it. The
 * activity's task runner is handed to each fragment on create and again on every resume. Tab
 * changes, searches and the first tab shown are reported as usage events.
 */
package org.calretro.tool;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.astuetz.PagerSlidingTabStrip;

import java.util.Locale;

import org.calretro.common.BaseActivity;
import org.calretro.common.BaseFragment;
import org.calretro.common.TabPagerAdapter;
import org.calretro.common.UsageReporter;

public class MainActivity extends BaseActivity {

  private TabPagerAdapter pagerAdapter;
  private PagerSlidingTabStrip tabStrip;
  private ViewPager pager;

  private UsageReporter tracker;
  MenuItem searchMenuItem;

  private TextWatcher searchWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
    @Override
    public void afterTextChanged(Editable s) {
      // Lowercased here because AppListAdapter.applyFilter compares the query against lowercased
      // labels without lowercasing the query itself. Every tab is filtered, not only the visible
      // one.
      String query = s.toString().toLowerCase(Locale.getDefault());
      for (int i = 0; i < pagerAdapter.getCount(); i++) {
        ((BaseFragment)pagerAdapter.getItem(i)).applyFilter(query);
      }
    }
  };

  @Override
  public void onBackPressed() {
      // Back first closes an open search, and only then leaves the activity.
      if (searchMenuItem != null && searchMenuItem.isActionViewExpanded())
          searchMenuItem.collapseActionView();
      else
          super.onBackPressed();
  }
    
  private void updateFragments() {
    if (pagerAdapter != null) {
      for (int i = 0; i < pagerAdapter.getCount(); i++) {
        BaseFragment fragment = (BaseFragment)pagerAdapter.getItem(i);
        if (fragment != null) {
          fragment.setTaskRunner(taskRunner);
        }
      }
    }
  }

  private void hideKeyboard() {
    InputMethodManager inputManager = (InputMethodManager) 
      getSystemService(Context.INPUT_METHOD_SERVICE); 

    View v = getCurrentFocus();
    // Without a focused view there is no window token to hide the keyboard from, so nothing is
    // done.
    if (v != null) {
      inputManager.hideSoftInputFromWindow(v.getWindowToken(), 
        InputMethodManager.HIDE_NOT_ALWAYS);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    applyTaskDescription(R.string.app_name, R.drawable.icon_default, R.color.AppTitleColor);
    setContentView(R.layout.activity_main);

    tracker = new UsageReporter("apktool", preferences);
    tracker.start();

    pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), this);

    AppsFragment userApps = new AppsFragment();
    userApps.setSystemApps(false);
    userApps.setUsageReporter(tracker);

    // Tab order follows the addFragment calls: user apps at index 0, system apps at 1, copied APKs
    // at 2. These are the indices onPageSelected reports.
    pagerAdapter.addFragment(userApps, R.string.apps_downloaded);

    AppsFragment systemApps = new AppsFragment();
    systemApps.setSystemApps(true);
    systemApps.setUsageReporter(tracker);
    
    pagerAdapter.addFragment(systemApps, R.string.apps_system);

    ApkListFragment downloadedApps = new ApkListFragment();
    downloadedApps.setUsageReporter(tracker);

    pagerAdapter.addFragment(downloadedApps, R.string.apps_dropped);

    updateFragments();

    tabStrip = findViewById(R.id.tabs);
    pager = findViewById(R.id.pager);
    pager.setAdapter(pagerAdapter);

    // Bind the tabs to the ViewPager
    tabStrip.setViewPager(pager);

    tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      @Override
      public void onPageScrollStateChanged(int state) {
      }

      @Override
      public void onPageSelected(int index) {
        // Collapse search
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
         searchMenuItem.collapseActionView();
        } 

        tracker.trackEvent("selected", "" + index);
        hideKeyboard();
      }
    });

    // The first page is tracked by hand because onPageSelected is not called for the page shown
    // initially.
    tracker.trackEvent("selected", "0");
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    getMenuInflater().inflate(R.menu.main, menu);

    MenuItem searchItem = menu.findItem(R.id.main_search);

    final EditText searchEditText = 
        searchItem.getActionView().findViewById(R.id.search);
    searchEditText.addTextChangedListener(this.searchWatcher);

    searchMenuItem = menu.findItem(R.id.main_search);
    searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {        
      @Override
      public boolean onMenuItemActionExpand(MenuItem item) {
        // Posted so that focus and the soft keyboard are requested after the expanded action view
        // is attached and laid out.
        searchEditText.post(new Runnable() {
          @Override
          public void run() {
            searchEditText.requestFocus();
            InputMethodManager mgr = 
              (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
          }
        });
        return true;
      }

      @Override
      public boolean onMenuItemActionCollapse(MenuItem item) {
        searchEditText.post(new Runnable() {
          @Override
          public void run() {
            // The query is tracked before the text is cleared. setText("") then fires the watcher
            // with an empty query, which restores every tab's full list.
            tracker.trackEvent("search", searchEditText.getText().toString());

            searchEditText.setText("");
            searchEditText.clearFocus();
            hideKeyboard();
          }
        });
        return true;
      }
    });

    return true;
  }

  @Override
  protected void onDestroy() {
    tracker.stop();
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
    updateFragments();
  }
}
