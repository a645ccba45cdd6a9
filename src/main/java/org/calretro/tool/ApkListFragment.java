/*
 * Shows the APK files found by ApkUtils.listApkFiles in a selectable list, and lets the user
 * delete, mail or install them. These actions work on every selected entry through the options
 * menu, or on one long-pressed entry through the context menu. onViewCreated builds the adapter
 * and starts the first load, and both removing files and becoming visible to the user start a
 * reload. Selection changes come back through onSelectionChanged, which rebuilds the options menu
 * so its three actions appear only while something is selected. The last query passed to
 * applyFilter is kept in filter so that each reload can apply it again.
 */
package org.calretro.tool;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.calretro.common.BaseFragment;
import org.calretro.common.PermissionRequester;
import org.calretro.common.TaskRunner;
import org.calretro.tool.apk.ApkUtils;

public class ApkListFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        AppListAdapter.SelectionListener {

    /**
     * The same three ids serve both the options menu and the context menu, so both switch
     * statements share them; the context-menu entries are told apart by group id 2.
     */
    public final int MENU_REMOVE = 0;
    public final int MENU_MAIL = 1;
    public final int MENU_INSTALL = 2;
    /**
     * Created in onViewCreated; applyFilter checks it for null because it can be called before
     * then.
     */
    private AppListAdapter adapter;
    /**
     * The latest query from applyFilter, or null when none has been given; loadApks applies it
     * again after replacing the list.
     */
    private String filter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_files, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // onSelectionChanged invalidates the menu, so this runs again and the items come and go as
        // the selection empties or fills.
        if (adapter.hasSelection()) {
            menu.add(0, MENU_REMOVE, 0, R.string.files_remove).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, MENU_MAIL, 0, R.string.files_mail).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.add(0, MENU_INSTALL, 0, R.string.files_install).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new AppListAdapter(getActivity(), this);
        ListView listFiles = view.findViewById(R.id.listApps);
        listFiles.setEmptyView(getView().findViewById(R.id.listEmpty));
        listFiles.setAdapter(adapter);
        listFiles.setOnItemClickListener(this);
        // setHasOptionsMenu makes onCreateOptionsMenu run, and registerForContextMenu makes a
        // long-press on a row open the menu built in onCreateContextMenu.
        setHasOptionsMenu(true);
        registerForContextMenu(listFiles);
        loadApks();
    }

    @Override
    public void onSelectionChanged() {
        // The selection can change while the fragment has no activity, and getActivity then
        // returns null, so the menu refresh is skipped.
        if (getActivity() != null){
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    // Asks for storage access, then reloads the saved APK files in the background.
    private void loadApks() {
        if (getContext() != null){
            // The load runs whether or not the permission is granted; when the directory cannot be
            // listed, listApkFiles returns an empty list.
            PermissionRequester.request(getContext(), new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new PermissionRequester.PermissionCallback() {

                @Override
                public void onResult(boolean granted) {
                    runBackgroundTask(new TaskRunner.TaskCallback() {
                        List<AppInfo> apps;

                        @Override
                        public void doWork() {
                            // Only the field is filled here; the adapter is updated later in
                            // onTaskEnd.
                            apps = ApkUtils.listApkFiles(getActivity());
                        }

                        @Override
                        public void onTaskEnd() {
                            adapter.setApps(apps);
                            // setApps replaces the whole list, so the last filter from applyFilter
                            // is applied again. This keeps a reload from dropping the current
                            // filter.
                            if (filter != null) {
                                adapter.applyFilter(filter);
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The selection is read before any file is deleted or the list is reloaded.
        List<AppInfo> selected = adapter.getSelectedApps();
        switch (item.getItemId()){
            case MENU_REMOVE:
                trackEvent("remove", joinNames(selected));
                for (AppInfo app: selected){
                    // Every selected file is deleted before a single reload, so the list refreshes
                    // once for the whole batch.
                    new File(app.getInstallSource()).delete();
                }
                loadApks();
                break;
            case MENU_MAIL:
                trackEvent("mail", joinNames(selected));
                List<String> sources = new ArrayList<String>();
                for (AppInfo app: selected){
                    sources.add(app.getInstallSource());
                }
                ApkUtils.mailFiles(getActivity(), sources);
                break;
            case MENU_INSTALL:
                trackEvent("install", joinNames(selected));
                for (AppInfo app: selected){
                    installApk(app);
                }
                break;
        }
        // Every id, handled here or not, returns the superclass result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the label for trackEvent: each package name followed by one space, so two apps "a.b"
     * and "c.d" give "a.b c.d ", and an empty list gives "".
     */
    private String joinNames(List<AppInfo> apps){
        String joined = "";
        for (AppInfo app: apps){
            joined += app.getPackageName() + " ";
        }
        return joined;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(2, MENU_REMOVE, 0, R.string.files_remove);
        menu.add(2, MENU_MAIL, 0, R.string.files_mail);
        menu.add(2, MENU_INSTALL, 0, R.string.files_install);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // Only entries added in onCreateContextMenu (group 2) are handled here; any other group
        // returns false, leaving it to other handlers.
        if (item.getGroupId() == 2){
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // info.position is the row that was long-pressed, and it indexes the adapter's current
            // list.
            AppInfo app = (AppInfo) adapter.getItem(info.position);

            switch (item.getItemId()){
                case MENU_REMOVE:
                    trackEvent("remove", app.getInstallSource());
                    new File(app.getInstallSource()).delete();
                    loadApks();
                    break;
                case MENU_MAIL:
                    trackEvent("mail", app.getInstallSource());
                    ApkUtils.mailFile(getActivity(), app.getInstallSource());
                    break;
                case MENU_INSTALL:
                    trackEvent("install", app.getInstallSource());
                    installApk(app);
                    break;
            }
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    private void installApk(AppInfo app) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + app.getInstallSource()),
                "application/vnd.android.package-archive");
        // NEW_TASK starts the installer in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void applyFilter(String query) {
        // The query is stored before the null check, so a filter set before the view exists is
        // still applied by the first load.
        this.filter = query;
        if (adapter != null) {
            adapter.applyFilter(query);
        }
    }

    @Override
    public void setUserVisibleHint(boolean show) {
        super.setUserVisibleHint(show);
        // Reloads each time the page becomes visible, picking up any APK files added to the
        // directory since the last load.
        if (show){
            loadApks();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> list, View view, int position, long id) {
        // A tap toggles the row's selection in the adapter instead of opening anything.
        adapter.toggleItem(view, position);
    }
}
