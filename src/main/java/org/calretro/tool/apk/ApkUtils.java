/*
 * Static helpers built around a folder named apktool on external storage. copyApk writes an app's
 * package file there, listApkFiles reads the folder back as AppInfo entries, and the mail and
 * uninstall helpers hand paths or package names to other apps through intents. listInstalledApps
 * instead lists installed packages, keeping either the system ones or the rest. The helpers keep
 * no state, and the folder path is rebuilt from Environment on each call.
 */
package org.calretro.tool.apk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.calretro.tool.R;
import org.calretro.tool.AppInfo;

public class ApkUtils {

    /**
     * Create an APK copy with a clean name.
     * @param app The app to be copied.
     * @return The path of the copy, or null if copying failed.
     */
    public static String copyApk(AppInfo app){
        String prefix = Environment.getExternalStorageDirectory().getAbsolutePath();
        // The mkdirs result is not checked; if the folder is still missing, copyFile fails and
        // null is returned.
        new File(prefix + "/apktool/").mkdirs();
        String from = app.getSourcePath();
        // The name is the label followed directly by the version name, so label "Foo" and version
        // "1.2" give apktool/Foo1.2.apk; a later copy with the same label and version overwrites
        // the earlier file.
        String to = prefix + "/apktool/" + app.getLabel() + app.getVersionName() + ".apk";
        return copyFile(from, to) ? to : null;
    }

    public static List<AppInfo> listApkFiles(Context context) {
        String prefix = Environment.getExternalStorageDirectory().getAbsolutePath();
        File dir = new File(prefix + "/apktool/");
        // Creating the folder here means a first listing finds an empty directory instead of a
        // missing one.
        dir.mkdirs();
        // listFiles returns null when the directory cannot be read, which leaves the result empty.
        File[] files = dir.listFiles();
        List<AppInfo> apkFiles = new ArrayList<AppInfo>();
        // Without a context there is no PackageManager, so an empty list is returned.
        if (context != null){
            PackageManager manager = context.getPackageManager();
            if (files != null) {
                for (File file : files) {
                    String name = file.getAbsolutePath();
                    // Only names ending in .apk are parsed, and files the PackageManager cannot
                    // read as a package, where the result is null, are left out.
                    if (name.endsWith(".apk")) {
                        PackageInfo pack = manager.getPackageArchiveInfo(name, PackageManager.GET_ACTIVITIES);
                        if (pack != null){
                            apkFiles.add(new AppInfo(manager, pack, file.getAbsolutePath(), file.length()));
                        }
                    }
                }
            }
            // The order comes from AppInfo's own compareTo.
            Collections.sort(apkFiles);
        }
        return apkFiles;
    }

    public static List<AppInfo> listInstalledApps(PackageManager manager, boolean systemApps){
        List<AppInfo> apps = new ArrayList<AppInfo>();
        List<ApplicationInfo> packs = manager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (ApplicationInfo app: packs){
            // When systemApps is true, only system apps are kept; when false, only the others.
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM){
                if (systemApps){
                    apps.add(new AppInfo(manager, app));
                }
            }else if (!systemApps){
                apps.add(new AppInfo(manager, app));
            }
        }
        Collections.sort(apps);
        return apps;
    }

    public static void mailFile(Context context, String fileName) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type narrows the chooser to apps that handle mail.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.main_mail_subject));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.main_mail_body));
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fileName));
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.main_mail_picker)));
    }

    public static void mailFiles(Context context, List<String> fileNames){
        // ACTION_SEND_MULTIPLE takes a list of URIs in EXTRA_STREAM, one per path, in the order
        // given.
        final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.main_mail_subject));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.main_mail_body));
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (String file: fileNames){
            uris.add(Uri.parse("file://" + file));
        }
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.main_mail_picker)));
    }

    public static void uninstallApp(Context context, AppInfo app) {
        Uri packageURI = Uri.parse("package:" + app.getPackageName());
        // ACTION_DELETE with a package: URI asks the system to uninstall that package, and the
        // user confirms it there.
        context.startActivity(new Intent(Intent.ACTION_DELETE, packageURI));
    }

    private static boolean copyFile(String from, String to){
        boolean copied = false;
        try (InputStream in = new FileInputStream(from);
             OutputStream out = new FileOutputStream(to)){
            // Copies in 2048-byte chunks; read returns -1 at end of stream, and only the count
            // actually read is written, so the last partial chunk is not padded.
            byte[] buffer = new byte[2048];
            while (true){
                int read = in.read(buffer, 0, buffer.length);
                if (read == -1) break;
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
            // This is set only after the loop and both closes finish; any exception, such as a
            // missing source or a target that cannot be written, leaves it false.
            copied = true;
        }catch (Exception ex){
        }
        return copied;
    }
}
