/*
 * Backs the app list view. It keeps every app handed to setApps, the subset whose label matches
 * the current filter, and a set of checked apps. Row check boxes feed onCheckedChanged, which
 * edits the selection. The SelectionListener hears only when the selection turns from empty to
 * non-empty or back, so the host can swap its menu. The filter is kept across setApps calls, and
 * getCount, getItem and getView all index the filtered list.
 */
package org.calretro.tool;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class AppListAdapter extends BaseAdapter 
  implements CompoundButton.OnCheckedChangeListener {

  public interface SelectionListener {
    public void onSelectionChanged();
  }
  private SelectionListener listener;

  private List<AppInfo> filteredApps = new ArrayList<AppInfo>();
  private List<AppInfo> allApps = new ArrayList<AppInfo>();
  /**
   * AppInfo defines no equals or hashCode here, so membership is by object identity. New AppInfo
   * objects from a reload never match old ones, and setApps clears this set before replacing the
   * list.
   */
  private Set<AppInfo> selectedApps = new HashSet<AppInfo>();
  private LayoutInflater inflater;
  private boolean selecting;
  private String filter = "";
  private String sizeFormat;
  private String versionFormat;

  public void clearSelection() {
    this.selectedApps.clear();
    if (this.selecting) {
      this.selecting = false;
      this.listener.onSelectionChanged();
    }
  }

  /**
   * Only flips the row's check box; the onCheckedChanged call that follows does the actual
   * selection update.
   */
  public void toggleItem(View view, int position) {
    ViewHolder holder = (ViewHolder)view.getTag();
    holder.checkBox.setChecked(!holder.checkBox.isChecked());
  }

  /**
   * Keeps a row when its label, lowercased in the default locale, contains query. The query itself
   * is not lowercased here; MainActivity lowercases it first. An empty query matches every label,
   * so the initial "" shows everything.
   */
  public void applyFilter(String query) {
    this.filter = query;
    this.filteredApps.clear();

    for (AppInfo info : this.allApps) {
      if (info.getLabel().toLowerCase(Locale.getDefault()).contains(query)) {
        this.filteredApps.add(info);
      }
    }

    notifyDataSetChanged();
  }

  public void setApps(List<AppInfo> appList) {
    clearSelection();

    this.allApps.clear();
    this.allApps.addAll(appList);

    applyFilter(this.filter);
    notifyDataSetChanged();
  }

  public boolean hasSelection() {
    return selectedApps.size() > 0;
  }

  public List<AppInfo> getSelectedApps() {
    List<AppInfo> result = new ArrayList<AppInfo>();
    result.addAll(selectedApps);
    return result;
  }

  public AppListAdapter(Context context, SelectionListener l) {
    this.inflater = LayoutInflater.from(context);
    this.sizeFormat = context.getString(R.string.files_size_format);
    this.versionFormat = context.getString(R.string.files_version_format);
    this.listener = l;
  }

  @Override
  public int getCount() {
    return filteredApps.size();
  }

  @Override
  public Object getItem(int position) {
    return filteredApps.get(position);
  }

  private class ViewHolder {
    CheckBox checkBox;
    TextView title;
    TextView sizeView;
    TextView versionView;
    ImageView iconView;
  }

  @Override
  public long getItemId(int position) {
    // Uses the AppInfo hash code, so an id follows the object rather than its row position.
    return getItem(position).hashCode();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;

    if (convertView == null) {
      convertView = this.inflater.inflate(R.layout.item_app, parent, false);

      holder = new ViewHolder();
      holder.iconView = convertView.findViewById(R.id.icon);
      holder.title = convertView.findViewById(R.id.title);
      holder.sizeView = convertView.findViewById(R.id.size);
      holder.versionView = convertView.findViewById(R.id.version);
      holder.checkBox = convertView.findViewById(R.id.check);
      holder.checkBox.setOnCheckedChangeListener(this);

      convertView.setTag(holder);
    } else {
      holder = (ViewHolder)convertView.getTag();
    }

    AppInfo app = (AppInfo)getItem(position);
    holder.title.setText(app.getLabel());

    try {
      holder.iconView.setImageDrawable(app.getIcon());
    } catch (Exception error) {
      error.printStackTrace();
      holder.iconView.setImageDrawable(null);
    }

    // Converts bytes to mebibytes as a double before sizeFormat is applied, e.g. 5,242,880 bytes
    // gives 5.0.
    holder.sizeView.setText(String.format(this.sizeFormat, 
      (double)app.getSize() / 1024 / 1024));
    holder.versionView.setText(String.format(this.versionFormat, 
      app.getVersionName()));
   
    // The tag must be set before setChecked, because setChecked can fire onCheckedChanged, which
    // reads the tag to know which app to add or remove. Otherwise a recycled row would update the
    // app it showed before.
    holder.checkBox.setTag(app);
    holder.checkBox.setChecked(selectedApps.contains(app));

    return convertView;
  }

  @Override
  public void onCheckedChanged(CompoundButton button, boolean checked) {
    AppInfo app = (AppInfo)button.getTag();

    if (checked) 
      this.selectedApps.add(app);
    else
      this.selectedApps.remove(app);

    // Notifies only on the empty/non-empty transitions, not on every check.
    if (this.selecting && this.selectedApps.size() == 0) {
      this.selecting = false;
      this.listener.onSelectionChanged();
    } else if (!this.selecting && this.selectedApps.size() > 0) {
      this.selecting = true;
      this.listener.onSelectionChanged();
    }
  }
}
