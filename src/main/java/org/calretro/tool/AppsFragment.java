/*
 * Shows one list of installed apps, user or system as chosen by setSystemApps. For the checked
 * apps (through the options menu) or for a single app (through the long-press context menu), it
 * offers copying the APK, mailing it, uninstalling it or printing a report. The list is loaded in
 * a background task on every resume and handed to AppListAdapter, whose selection changes rebuild
 * the options menu. Copy and mail first request storage read permission, then do the file work in
 * a background task and report the outcome with a toast. Printing renders an HTML table in an
 * off-screen WebView and prints it once the page has loaded.
 */
package org.calretro.tool;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.calretro.common.BaseFragment;
import org.calretro.common.PermissionRequester;
import org.calretro.common.TaskRunner;
import org.calretro.tool.apk.ApkUtils;

public class AppsFragment extends BaseFragment 
  implements AdapterView.OnItemClickListener, AppListAdapter.SelectionListener {

  /**
   * Decides which apps loadApps lists and which context menu group this fragment uses.
   */
  private boolean systemApps;
  private AppListAdapter adapter;
  // Keeps the report WebView referenced until it has been printed
  private WebView printWebView;
  /**
   * Latest filter text, kept so it can be applied after the adapter exists and after each reload.
   */
  private String searchQuery;

  /**
   * Item ids shared by the options menu and the context menu. As final fields with constant
   * initialisers, they can serve as switch case labels.
   */
  public final int actionDrop = 0;
  public final int actionMail = 1;
  public final int actionUninstall = 2;
  public final int actionPrint = 3;

  private void loadApps() {
    runBackgroundTask(new TaskRunner.TaskCallback() {
      private List<AppInfo> apps;

      @Override
      public void doWork() {
        apps = ApkUtils.listInstalledApps(
          getActivity().getPackageManager(), systemApps);
      }

      // setApps already re-applies the adapter's stored filter. searchQuery is applied again here
      // to cover a query that arrived before onViewCreated made the adapter, when applyFilter
      // could only store it.
      @Override
      public void onTaskEnd() {
        adapter.setApps(apps);

        if (searchQuery != null) {
          adapter.applyFilter(searchQuery);
        }
      }
    });
  }

  private boolean isPrintSupported() {
    // PrintManager and WebView.createPrintDocumentAdapter exist from API 19, so print entries are
    // added only on those versions.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
  }

  /**
   * Reuses the backing bitmap of a BitmapDrawable. Otherwise it draws the drawable into a new ARGB
   * bitmap of its intrinsic size, or 1x1 when that size is zero or less, since createBitmap
   * rejects non-positive sizes.
   */
  public static Bitmap toBitmap(Drawable drawable) {
    if (drawable instanceof BitmapDrawable && 
        ((BitmapDrawable)drawable).getBitmap() != null) {
      return ((BitmapDrawable)drawable).getBitmap();
    }

    Bitmap bitmap;
    if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
      bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    } else {
      bitmap = Bitmap.createBitmap(
        drawable.getIntrinsicWidth(), 
        drawable.getIntrinsicHeight(), 
        Bitmap.Config.ARGB_8888);
    }

    Canvas canvas = new Canvas(bitmap);
    // A drawable paints within its bounds, so the bounds are set to the whole canvas before
    // drawing.
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.draw(canvas);

    return bitmap;
  }

  /**
   * Encodes the bitmap as PNG bytes, then as Base64 for embedding in a data URI. PNG is lossless,
   * so the quality value does not change the result.
   */
  public static String toBase64Png(Bitmap bitmap) {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
    return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
  }

  /**
   * Produces space-separated names with a trailing space, e.g. two apps give "com.a com.b ". An
   * empty list gives an empty string.
   */
  private String joinPackageNames(List<AppInfo> apps) {
    String result = "";

    for (AppInfo app : apps) {
      result += app.getPackageName() + " ";
    }

    return result;
  }

  private void printPage(WebView webview) {
    PrintManager printManager = (PrintManager)
      getActivity().getSystemService(Context.PRINT_SERVICE);
    PrintDocumentAdapter adapter = webview.createPrintDocumentAdapter();
    String title = getString(R.string.app_name) + " Document";
    printManager.print(title, adapter, new PrintAttributes.Builder().build());
  }

  private void requestStoragePermission(PermissionRequester.PermissionCallback callback) {
    PermissionRequester.request(
      getContext(),
      new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
      callback);
  }

  private void printApp(AppInfo info) {
    List<AppInfo> list = new ArrayList<AppInfo>();
    list.add(info);
    printApps(list);
  }

  private void printApps(List<AppInfo> apps) {
    loadReport(apps);
  }

  private void uninstallApp(AppInfo app) {
    ApkUtils.uninstallApp(getActivity(), app);
  }

  /**
   * A new WebView is made per report and held in printWebView until onPageFinished. Printing
   * starts only there, so the print adapter is created from fully loaded content.
   */
  private void loadReport(List<AppInfo> apps) {
    final WebView webview = new WebView(getActivity());

    webview.setWebViewClient(new WebViewClient() {
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
      }
 
      public void onPageFinished(WebView view, String url) {
        printPage(view);
        // WebView can be freed when printing is done
        printWebView = null;
      }
    });

    String html = "<html><body><table>";
    for (AppInfo app : apps) {
      // Icons are inlined as Base64 PNG data URIs, so the page needs no external resources.
      String iconBase64 = toBase64Png(toBitmap(app.getIcon()));
      String icon = String.format(
        "<img style=\"width:64px;height:64px\" src=\"data:image/png;base64,%s\"/>",
        iconBase64);
      // The label is HTML-escaped so characters such as < or & in an app name cannot break the
      // table markup.
      String title = TextUtils.htmlEncode(app.getLabel());
      String subtitle = app.getPackageName();

      html += String.format(
        "<tr><td>%s</td><td><h1>%s</h1><p>%s</p></td></tr><tr></tr>",
        icon, title, subtitle);
    }

    html += "</table></body></html>";
    webview.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null);
    printWebView = webview;
  }

  /**
   * Copies one APK in a background task; a null return from copyApk counts as failure. Unlike the
   * bulk drop, this does not reload the list afterwards.
   */
  private void dropApp(final AppInfo app) {
    runBackgroundTask(new TaskRunner.TaskCallback() {
      private boolean success;

      @Override
      public void doWork() {
        success = ApkUtils.copyApk(app) != null;
      }

      @Override
      public void onTaskEnd() {
        Toast.makeText(
          getActivity(),
          success ? R.string.main_ok: R.string.main_error,
          Toast.LENGTH_LONG).show();
      }
    });
  }

  /**
   * Mails the copy at the returned path, or shows an error toast when no path came back.
   */
  private void mailApp(final AppInfo app) {
    runBackgroundTask(new TaskRunner.TaskCallback() {
      private String path;

      @Override
      public void doWork() {
        path = ApkUtils.copyApk(app);
      }

      @Override
      public void onTaskEnd() {
        if (path == null) {
          Toast.makeText(
            getActivity(), 
            R.string.main_error, 
            Toast.LENGTH_LONG).show();
        } else {
          ApkUtils.mailFile(getActivity(), path);
        }
      }
    });
  }

  public AppsFragment() {
    super();
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, 
      ViewGroup container, 
      Bundle savedInstanceState) {

    return inflater.inflate(R.layout.fragment_apps, container, false);
  }

  @Override
  public void onSelectionChanged() {
    getActivity().supportInvalidateOptionsMenu();
  }

  @Override
  public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);

    // The action entries appear only while something is checked. onSelectionChanged invalidates
    // the menu, so this runs again at each empty/non-empty change.
    if (this.adapter.hasSelection()) {
      menu.add(0, actionDrop, 0, R.string.main_dump).setShowAsAction(
        MenuItem.SHOW_AS_ACTION_NEVER);
      menu.add(0, actionMail, 0, R.string.main_mail).setShowAsAction(
        MenuItem.SHOW_AS_ACTION_NEVER);
      menu.add(0, actionUninstall, 0, R.string.main_uninstall).setShowAsAction(
        MenuItem.SHOW_AS_ACTION_NEVER);

      if (isPrintSupported()) {
        menu.add(0, actionPrint, 0, R.string.main_print).setShowAsAction(
          MenuItem.SHOW_AS_ACTION_NEVER);
      }
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    adapter = new AppListAdapter(getActivity(), this);
    ListView listView = getView().findViewById(R.id.listApps);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);
    setHasOptionsMenu(true);

    // Publish context menu to Android from fragment
    registerForContextMenu(listView);
  }

  public void setSystemApps(boolean systemApps) {
    this.systemApps = systemApps;
  }

  @Override
  public boolean onOptionsItemSelected (MenuItem item) {
    // Snapshot of the checked apps, taken before the switch; the asynchronous callbacks below work
    // on this copy.
    final List<AppInfo> selected = adapter.getSelectedApps();

    switch (item.getItemId()) {
      case actionDrop:
        trackEvent("drop", joinPackageNames(selected));
        requestStoragePermission(new PermissionRequester.PermissionCallback() {
          @Override
          public void onResult(boolean result) {
            runBackgroundTask(new TaskRunner.TaskCallback() {
              boolean success = true;

              @Override
              public void doWork() {
                for (AppInfo app : selected) {
                  // success starts true and is ANDed once per app. One failed copy turns the whole
                  // batch into an error toast, while the remaining apps are still attempted.
                  success &= ApkUtils.copyApk(app) != null;
                }
              }

              @Override
              public void onTaskEnd() {
                Toast.makeText(
                  getActivity(),
                  success ? R.string.main_ok: R.string.main_error,
                  Toast.LENGTH_LONG).show();
                // Reloading calls setApps, which also clears the selection and so removes the
                // action entries from the menu.
                loadApps();
              }
            });
          }
        });
        break;
      case actionUninstall:
        trackEvent("uninstall", joinPackageNames(selected));
        for (AppInfo app : selected) {
          uninstallApp(app);
        }
        break;
      case actionPrint:
        trackEvent("print", joinPackageNames(selected));
        printApps(selected);
        break;
      case actionMail:
        trackEvent("mail", joinPackageNames(selected));
        requestStoragePermission(new PermissionRequester.PermissionCallback() {
          @Override
          public void onResult(boolean result) {
            runBackgroundTask(new TaskRunner.TaskCallback() {
              List<String> paths = new ArrayList<String>();
              boolean success = true;

              @Override
              public void doWork() {
                for (AppInfo app : selected) {
                  String path = ApkUtils.copyApk(app);
                  success &= path != null;
                  // Null paths are added too, but mailFiles is reached only when every copy
                  // succeeded.
                  paths.add(path);
                }
              }

              @Override
              public void onTaskEnd() {
                if (success) {
                  ApkUtils.mailFiles(getActivity(), paths);
                } else {
                  Toast.makeText(
                    getActivity(), 
                    R.string.main_error, 
                    Toast.LENGTH_LONG).show();
                }
              }
            });
          }
        });
        break;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onContextItemSelected (MenuItem item) {
    boolean valid = true;
    // A fragment handles only context items in its own group: system-app fragments build their
    // menu with group 0, user-app fragments with group 1. Item selection is offered to every
    // fragment in the activity, so the group shows which list the long-pressed row came from. Any
    // other group id is rejected as well.
    if (systemApps && item.getGroupId() == 1 || 
        !systemApps && item.getGroupId() == 0) {
      valid = false;
    }
    valid &= item.getGroupId() == 0 || item.getGroupId() == 1;

    if (valid) {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
      final AppInfo app = (AppInfo)adapter.getItem(info.position);

      switch (item.getItemId()) {
        case actionDrop:
          trackEvent("drop", app.getPackageName());
          requestStoragePermission(new PermissionRequester.PermissionCallback() {
            @Override
            public void onResult(boolean result) {
              dropApp(app);
            }
          });
          break;
        case actionMail:
          trackEvent("mail", app.getPackageName());
          requestStoragePermission(new PermissionRequester.PermissionCallback() {
            @Override
            public void onResult(boolean result) {
              mailApp(app);
            }
          });
          break;
        case actionUninstall:
          trackEvent("uninstall", app.getPackageName());
          uninstallApp(app);
          break;
        case actionPrint:
          trackEvent("print", app.getPackageName());
          printApp(app);
          break;
      }
    }

    // Returns false for items from another group, so the activity keeps offering them to the other
    // fragments.
    return valid && super.onContextItemSelected(item);
  }

  @Override
  public void applyFilter(String query) {
    // Stored even before the view exists; loadApps applies it after the next load.
    this.searchQuery = query;

    if (this.adapter != null) 
      this.adapter.applyFilter(query);
  }

  @Override
  public void onCreateContextMenu(
      ContextMenu menu, 
      View v, 
      ContextMenu.ContextMenuInfo info) {
    super.onCreateContextMenu(menu, v, info);

    // The group id is 0 for the system list and 1 for the user list, which matches the check in
    // onContextItemSelected.
    menu.add(systemApps ? 0 : 1, actionDrop, 0, R.string.main_dump);
    menu.add(systemApps ? 0 : 1, actionMail, 0, R.string.main_mail);
    menu.add(systemApps ? 0 : 1, actionUninstall, 0, R.string.main_uninstall);

    if (isPrintSupported()) {
      menu.add(systemApps ? 0 : 1, actionPrint, 0, R.string.main_print);
    }
  }

  @Override
  public void onItemClick(AdapterView<?> adapter, View view, int position, 
      long id) {
    this.adapter.toggleItem(view, position);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reloads on every resume, so the list reflects apps installed or uninstalled while the
    // fragment was away.
    loadApps();
  }
}
