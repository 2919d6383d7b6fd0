/*
 * Drives BackupActivity through a backup and a restore. The backup step starts a file-creation
 * activity, which is answered with its own intent carrying response_drive_id; the file then
 * appears under the app's files directory in drive/. The restore step starts a picker, which is
 * answered with a chosen DriveId. Restore work runs as an AsyncTask on a paused executor, so the
 * test decides when it runs, and each result is read from the latest dialog.
 */
package yuku.morneve.app;

import android.content.Intent;
import android.widget.Button;

import com.google.android.gms.drive.DriveId;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import yuku.morneve.app.ac.BackupActivity;
import yuku.morneve.app.ac.MainActivity;
import yuku.morneve.app.storage.LabelDb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackupTest extends AppTest {
	/**
	 * Holds queued tasks until runAll is called, keeping the restore's background work under the
	 * test's control.
	 */
	final PausedExecutorService executor = new PausedExecutorService();

	@After public void resetExecutor() {
		// Clears the override so later tests use AsyncTask's normal executor.
		ShadowPausedAsyncTask.overrideExecutor(null);
	}

	BackupActivity start() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menuBackupRestore);
		// Clicking the menu item only records the started intent, so the test builds
		// BackupActivity from that intent itself.
		BackupActivity activity = Robolectric.buildActivity(BackupActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		idle();
		return activity;
	}

	/** Plays Drive's picker: answers with the stored file. */
	String restore(BackupActivity activity, DriveId file) {
		// The override must come before the click so the restore task is queued on the paused
		// executor.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		((Button) activity.findViewById(R.id.bRestore)).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		ArrayList<DriveId> offered = picker.intent.getParcelableArrayListExtra("drive_ids");
		// The picker must offer the stored file, which is checked by its resource id in the
		// offered list.
		assertTrue(offered.toString(), offered.toString().contains(file.getResourceId()));
		shadowOf(activity).receiveResult(picker.intent, BackupActivity.RESULT_OK, new Intent().putExtra("response_drive_id", file));
		// The first idle handles the result, runAll runs the queued background task, and the
		// second idle delivers its outcome and dialog on the main thread.
		idle();
		executor.runAll();
		idle();
		return latestDialogMessage();
	}

	@Test public void backupThenRestoreBringsLabelsBack() throws Exception {
		LabelDb db = LabelDb.getInstance();
		db.addLabel("03151", "Favourites");
		db.addLabel("12312", "Favourites");
		db.addLabel("03151", "Lent");
		BackupActivity activity = start();

		((Button) activity.findViewById(R.id.bBackup)).performClick();
		ShadowActivity.IntentForResult creator = shadowOf(activity).getNextStartedActivityForResult();
		DriveId stored = creator.intent.getParcelableExtra("response_drive_id");
		// The creator's own intent already carries response_drive_id, so it is passed back as the
		// result data.
		shadowOf(activity).receiveResult(creator.intent, BackupActivity.RESULT_OK, creator.intent);
		idle();
		assertEquals("Backup successful.", latestDialogMessage());
		// The backup is stored under drive/ in the files directory, named by its resource id.
		String json = new String(Files.readAllBytes(new File(activity.getFilesDir(), "drive/" + stored.getResourceId()).toPath()), StandardCharsets.UTF_8);
		assertTrue(json, json.contains("\"Favourites\"") && json.contains("\"Lent\"") && json.contains("\"12312\""));

		db.removeLabel("Favourites");
		db.removeLabel("Lent");
		// Before the restore, the backup's labels are removed and Lent is recreated holding a
		// different article, 01011.
		db.addLabel("01011", "Lent");
		assertEquals("Restore successful!", restore(activity, stored));
		// The restore brings back both labels, and Lent keeps its existing article 01011 alongside
		// the restored 03151. Restored labels are therefore merged into current ones rather than
		// replacing them.
		assertEquals("[Favourites, Lent]", db.getLabels().toString());
		assertEquals("[03151, 12312]", db.getAllArticles("Favourites").toString());
		// A TreeSet sorts Lent's articles, because their order is not what this test checks.
		assertEquals("[01011, 03151]", new java.util.TreeSet<>(db.getAllArticles("Lent")).toString());
	}

	@Test public void restoreReportsUnrecognizedAndEmptyFiles() throws Exception {
		BackupActivity activity = start();
		// A DriveId resource id maps to a path under drive/, so files written here can be chosen
		// by ids such as the two below.
		File dir = new File(activity.getFilesDir(), "drive/vnd.yuku.morneve/backup");
		dir.mkdirs();
		// A file holding the JSON value null is not recognized as a backup, while a zero-byte file
		// gets its own message.
		Files.write(new File(dir, "1 null").toPath(), "null".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "2 empty").toPath(), new byte[0]);
		assertEquals("Cannot restore, file not recognized", restore(activity, new DriveId("vnd.yuku.morneve/backup/1 null")));
		assertEquals("Empty file", restore(activity, new DriveId("vnd.yuku.morneve/backup/2 empty")));
	}
}
