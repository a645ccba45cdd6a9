/*
 * Wraps one installed package's ApplicationInfo and PackageInfo for the app list, and caches the
 * label, icon, package name and source path on first use. Both constructors store the given
 * PackageManager in a static field that every instance then uses to load labels and icons, so the
 * manager from the most recently constructed instance serves all of them. Instances sort by label.
 */
package org.calretro.tool;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * Application's metadata and package manager.
 */
public class AppInfo  implements Comparable {

  private static PackageManager packageManager;

  private ApplicationInfo applicationInfo;
  private PackageInfo packageInfo;
  private String installSource;
  private String packageName;
  private String sourcePath;
  private Drawable icon;
  private String label;
  private long size;

  /**
   * Looks up the PackageInfo itself and takes the size as the byte length of the public APK file.
   * If the package is not found, packageInfo stays null and size stays 0. installSource is always
   * null after this constructor.
   */
  public AppInfo(PackageManager manager, ApplicationInfo info) {
    AppInfo.packageManager = manager;
    this.applicationInfo = info;

    try {
      this.packageInfo = manager.getPackageInfo(info.packageName, 
        PackageManager.GET_META_DATA);
      this.size = new File(info.publicSourceDir).length();
    } catch (PackageManager.NameNotFoundException unused) {
    }
  }

  public AppInfo(
      PackageManager manager, 
      PackageInfo info, 
      String installSource, 
      long size) {
    AppInfo.packageManager = manager;
    this.packageInfo = info;
    this.applicationInfo = info.applicationInfo;
    this.installSource = installSource;
    this.size = size;
  }

  public int compareByLabel(AppInfo other) {
    return getLabel().compareTo(other.getLabel());
  }

  /**
   * Returns "*" when packageInfo is null, which happens when the lookup in the first constructor
   * failed.
   */
  public String getVersionName() {
    return this.packageInfo != null ? this.packageInfo.versionName : "*";
  }

  public String getInstallSource() {
    return this.installSource;
  }

  public long getSize() {
    return this.size;
  }

  /**
   * Throws ClassCastException when given anything other than an AppInfo.
   */
  @Override
  public int compareTo(Object obj) {
    return compareByLabel((AppInfo)obj);
  }

  public Drawable getIcon() {
    if (this.icon == null) {
      this.icon = this.applicationInfo.loadIcon(packageManager);
    }
    return this.icon;
  }

  /**
   * Any failure while loading the label falls back to the package name, so a label is still there
   * for sorting and filtering.
   */
  public String getLabel() {
    if (this.label == null) {
      try {
        this.label = 
          this.applicationInfo.loadLabel(packageManager).toString();
      } catch (Exception unused) {
        this.label = getPackageName();
      }
    }
    return this.label;
  }

  public String getPackageName() {
    if (this.packageName == null)
      this.packageName = this.applicationInfo.packageName;
    return this.packageName;
  }

  public String getSourcePath() {
    if (this.sourcePath == null)
      this.sourcePath = this.applicationInfo.publicSourceDir;
    return this.sourcePath;
  }
}
