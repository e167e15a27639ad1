/*
 * Static helpers, called from the Unity side, start the image picker, save a picked image into a
 * folder under the app's external files directory, and report storage paths and free space.
 * browseImage launches PhotoControlActivity with the names of the Unity object and method that
 * will later receive the result. saveImage builds a timestamped file name and hands the move and
 * media scan to PhotoControlActivity.copyToAlbum. Every helper reaches Android through
 * UnityPlayer.currentActivity, so a Unity activity must be running when they are called.
 */
package dorrilor.photopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MainActivity extends Activity
{
    /**
     * Only logs around the base call and sets no content view.
     */
    protected void onCreate(Bundle savedInstanceState)
    {
		Logger logger = Logger.getLogger(MainActivity.class.getName());
        logger.log(Level.WARNING, "Testt And onCreate 1");
        super.onCreate(savedInstanceState);
        logger.log(Level.WARNING, "Testt And onCreate 2");
    }

	/**
	 * The two names travel as extras so that PhotoControlActivity can answer with
	 * UnityPlayer.UnitySendMessage, and a "type" of "image" is the value that makes it open the
	 * picker.
	 */
	public static void browseImage(String remoteObjectName, String remoteMethodName) {
        Logger logger = Logger.getLogger(MainActivity.class.getName());
        logger.log(Level.WARNING, "Testt And browseImage 1");
        Activity currentActivity = UnityPlayer.currentActivity;
        logger.log(Level.WARNING, "Testt And browseImage 2");
        Intent myIntent = new Intent(currentActivity, PhotoControlActivity.class);
        logger.log(Level.WARNING, "Testt And browseImage 3");
        myIntent.putExtra("type", "image");
        myIntent.putExtra("remoteObjectName", remoteObjectName);
        myIntent.putExtra("remoteMethodName", remoteMethodName);
        logger.log(Level.WARNING, "Testt And browseImage 4");
        currentActivity.startActivity(myIntent);
        logger.log(Level.WARNING, "Testt And browseImage 5");

	}

	public static void saveImage(String imagePath) {
		Logger logger = Logger.getLogger(MainActivity.class.getName());
		logger.log(Level.WARNING, "Testt And saveImage 1");
		// The folder path ends with a slash because copyToAlbum joins it to the file name by plain
		// concatenation.
		String albumPath = getExternalFiles().getAbsolutePath() + "/MysticMessenger/";
		logger.log(Level.WARNING, "Testt And saveImage 2");
		// Seconds since the epoch, so 1700000000123 ms becomes "1700000000.png". A second save
		// within the same second becomes "1700000000_1.png", so it does not overwrite the first.
		long seconds = System.currentTimeMillis()/1000;
		String filename = seconds + ".png";
		for (int i = 1; new File(albumPath + filename).exists(); i++)
			filename = seconds + "_" + i + ".png";
		logger.log(Level.WARNING, "Testt And saveImage 3");
		PhotoControlActivity.copyToAlbum(imagePath, albumPath, filename);
		logger.log(Level.WARNING, "Testt And saveImage 4");
	}

	/**
	 * Returns the app-private internal files path as a string, while getExternalFiles returns a
	 * File that saveImage and getFreeDiskSpaceSize build on.
	 */
	public static String getInternalFilesDir() {
		Logger logger = Logger.getLogger(MainActivity.class.getName());
		logger.log(Level.WARNING, "Testt And getInternalFilesDir 1");
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		logger.log(Level.WARNING, "Testt And getInternalFilesDir 2");
		return context.getFilesDir().getAbsolutePath();
	}

	public static File getExternalFiles() {
		Logger logger = Logger.getLogger(MainActivity.class.getName());
		logger.log(Level.WARNING, "Testt And getExternalFiles 1");
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		logger.log(Level.WARNING, "Testt And getExternalFiles 2");
		// Passing null asks for the root of the app-specific external files directory rather than
		// a typed subfolder.
		return context.getExternalFilesDir(null);
	}

	public static boolean isExternalStorageWritable() {
		Logger logger = Logger.getLogger(MainActivity.class.getName());
		logger.log(Level.WARNING, "Testt And isExternalStorageWritable 1");
		String state = Environment.getExternalStorageState();
		logger.log(Level.WARNING, "Testt And isExternalStorageWritable 2");
		// Only the read-write mounted state counts, so media mounted read-only gives false.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	/**
	 * When isDisk is true it measures the internal data partition, and when false it measures the
	 * volume holding the app's external files directory.
	 */
	public static double getFreeDiskSpaceSize(boolean isDisk) {
		Logger logger = Logger.getLogger(MainActivity.class.getName());
		File path;
		if (isDisk) {
			logger.log(Level.WARNING, "Testt And getFreeDiskSpaceSize 1");
			path = Environment.getDataDirectory();
		} else {
			logger.log(Level.WARNING, "Testt And getFreeDiskSpaceSize 2");
			path = getExternalFiles();
		}

		logger.log(Level.WARNING, "Testt And getFreeDiskSpaceSize 3");

		StatFs statFs = new StatFs(path.getPath());
		logger.log(Level.WARNING, "Testt And getFreeDiskSpaceSize 4");
		// Available blocks count only the space usable by the app; multiplying by the block size
		// gives bytes, so 2,147,483,648 free bytes returns 2048.0.
		long freeBytes = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
		logger.log(Level.WARNING, "Testt And getFreeDiskSpaceSize 6");
		// free space in megabytes
		return freeBytes/Math.pow(1024, 2);
	}
}
