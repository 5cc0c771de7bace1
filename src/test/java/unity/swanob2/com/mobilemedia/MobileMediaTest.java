/*
 * Robolectric tests for MobileMedia and the two fragments. Each test gets a fresh Activity and a
 * media provider registered under the media store authority. Helpers write files with chosen
 * modification times, draw marked PNGs, add store rows, and start a pick with permission granted.
 * The receiver field records the last single and multiple results, which start null so a test can
 * tell which callback fired. System dialogs are driven by idling the main looper so a fragment's
 * onCreate runs, then taking the started intent and answering it with receiveResult.
 */
package unity.swanob2.com.mobilemedia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.graphics.*;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.*;
import android.provider.*;

import com.android.providers.media.MediaProvider;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.*;
import java.nio.file.*;
import java.util.*;

import javax.imageio.ImageIO;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MobileMediaTest
{
	private static final String READ = "android.permission.READ_EXTERNAL_STORAGE";
	private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";

	private Activity activity;
	/**
	 * Stays null until OnMediaReceived fires, so a null value shows that the single callback was
	 * not used.
	 */
	private String single;
	private String multiple;
	private final MMMediaReceiver receiver = new MMMediaReceiver()
	{
		public void OnMediaReceived(String path)
		{
			single = path;
		}

		public void OnMultipleMediaReceived(String paths)
		{
			multiple = paths;
		}
	};

	@Before
	public void SetUp()
	{
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Registering under MediaStore.AUTHORITY makes content resolver calls on media store URIs
		// reach this provider's rows.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	/** A file of the given bytes and age. */
	private static String Write(String path, long modified, int... bytes) throws Exception
	{
		// The cast keeps the low 8 bits, so the given values should stay within 0 to 255.
		byte[] data = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
		Files.write(Paths.get(path), data);
		// The modification time sets the order, since the media lookups below treat the highest
		// time as newest.
		new File(path).setLastModified(modified);
		return path;
	}

	/** A red PNG whose left tenth is green. */
	private String Picture(String path, int width, int height)
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		// For a 400 px width, columns 0 to 39 are green. A preview can then show whether it kept
		// the image's left edge.
		for (int x = 0; x < width / 10; x++) for (int y = 0; y < height; y++) bitmap.setPixel(x, y, Color.GREEN);
		return MobileMedia.ImportBitmapAsPng(activity, bitmap, path);
	}

	private Uri AddToStore(Uri table, String path)
	{
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		return activity.getContentResolver().insert(table, values);
	}

	/** PickMedia with storage permission granted, giving the picker request it starts. */
	private Intent Pick(int type, boolean multipleSelect, boolean isCopy, boolean allowEdit)
	{
		// Permission is granted first, because without it no picker starts (see
		// PickWithoutPermissionStartsNothing).
		shadowOf(activity.getApplication()).grantPermissions(READ, WRITE);
		MobileMedia.PickMedia(activity, receiver, type, multipleSelect, "Picked", "Pictures", isCopy, true, allowEdit);
		// Idling runs the pending fragment transaction, so the fragment's onCreate starts the
		// picker.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	@Test
	public void VersionAndMultipleSelection()
	{
		assertEquals(35, MobileMedia.CheckAndroidVersion());
		assertTrue(MobileMedia.IsSupportMultipleSelection());
	}

	@Test
	public void MediaPathUnderStorageKindIsCreated()
	{
		String dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/";
		// A folder under the default kind lands in DCIM, the returned path ends with '/', and the
		// directory is created.
		assertEquals(dcim + "Shots/", MobileMedia.GetMediaPath(activity, "Shots/"));
		assertTrue(new File(dcim + "Shots").isDirectory());
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC) + "/Songs/", MobileMedia.GetMediaPath(activity, "Songs", "Audio"));
		// An unknown kind falls back to DCIM, the same as the default.
		assertEquals(dcim + "Other/", MobileMedia.GetMediaPath(activity, "Other", "unknown"));
		assertEquals(dcim, MobileMedia.GetMediaPath(activity, ""));
	}

	@Test
	public void MediaFileByIndexNewestFirst() throws Exception
	{
		String dir = MobileMedia.GetMediaPath(activity, "Index");
		// The files are dated 1000000, 2000000 and 3000000 ms, so the list sorted newest first is
		// c.png, b.mp4, a.jpg.
		String oldest = Write(dir + "a.jpg", 1000000), video = Write(dir + "b.mp4", 2000000), newest = Write(dir + "c.png", 3000000);
		// Newest of all, but its extension is no media type, so no lookup returns it.
		Write(dir + "d.xyz", 4000000);
		assertEquals(newest, MobileMedia.GetMediaFilePath(activity, 0, 0, "Index", ""));
		// Type 0 sees only c.png and a.jpg. An index of -1 and an index past the end (9) both give
		// the last entry, the oldest.
		assertEquals(oldest, MobileMedia.GetMediaFilePath(activity, 0, -1, "Index", ""));
		assertEquals(oldest, MobileMedia.GetMediaFilePath(activity, 0, 9, "Index", ""));
		assertEquals(video, MobileMedia.GetMediaFilePath(activity, 1, 0, "Index", ""));
		// Type 2 sees every media file, so index 0 is c.png and index 1 is b.mp4.
		assertEquals(newest, MobileMedia.GetMediaFilePath(activity, 2, 0, "Index", ""));
		assertEquals(video, MobileMedia.GetMediaFilePath(activity, 2, 1, "Index", ""));
		assertNull(MobileMedia.GetMediaFilePath(activity, 1, 0, "Empty", ""));
	}

	@Test
	public void MediaImagePreviews() throws Exception
	{
		String dir = MobileMedia.GetMediaPath(activity, "Preview", "Pictures");
		String out = activity.getCacheDir() + "/out.png";
		byte[] photo = Files.readAllBytes(Paths.get(Picture(dir + "photo.png", 400, 300)));
		// With the last argument true, the output is a byte-for-byte copy of the newest image.
		assertEquals(out, MobileMedia.GetMediaImage(activity, 0, 0, 100, "Preview", "Pictures", out, true));
		assertArrayEquals(photo, Files.readAllBytes(Paths.get(out)));

		MobileMedia.GetMediaImage(activity, 0, 0, 100, "Preview", "Pictures", out, false);
		Bitmap square = BitmapFactory.decodeFile(out);
		assertEquals(100, square.getHeight());
		assertEquals(100, square.getWidth());
		// With false, the output is a 100 px square. Its left edge is red, so the green strip of
		// the 400×300 source was cut off.
		assertEquals(Color.RED, square.getPixel(0, 50));

		ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "gif", new File(dir + "anim.gif"));
		// Dated one second ahead, the GIF becomes the newest image.
		new File(dir + "anim.gif").setLastModified(System.currentTimeMillis() + 1000);
		MobileMedia.GetMediaImage(activity, 0, 0, 100, "Preview", "Pictures", out, true);
		BitmapFactory.Options options = new BitmapFactory.Options();
		assertEquals(8, BitmapFactory.decodeFile(out, options).getWidth());
		// Even with true, a GIF comes back as a PNG at its own 8 px width instead of as copied
		// bytes.
		assertEquals("image/png", options.outMimeType);

		String clip = Write(dir + "clip.mp4", System.currentTimeMillis() + 2000);
		ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
		ShadowMediaMetadataRetriever.addMetadata(clip, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		// The frame is registered at 1,000,000 µs, halfway through the 2000 ms duration set above.
		ShadowMediaMetadataRetriever.addFrame(clip, 1000000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		assertEquals(out, MobileMedia.GetMediaImage(activity, 1, 0, 512, "Preview", "Pictures", out, true));
		// The output keeps the frame's 64 px width even though 512 was passed.
		assertEquals(64, BitmapFactory.decodeFile(out).getWidth());

		assertNull(MobileMedia.GetMediaImage(activity, 0, 0, 100, "None", "Pictures", out, true));
		Write(dir + "broken.png", System.currentTimeMillis() + 3000, 1, 2, 3);
		// Three junk bytes dated newest cannot be decoded, so the call returns null.
		assertNull(MobileMedia.GetMediaImage(activity, 0, 0, 100, "Preview", "Pictures", out, false));
	}

	@Test
	public void HeifToPng() throws Exception
	{
		FileNameMap previous = URLConnection.getFileNameMap();
		// The file name map is JVM-wide, so it is replaced only inside this try block and restored
		// in finally. Mapping .heic to image/heic makes PNG content under a .heic name count as
		// HEIF.
		URLConnection.setFileNameMap(name -> name.endsWith(".heic") ? "image/heic" : previous.getContentTypeFor(name));
		try
		{
			String heif = Picture(activity.getCacheDir() + "/photo.heic", 40, 30), out = activity.getCacheDir() + "/photo.png";
			assertEquals(out, MobileMedia.HeifToPng(activity, heif, out));
			assertEquals(30, BitmapFactory.decodeFile(out).getHeight());
			// A source that is not HEIF gives null, as does an undecodable .heic file on the next
			// line.
			assertNull(MobileMedia.HeifToPng(activity, out, out + "2"));
			assertNull(MobileMedia.HeifToPng(activity, Write(activity.getCacheDir() + "/broken.heic", 0, 1, 2), out));
		}
		finally
		{
			URLConnection.setFileNameMap(previous);
		}
	}

	@Test
	public void MediaScanFile()
	{
		MobileMedia.MediaScanFile(activity, "/sdcard/DCIM/a.jpg");
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("/sdcard/DCIM/a.jpg"));
	}

	@Test
	public void MediaDeleteFileRemovesRow()
	{
		Uri uri = AddToStore(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/a.mp4");
		MobileMedia.MediaDeleteFile(activity, "/sdcard/DCIM/a.mp4", false);
		// MediaDeleteFile matches the row by its path, so the row's URI then queries to zero rows.
		assertEquals(0, activity.getContentResolver().query(uri, null, null, null, null).getCount());
	}

	@Test
	public void CheckPermissionNeedsReadAndWrite()
	{
		assertEquals(0, MobileMedia.CheckPermission(activity));
		shadowOf(activity.getApplication()).grantPermissions(READ);
		// READ alone is not enough; both permissions are needed for 1.
		assertEquals(0, MobileMedia.CheckPermission(activity));
		shadowOf(activity.getApplication()).grantPermissions(WRITE);
		assertEquals(1, MobileMedia.CheckPermission(activity));
	}

	@Test
	public void RequestPermissionReportsAnswer()
	{
		List<Integer> results = new ArrayList<>();
		// With 0 as the last argument, the current state (0) is reported at once and no request is
		// started.
		MobileMedia.RequestPermission(activity, results::add, 0);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// -1 and 0 are PackageManager's denied and granted codes.
		for (int result : new int[]{-1, 0})
		{
			MobileMedia.RequestPermission(activity, results::add, 1);
			shadowOf(Looper.getMainLooper()).idle();
			Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
			assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
			// The permissions are really granted only in the granted round, since the fragment
			// reports CheckPermission rather than the answered codes.
			if (result == 0) shadowOf(activity.getApplication()).grantPermissions(READ, WRITE);
			shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{WRITE, READ}).putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result, result}));
		}
		// The first 0 comes from the call that made no request, the second from the denied round,
		// and 1 from the granted round.
		assertEquals(List.of(0, 0, 1), results);
	}

	@Test
	public void PickOneImageWithCopy() throws Exception
	{
		Uri item = AddToStore(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Write(activity.getCacheDir() + "/a.jpg", 0, 1, 2, 3));
		Intent pick = Pick(0, false, true, false);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(item));
		// With isCopy set, the picked file is copied into Picked under Pictures and keeps its name
		// a.jpg.
		assertEquals(MobileMedia.GetMediaPath(activity, "Picked", "Pictures") + "a.jpg", single);
		assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(Paths.get(single)));
	}

	@Test
	public void PickSeveralVideosOrCancel()
	{
		Intent pick = Pick(1, true, false, false);
		assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, pick.getData());
		assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
		ClipData clip = ClipData.newRawUri("", AddToStore(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/a.mp4"));
		clip.addItem(new ClipData.Item(AddToStore(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/b.mp4")));
		Intent answer = new Intent();
		answer.setClipData(clip);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, answer);
		// Both clip items are resolved through the store and joined with '>'.
		assertEquals("/sdcard/a.mp4>/sdcard/b.mp4", multiple);

		pick = Pick(2, true, false, false);
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, pick.getData());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertEquals("", multiple);
		// The cancel went to the multiple callback, because allowMultipleSelect chooses it.
		assertNull(single);
	}

	@Test
	public void PickAndEditImage()
	{
		Uri item = AddToStore(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "/sdcard/photo.jpg");
		// With allowEdit and one image, a crop request is started instead of a report.
		shadowOf(activity).receiveResult(Pick(0, false, false, true), Activity.RESULT_OK, new Intent().setData(item));
		Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(item, crop.getData());
		assertEquals("true", crop.getStringExtra("crop"));
		assertTrue(crop.getBooleanExtra("return-data", false));
		// A product of 1 means a 1:1 aspect, since Pick always passes fixedAspect as true.
		assertEquals(1, crop.getIntExtra("aspectX", 0) * crop.getIntExtra("aspectY", 0));
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888)));
		// The cropped bitmap is saved as photo.png (from photo.jpg) in the picker's folder,
		// keeping its 40 px height.
		assertEquals(MobileMedia.GetMediaPath(activity, "Picked", "Pictures") + "photo.png", single);
		assertEquals(40, BitmapFactory.decodeFile(single).getHeight());
	}

	@Test
	public void PickWithoutPermissionStartsNothing()
	{
		MobileMedia.PickMedia(activity, receiver, 0, false, "Picked", "Pictures", false, false, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// "" is reported to the single callback even though no picker was started.
		assertEquals("", single);
	}

	@Test
	public void OpenSettingsShowsAppDetails()
	{
		MobileMedia.OpenSettings(activity);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
		assertEquals("package:" + activity.getPackageName(), intent.getDataString());
	}

	@Test
	public void CopyFileAndUriToFile() throws Exception
	{
		// The target starts with five bytes. After the copy it holds exactly the source's three
		// bytes.
		String source = Write(activity.getCacheDir() + "/source.bin", 0, 1, 2, 3), target = Write(activity.getCacheDir() + "/target.bin", 0, 9, 9, 9, 9, 9);
		assertEquals(target, MobileMedia.CopyFile(activity, source, target));
		assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(Paths.get(target)));
		assertNull(MobileMedia.CopyFile(activity, source + ".missing", target));

		String dest = activity.getCacheDir() + "/fromUri.bin";
		// The bytes are read through the provider's openFile for that row.
		MobileMedia.UriToFile_AppPath(activity, AddToStore(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, source), dest);
		assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(Paths.get(dest)));
	}

	@Test
	public void TypesFromFileName()
	{
		assertEquals("image/png", MobileMedia.GetMimeTypeByPath("a.png"));
		assertEquals(0, MobileMedia.GetFileTypeByPath("a.jpg"));
		assertEquals(1, MobileMedia.GetFileTypeByPath("a.mp4"));
		// Types follow the file name: 0 for an image, 1 for a video, -1 for anything else.
		assertEquals(-1, MobileMedia.GetFileTypeByPath("a.txt"));
		assertTrue(MobileMedia.IsGif("a.gif") && !MobileMedia.IsGif("a.png") && !MobileMedia.IsHeif("a.png"));
	}
}
