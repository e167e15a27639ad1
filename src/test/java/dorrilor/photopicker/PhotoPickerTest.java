/*
 * Checks the photo picker's static MainActivity calls. browseImage opens PhotoControlActivity,
 * which starts an image picker and sends Unity the picked file's path, "Cancelled by user", or an
 * exception's text. saveImage moves a file into an album folder and scans it, and the tests also
 * cover the storage queries. MediaProviderStandIn is registered under MediaStore's authority, so
 * lookups of picked content URIs go to its rows. UnityPlayer.currentActivity is set to the test
 * activity before each test.
 */
package dorrilor.photopicker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.android.providers.media.MediaProviderStandIn;
import com.unity3d.player.UnityLog;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PhotoPickerTest {
    private Activity game;

    @Before
    public void setUp() {
        game = Robolectric.setupActivity(MainActivity.class);
        UnityPlayer.currentActivity = game;
        Robolectric.setupContentProvider(MediaProviderStandIn.class, MediaStore.AUTHORITY);
    }

    /** Plays the gallery: answers the picker that PhotoControlActivity opened. */
    private String pick(int resultCode, Uri picked) {
        // "Photo" and "OnPicked" come back as the "Photo.OnPicked: " prefix of the reply.
        MainActivity.browseImage("Photo", "OnPicked");
        Intent start = shadowOf(game).getNextStartedActivity();
        PhotoControlActivity control = Robolectric.buildActivity(PhotoControlActivity.class, start).setup().get();
        Intent picker = shadowOf(control).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        // A cancel passes no data intent, just as a real picker gives none.
        shadowOf(control).receiveResult(picker, resultCode, picked == null ? null : new Intent().setData(picked));
        // PhotoControlActivity finishes after either a pick or a cancel.
        assertTrue(control.isFinishing());
        return UnityLog.messages().get(0);
    }

    @Test
    public void pickedImageSendsItsFilePath() throws Exception {
        File image = File.createTempFile("pic", ".png");
        ContentValues row = new ContentValues();
        row.put(MediaStore.Images.Media.DATA, image.getPath());
        Uri uri = game.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        assertEquals("Photo.OnPicked: " + image.getPath(), pick(Activity.RESULT_OK, uri));
    }

    @Test
    public void cancelSendsCancelledByUser() {
        assertEquals("Photo.OnPicked: Cancelled by user", pick(Activity.RESULT_CANCELED, null));
    }

    @Test
    public void failedLookupSendsExceptionText() {
        // Row 99 was never inserted, so the cursor is empty. Reading a row throws, and the
        // exception's text is what Unity gets.
        String got = pick(Activity.RESULT_OK, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "99"));
        assertTrue(got, got.startsWith("Photo.OnPicked: android.database.CursorIndexOutOfBoundsException"));
    }

    @Test
    public void otherTypeOpensNoPicker() {
        Intent start = new Intent(game, PhotoControlActivity.class).putExtra("type", "video");
        PhotoControlActivity control = Robolectric.buildActivity(PhotoControlActivity.class, start).setup().get();
        // With type "video" no picker is started.
        assertNull(shadowOf(control).getNextStartedActivityForResult());
    }

    @Test
    public void saveImageMovesFileIntoAlbumAndScansIt() throws Exception {
        File image = File.createTempFile("pic", ".png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        long before = System.currentTimeMillis() / 1000;
        MainActivity.saveImage(image.getPath());
        // The album is the MysticMessenger folder under the app's external files dir.
        File album = new File(game.getExternalFilesDir(null), "MysticMessenger");
        String[] saved = album.list();
        assertEquals(1, saved.length);
        // The file is named after the Unix time in seconds plus .png; a slow run may take up to 2
        // s.
        long seconds = Long.parseLong(saved[0].replace(".png", ""));
        assertTrue(seconds >= before && seconds <= before + 2);
        // The source is moved, not copied.
        assertFalse(image.exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(album.getPath() + "/" + saved[0]));
        // The source is gone now, so a second save adds no file and scans nothing more.
        MainActivity.saveImage(image.getPath());
        assertEquals(1, album.list().length);
        assertEquals(1, ShadowMediaScannerConnection.getSavedPaths().size());
    }

    @Test
    public void storageAnswers() {
        assertEquals(game.getFilesDir().getAbsolutePath(), MainActivity.getInternalFilesDir());
        assertEquals(game.getExternalFilesDir(null), MainActivity.getExternalFiles());
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 1000, 512);
        ShadowStatFs.registerStats(MainActivity.getExternalFiles(), 100000, 1000, 256);
        // ShadowStatFs uses 4096-byte blocks. 512 available blocks is 2,097,152 bytes, which is
        // 2.0 MiB; the external dir's 256 blocks give 1.0 MiB.
        assertEquals(512 * 4096 / 1048576.0, MainActivity.getFreeDiskSpaceSize(true), 1e-9);
        assertEquals(256 * 4096 / 1048576.0, MainActivity.getFreeDiskSpaceSize(false), 1e-9);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only the mounted state counts as writable; read-only mounted does not.
        assertTrue(MainActivity.isExternalStorageWritable());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        assertFalse(MainActivity.isExternalStorageWritable());
    }
}
