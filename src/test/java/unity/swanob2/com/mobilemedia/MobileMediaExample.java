package unity.swanob2.com.mobilemedia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the engine's part on a Robolectric Activity: asks for storage permission, picks one image
 * into a named folder and makes a 128 px square preview of it. Run: mvn -q test -Dtest=MobileMediaExample
 */
@RunWith(RobolectricTestRunner.class)
public class MobileMediaExample
{
	@Test
	public void Run()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Routes media store insert, query and openFile to MediaProvider.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);

		// The system's dialog: the user grants storage permission.
		MobileMedia.RequestPermission(activity, result -> System.out.println("permission: " + result), 1);
		String[] storage = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
		// Granted before answering, since the fragment reads the state, not the result array.
		shadowOf(activity.getApplication()).grantPermissions(storage);
		// 0 is PackageManager.PERMISSION_GRANTED for each name.
		Answer(activity, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", storage).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{0, 0}));

		// The system's picker: the user picks a photo of the media store.
		String photo = MobileMedia.ImportBitmapAsPng(activity, Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888), activity.getFilesDir() + "/photo.png");
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, photo);
		MobileMedia.PickMedia(activity, new MMMediaReceiver()
		{
			public void OnMediaReceived(String path)
			{
				System.out.println("picked: " + path);
			}

			public void OnMultipleMediaReceived(String paths)
			{
			}
		}, 0, false, "MobileMediaExample", "Pictures", true, false, false);
		// The inserted row's URI is what the picker hands back; with isCopy the reported path is
		// the copy in Pictures/MobileMediaExample.
		Answer(activity, new Intent().setData(activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)));

		// Index 0 is the newest file in the folder, here the copied photo.
		System.out.println("preview: " + MobileMedia.GetMediaImage(activity, 0, 0, 128, "MobileMediaExample", "Pictures", activity.getCacheDir() + "/preview.png", false));
	}

	private static void Answer(Activity activity, Intent answer)
	{
		// Runs the pending fragment transaction, whose onCreate starts the request this answers.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
	}
}
