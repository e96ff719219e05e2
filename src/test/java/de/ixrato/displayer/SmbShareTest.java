/*
 * Runs the app's intranet code under Robolectric against an smbd process. startSamba runs once
 * before the tests: it writes the configuration and fixture files under target/samba, starts smbd
 * and waits for its port. stopSamba ends smbd after all tests. Each test points the app's
 * preferences at a share folder, then reads either MainActivity's refresh dialog or
 * ModifiedCheckTask's result. Both tests share the fixture files, and the second one changes a
 * file time.
 */
package de.ixrato.displayer;

import static de.ixrato.displayer.Harness.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import de.ixrato.displayer.model.PresentationItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** The intranet jobs against Debian's smbd, started on 127.0.0.1 with a guest share of target/samba/share. */
@RunWith(RobolectricTestRunner.class)
public class SmbShareTest {

    private static final File SAMBA = new File("target/samba").getAbsoluteFile();
    private static final File SHARE = new File(SAMBA, "share");
    private static Process smbd;

    @BeforeClass
    public static void startSamba() throws Exception {
        // NT1 as the minimum protocol also admits SMB1 clients. Map to guest = Bad User turns
        // unknown users into the guest, whom guest ok lets read the share. smbd binds only to
        // loopback port 445, and NetBIOS, RPC helpers and printers are off.
        StringBuilder conf = new StringBuilder("[global]\nserver role = standalone server\nserver min protocol = NT1\n"
                + "map to guest = Bad User\ninterfaces = 127.0.0.1\nbind interfaces only = yes\nsmb ports = 445\n"
                + "disable netbios = yes\nrpc start on demand helpers = no\nload printers = no\n");
        // Each runtime directory setting gets a folder under target/samba, named by the setting's
        // first word (private, lock, state and so on), so smbd keeps its files there.
        for (String dir : new String[] {"private dir", "lock directory", "state directory", "cache directory", "pid directory", "ncalrpc dir"}) {
            File folder = new File(SAMBA, dir.split(" ")[0]);
            folder.mkdirs();
            conf.append(dir).append(" = ").append(folder).append('\n');
        }
        conf.append("log file = ").append(new File(SAMBA, "smbd.log")).append("\n[share]\npath = ").append(SHARE)
                .append("\nguest ok = yes\nread only = yes\n");
        write("smb.conf", conf.toString());
        // intranet holds a presentation, one slide and a license.txt the app rejects; unlicensed
        // has no license.txt; no missing folder is made. The modified check also uses intranet.
        write("share/intranet/presentation.json", "{\"presentation_id\": 5, \"title\": \"Intranet\", \"refresh\": \"interval\", \"minutes\": 1}");
        write("share/intranet/slide-1.json", "{\"slide_id\": 51, \"slide_position\": 1, \"slide_type\": \"website\", \"website_url\": \"https://example.org/\"}");
        write("share/intranet/license.txt", "kein gültiger Lizenzschlüssel\n");
        write("share/unlicensed/presentation.json", "{\"presentation_id\": 5, \"title\": \"Intranet\"}");

        // --foreground keeps smbd as this child process, so destroy() in stopSamba ends it.
        smbd = new ProcessBuilder("/usr/sbin/smbd", "--configfile=" + new File(SAMBA, "smb.conf"), "--foreground")
                .redirectErrorStream(true).redirectOutput(new File(SAMBA, "smbd.out")).start();
        // Retries a TCP connect every 100 ms; the assert fails once 10 seconds pass or smbd has
        // exited, so a dead server does not hang the run.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", 445)) {
                break;
            } catch (java.io.IOException e) {
                assertTrue("smbd answers on 127.0.0.1:445", System.currentTimeMillis() < deadline && smbd.isAlive());
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopSamba() throws Exception {
        smbd.destroy();
        smbd.waitFor(10, TimeUnit.SECONDS);
    }

    private static void write(String name, String text) throws Exception {
        File file = new File(SAMBA, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Selects source 2 with presentation 5 and the given path, saves presentation 4 first and
     * starts MainActivity. The asserts show that a refused load stores no presentation 5 and keeps
     * 4. ShadowAlertDialog.reset clears Robolectric's dialog record before the next call.
     */
    private static String refreshDialog(String path) throws Exception {
        prefs().edit().putInt("presentationSource", 2).putInt("presentationId", 5).putString("ntlm_path", path).commit();
        PresentationItem earlier = new PresentationItem();
        earlier.setPresentationId(4);
        new PresentationDao(Harness.app()).savePresentation(earlier);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        AlertDialog dialog = Harness.dialog(activity.getString(R.string.refresh_presentation));
        ShadowAlertDialog.reset();
        assertNull(new PresentationDao(activity).loadPresentation(5));
        assertNotNull("the stored presentation stays", new PresentationDao(activity).loadPresentation(4));
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void intranetPresentationIsRefusedWithoutAValidLicence() throws Exception {
        String share = "smb://127.0.0.1/share/";
        // Expected messages: a generic licence error for the rejected key, the full license.txt
        // path for unlicensed, the folder without its trailing slash for missing, and smb:/ itself
        // as an invalid share.
        assertEquals(Harness.app().getString(R.string.unknown_error_checking_license), refreshDialog(share + "intranet/"));
        assertEquals(String.format(Harness.app().getString(R.string.error_file_not_found), share + "unlicensed/license.txt"),
                refreshDialog(share + "unlicensed/"));
        assertEquals(String.format(Harness.app().getString(R.string.error_directory_not_found), share + "missing"),
                refreshDialog(share + "missing/"));
        assertEquals(String.format(Harness.app().getString(R.string.error_invalid_share), "smb:/"), refreshDialog("smb:/"));
    }

    /**
     * Waits up to 20 seconds for the task, then idles the main looper so whatever the task queued
     * there runs before the reported value is read.
     */
    private static boolean modified() throws Exception {
        AtomicReference<Boolean> reported = new AtomicReference<>();
        new PresentationItem.ModifiedCheckTask(Harness.app(), reported::set).execute().get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return reported.get();
    }

    @Test
    public void modifiedCheckReportsANewerPresentationOnce() throws Exception {
        File json = new File(SHARE, "intranet/presentation.json");
        // A stored time of 0 is older than the file, so the first check reports true and stores
        // the file's time. Only whole seconds are compared: 5999 ms and 5000 ms both give 5.
        prefs().edit().putString("ntlm_path", "smb://127.0.0.1/share/intranet/").putLong("presentationLastModified", 0).commit();
        assertTrue(modified());
        assertEquals(json.lastModified() / 1000, prefs().getLong("presentationLastModified", 0) / 1000);
        assertFalse(modified());

        File lock = new File(SHARE, "intranet/updating.lock");
        // The file is made a minute newer, so a change is pending, yet while updating.lock exists
        // the check reports false. The finally removes the lock even if that assert fails, and the
        // pending change is then reported.
        assertTrue(json.setLastModified(json.lastModified() + 60000));
        write("share/intranet/updating.lock", "");
        try {
            assertFalse("while updating.lock exists", modified());
        } finally {
            lock.delete();
        }
        assertTrue(modified());
    }
}
