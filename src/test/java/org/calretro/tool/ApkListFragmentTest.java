/*
 * Checks the third tab, which lists the package archives kept in the savedApks directory. setUp
 * fills that directory with a real APK copied from the build output, a file named .apk that only
 * holds text, and a .txt file, then starts the activity on that tab. Only the real archive is
 * expected as a row. The tests select it and drive the remove, mail and install menu actions
 * through AppDriver, then read back the files and the intents the activity started.
 */
package org.calretro.tool;

import static org.calretro.tool.AppDriver.list;
import static org.calretro.tool.AppDriver.pick;
import static org.calretro.tool.AppDriver.savedApks;
import static org.calretro.tool.AppDriver.showTab;
import static org.calretro.tool.AppDriver.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApkListFragmentTest {

    /**
     * The one valid archive. The row's install source, and the mail and install URIs, must all
     * equal its path.
     */
    private File saved;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Storage is granted before start, so listing and the file actions meet no permission
        // request (see PermissionRequesterTest).
        AppDriver.grantStorage();
        File dir = savedApks();
        // The directory may already exist, so the result of mkdirs is not checked.
        dir.mkdirs();
        // The app's own resource APK from aapt is a real package archive.
        saved = new File(dir, "Tool1.0.apk");
        Files.copy(new File("target/app.apk").toPath(), saved.toPath());
        // Named like an APK but not an archive; the count of 1 below expects it to be left out.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "broken.apk"))) {
            out.write("not a package".getBytes("UTF-8"));
        }
        // Has no .apk name, so it is also absent from the list.
        new File(dir, "notes.txt").createNewFile();
        activity = AppDriver.start();
        // Index 2 is the saved-APK tab, and showing it loads its list.
        showTab(activity, 2);
    }

    private ListView files() {
        return list(activity, 2);
    }

    private void selectSavedApk() {
        // Row 0 is the only row: the copied archive.
        tapRow(files(), 0);
    }

    @Test
    public void listsTheSavedPackagesAndShowsTheEmptyViewWithoutThem() {
        assertEquals(1, files().getCount());
        AppInfo app = (AppInfo) files().getItemAtPosition(0);
        assertEquals("org.calretro.tool", app.getPackageName());
        assertEquals(saved.getPath(), app.getInstallSource());
        assertFalse(activity.findViewById(R.id.listEmpty).isShown());

        // Each showing of the tab reloads the files.
        assertTrue(saved.delete());
        // The reload happens on showing the tab, so the test leaves for tab 0 and returns before
        // it counts.
        showTab(activity, 0);
        showTab(activity, 2);
        assertEquals(0, files().getCount());
        assertTrue(activity.findViewById(R.id.listEmpty).isShown());
    }

    @Test
    public void removesTheSelectedFilesAndReloads() {
        selectSavedApk();
        // pick settles the looper and the background tasks, so the deletion and the reload have
        // finished before the checks.
        pick(activity, R.string.files_remove);
        assertFalse(saved.exists());
        assertEquals(0, files().getCount());
    }

    @Test
    public void mailsTheSelectedFiles() {
        selectSavedApk();
        pick(activity, R.string.files_mail);
        // The activity starts a chooser, and the send intent is the chooser's EXTRA_INTENT.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        List<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The file is sent as a file: URI of its own path; the single-element list also shows no
        // other file went with it.
        assertEquals(Arrays.asList(Uri.parse("file://" + saved.getPath())), files);
    }

    @Test
    public void installsTheSelectedFiles() {
        selectSavedApk();
        pick(activity, R.string.files_install);
        // Install starts the package viewer directly, with no chooser around it.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.parse("file://" + saved.getPath()), install.getData());
    }
}
