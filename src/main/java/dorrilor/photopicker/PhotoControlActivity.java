/*
 * A helper activity opens the system gallery picker and sends back to a named Unity object and
 * method the chosen image's file path, a cancel message, or an exception text, then closes.
 * onCreate stores the target names from the extras set by MainActivity.browseImage, and
 * onActivityResult uses them later. The static copyToAlbum serves MainActivity.saveImage by moving
 * a file into a folder and asking the media scanner to index it.
 */
package dorrilor.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;

public class PhotoControlActivity extends Activity
{
    /**
     * Request code that onActivityResult matches to recognise the picker's reply.
     */
    private static int RESULT_BROWSE_IMAGE = 1;

    private String remoteObjectName;
    private String remoteMethodName;

    /**
     * Any type other than "image" leaves this activity open without starting anything. When the
     * system recreates this activity, the picker it started is still open and is not started again.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle b = intent.getExtras();
        String type = b.getString("type");
        remoteObjectName = b.getString("remoteObjectName");
        remoteMethodName = b.getString("remoteMethodName");

        if (type.equals("image") && savedInstanceState == null)
            browseImage();
    }

    /**
     * albumPath must end with a separator, because the full path is built by concatenation.
     */
    public static void copyToAlbum(String imagePath, String albumPath, String filename) {
        String fullImagePath = albumPath + filename;

        try {
            File imageFile = new File(imagePath);
            File albumFolder = new File(albumPath);

            // mkdirs also creates any missing parent folders.
            if(albumFolder.exists() == false)
                albumFolder.mkdirs();

            // moves the image into the album instead of copying it; a failed move is logged below
            // and nothing is scanned
            if (imageFile.renameTo(new File(fullImagePath)) == false)
                throw new IOException("Unable to move " + imagePath + " to " + fullImagePath);

            String[] paths = new String[]{ fullImagePath };
            // Scanning the new path lets the gallery list the image, and the null MIME types and
            // callback mean no completion is reported.
            MediaScannerConnection.scanFile(UnityPlayer.currentActivity.getApplicationContext(), paths, null, null);
        }
        catch (Exception ex) {
            // Failures are only logged, and the caller gets no result.
            Log.e("PhotoControlActivity", ex.getMessage());
        }
    }

    public void browseImage() {
        // Picks from external image media, and the type narrows the choice to images.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, RESULT_BROWSE_IMAGE);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After a cancel, the second branch cannot run, because it requires RESULT_OK.
        if( resultCode == Activity.RESULT_CANCELED ) {
            UnityPlayer.UnitySendMessage(remoteObjectName, remoteMethodName, "Cancelled by user");

            finish();
            System.gc();
        }

        if(requestCode == RESULT_BROWSE_IMAGE
                && resultCode == Activity.RESULT_OK
                && null != data) {

            try {
                Uri uri = data.getData();
                // The DATA column holds the file system path of the media row, so Unity receives a
                // path rather than the content URI.
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                String imagePath;
                // The cursor is closed even when reading the path throws.
                try (Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null)) {
                    cursor.moveToFirst();

                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    imagePath = cursor.getString(columnIndex);
                }

                // Success and failure use the same Unity method, so the receiver must tell a path
                // apart from an exception text.
                UnityPlayer.UnitySendMessage(remoteObjectName, remoteMethodName, imagePath);

            } catch (Exception e) {
                UnityPlayer.UnitySendMessage(remoteObjectName, remoteMethodName, e.toString());
            }

            finish();
            System.gc();
        }
    }
}
