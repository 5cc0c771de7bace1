/*
 * Static helpers for reading and importing device media: they resolve a folder under public
 * external storage, pick a file there by its guessed type and age, and write it out as an image
 * file, either copied byte for byte or re-encoded as PNG. Picking media and asking for storage
 * permission both add a fragment with no view to the calling Activity, and results come back
 * through receiver callbacks. PickMedia checks permission first and stores its context in the one
 * shared static field before adding the picker. File type is always guessed from the file name's
 * extension, never from the contents.
 */
package unity.swanob2.com.mobilemedia;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MobileMedia
{
	/**
	 * Set by PickMedia just before the picker fragment is added. It stays set after the pick, and
	 * each later pick replaces it.
	 */
	public static Context mediaPickerContext;
	
	public static int CheckAndroidVersion()
	{
		return Build.VERSION.SDK_INT;
	}
	
	/**
	 * Same as the three-argument overload with an empty environment, which GetEnvironmentDirectory
	 * maps to DCIM.
	 */
	public static String GetMediaPath(Context context, String directoryPath)
	{
		return GetMediaPath(context, directoryPath, "");
	}

	/**
	 * Builds "<public folder>/<directoryPath>/" and creates it. For example, environment
	 * "Pictures" with directoryPath "MyApp/" gives ".../Pictures/MyApp/". On an exception, the
	 * text "Fail to create directory at: ..." is returned in place of a path.
	 */
	public static String GetMediaPath(Context context, String directoryPath, String environment)
	{
		String path = Environment.getExternalStoragePublicDirectory(GetEnvironmentDirectory(environment)).getAbsolutePath();
		// Makes sure the path ends with a separator, so directoryPath is added as a subfolder
		// rather than joined onto the last folder name.
		if (path.charAt(path.length() - 1) != File.separatorChar) path += File.separator;
		// A single trailing '/' or '\' is trimmed so the directory gets exactly one separator. An
		// empty directoryPath gives the storage kind's own folder.
		directoryPath = (directoryPath.endsWith("/") || directoryPath.endsWith("\\")) ? directoryPath.substring(0, directoryPath.length() - 1) : directoryPath;
		if (!directoryPath.isEmpty()) path += directoryPath + File.separatorChar;
		try
		{
			// mkdirs also creates missing parent folders. Its boolean result (false when the
			// folder already exists or could not be made) is not checked.
			new File(path).mkdirs();
		}
		catch (Exception e)
		{
			return "Fail to create directory at: " + path;
		}
		return path;
	}

	/**
	 * Matching ignores case. Unknown or empty names fall back to DCIM. Screenshots and audiobooks
	 * need API 29 (Q); below that they map to Pictures and Documents.
	 */
	private static String GetEnvironmentDirectory(String environment)
	{
		String directory = Environment.DIRECTORY_DCIM;
		switch (environment.toLowerCase())
		{
			case "alarms": directory = Environment.DIRECTORY_ALARMS; break;
			case "movies": directory = Environment.DIRECTORY_MOVIES; break;
			case "pictures": directory = Environment.DIRECTORY_PICTURES; break;
			case "screenshots":
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) directory = Environment.DIRECTORY_SCREENSHOTS;
				else directory = Environment.DIRECTORY_PICTURES;
				break;
			case "dcim": directory = Environment.DIRECTORY_DCIM; break;
			case "audio":
			case "music": directory = Environment.DIRECTORY_MUSIC; break;
			case "podcasts": directory = Environment.DIRECTORY_PODCASTS; break;
			case "ringtones": directory = Environment.DIRECTORY_RINGTONES; break;
			case "documents": directory = Environment.DIRECTORY_DOCUMENTS; break;
			case "notifications": directory = Environment.DIRECTORY_NOTIFICATIONS; break;
			case "downloads": directory = Environment.DIRECTORY_DOWNLOADS; break;
			case "audiobooks":
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) directory = Environment.DIRECTORY_AUDIOBOOKS;
				else
					directory = Environment.DIRECTORY_DOCUMENTS;
				break;
		}

		return directory;
	}

	/**
	 * Looks only at the folder's direct entries and keeps those whose guessed type matches
	 * mediaType: 0 for image, 1 for video, 2 for either. It sorts them newest first and picks one
	 * by index. Returns null when the folder is missing or empty, or when nothing matches.
	 */
	public static String GetMediaFilePath(Context context, int mediaType, int mediaIndex, String directoryPath, String environment)
	{
		String path = GetMediaPath(context, directoryPath, environment);
		File[] files = new File(path).listFiles();

		if (files != null && files.length > 0)
		{
			List<File> mediaList = new ArrayList<>();
			for (int i = 0; i < files.length; i++)
			{
				int fType = GetFileTypeByPath(files[i].getPath());
				// Names with no image or video MIME type give -1, so mediaType 2 keeps every image
				// and video and drops the rest.
				if (mediaType == fType || (mediaType == 2 && fType != -1))
				{
					mediaList.add(files[i]);
				}
			}

			int count = mediaList.size();
			if (count <= 0)
			{
				return null;
			}

			// Newest first
			Collections.sort(mediaList, new Comparator<File>()
			{
				public int compare(File f1, File f2)
				{
					// The long difference is reduced to its sign, not cast to int, so a large gap
					// in timestamps cannot overflow and flip the order.
					long diff = f2.lastModified() - f1.lastModified();
					return diff > 0L ? 1 : diff < 0L ? -1 : 0;
				}
			});

			// With 5 matches: index 0 gives the newest, index 7 is clamped to 4 (the oldest), and
			// any negative index also gives 4.
			mediaIndex = mediaIndex >= 0 ? Math.min(count - 1, Math.max(0, mediaIndex)) : count - 1;
			return mediaList.get(mediaIndex).getPath();
		}

		return null;
	}

	/**
	 * Returns imagePath on success, or null when no file matches or writing fails. Videos, GIF and
	 * HEIF files, and square requests are first decoded to a bitmap.
	 */
	public static String GetMediaImage(Context context, int mediaType, int mediaIndex, int minSize, String directoryPath, String environment, String imagePath, boolean originalAspect)
	{
		String filePath = GetMediaFilePath(context, mediaType, mediaIndex, directoryPath, environment);
		if (filePath == null) return null;

		// Plain images at original aspect are copied as-is; everything else is re-encoded as PNG.
		if (GetFileTypeByPath(filePath) == 0 && originalAspect && !IsGif(filePath) && !IsHeif(filePath))
		{
			return CopyFile(context, filePath, imagePath);
		}

		Bitmap bitmap = CreateBitmapByPath(filePath, minSize, originalAspect);
		return ImportBitmapAsPng(context, bitmap, imagePath);
	}

	/**
	 * Images are decoded whole. With originalAspect false, a centre-cropped square is taken
	 * instead. Any path not typed as an image, including an unknown type, goes to the video
	 * branch. The result can be null when decoding fails.
	 */
	public static Bitmap CreateBitmapByPath(String path, int minSize, boolean originalAspect)
	{
		Bitmap image;
		if (GetFileTypeByPath(path) == 0)
		{
			if (originalAspect)
			{
				image = BitmapFactory.decodeFile(path);
			}
			else
			{
				Bitmap orImage = BitmapFactory.decodeFile(path);
				if (orImage == null) return null;
				// The square side is capped by the shorter edge. For a 4000x3000 image, minSize
				// 512 gives 512x512, while minSize 5000 gives 3000x3000.
				int size = Math.min(minSize, Math.min(orImage.getWidth(), orImage.getHeight()));
				image = ThumbnailUtils.extractThumbnail(orImage, size, size);
			}
		}
		else
		{
			// MICRO_KIND is used only for a square request of 96 or less; every other case uses
			// MINI_KIND.
			if (!originalAspect && minSize <= 96) image = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
			else
				image = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
		}

		return image;
	}

	/**
	 * Asks the media scanner to index this one path so gallery apps see it. No completion callback
	 * is registered.
	 */
	public static void MediaScanFile(Context context, String path)
	{
		MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
	}

	/**
	 * Deletes the MediaStore rows whose DATA column equals the path exactly. isImage chooses
	 * between the Images table and the Video table.
	 */
	public static void MediaDeleteFile(Context context, String path, boolean isImage)
	{
		if (isImage)
			context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + "=?", new String[]{path});
		else context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DATA + "=?", new String[]{path});
	}

	/**
	 * Type 0 is image, 1 is video, 2 is audio, and any other value is treated as image. Without
	 * both storage permissions, the receiver gets "" at once, through the single or the multiple
	 * callback depending on allowMultipleSelect. The context must be an Activity, because of the
	 * cast. Container id 0 adds the fragment without attaching it to any view.
	 */
	public static void PickMedia(Context context, MMMediaReceiver receiver, int type, boolean allowMultipleSelect, String directoryPath, String environment, boolean isCopy, boolean fixedAspect, boolean allowEdit)
	{
		if(CheckPermission(context) == 1)
		{
			MMMediaPickerFragment.MediaType pickType;
			switch(type)
			{
				default:
				case 0: pickType = MMMediaPickerFragment.MediaType.Image; break;
				case 1: pickType = MMMediaPickerFragment.MediaType.Video; break;
				case 2: pickType = MMMediaPickerFragment.MediaType.Audio; break;
			}

			mediaPickerContext = context;
			MMMediaPickerFragment fragment = new MMMediaPickerFragment(receiver, pickType, allowMultipleSelect, directoryPath, environment, isCopy, fixedAspect, allowEdit);
			((Activity) context).getFragmentManager().beginTransaction().add(0, fragment).commit();
		}
		else if(!allowMultipleSelect) receiver.OnMediaReceived("");
		else receiver.OnMultipleMediaReceived("");
	}

	public static int CheckPermission(Context context)
	{
		return CheckPermissionInternal(context);
	}
	
	/**
	 * Returns 1 only when both read and write external storage are granted, and 0 otherwise.
	 */
	private static int CheckPermissionInternal(Context context)
	{
		boolean writeExternal = context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
		boolean readExternal = context.checkSelfPermission("android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
		
		if(!writeExternal || !readExternal) return 0;

		return 1;
	}

	/**
	 * If permission is already granted, the receiver gets 1 at once. If allowRequest is 0, it gets
	 * 0 without any prompt. Otherwise a permission fragment is added to the Activity, and that
	 * fragment reports to the receiver.
	 */
	public static void RequestPermission(Context context, MMPermissionReceiver receiver, int allowRequest)
	{
		if(CheckPermission(context) == 1)
		{
			receiver.OnPermissionResult(1);
			return;
		}

		if(allowRequest == 0)
		{
			receiver.OnPermissionResult(0);
			return;
		}

		MMPermissionFragment fragment = new MMPermissionFragment(receiver);
		((Activity) context).getFragmentManager().beginTransaction().add(0, fragment).commit();
	}

	/**
	 * Opens the app's details page in system settings, addressed by a "package:<name>" URI, where
	 * the user can grant permissions by hand.
	 */
	public static void OpenSettings(Context context)
	{
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", context.getPackageName(), null);
		intent.setData(uri);
		context.startActivity(intent);
	}

	public static boolean IsSupportMultipleSelection()
	{
		return true;
	}

	//-----------------------------------------------------------------------------------
	// File IO
	//-----------------------------------------------------------------------------------

	public static String CopyFile(Context context, String oldPath, String newPath)
	{
		// Any existing target is deleted first. Returns newPath, or null on any exception, for
		// example a missing source file.
		try
		{
			File newFile = new File(newPath);
			if (newFile.exists()) newFile.delete();

			try (FileInputStream input = new FileInputStream(oldPath))
			{
				StreamInToOut(input, new FileOutputStream(newPath));
			}
			return newPath;
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	/**
	 * Copies the content behind a content URI to destPath. All exceptions are swallowed and
	 * nothing is returned, so callers can only check whether the file exists.
	 */
	public static void UriToFile_AppPath(Context context, Uri sourceUri, String destPath)
	{
		try
		{
			File newFile = new File(destPath);
			if (newFile.exists()) newFile.delete();

			ContentResolver resolver = context.getContentResolver();
			try (InputStream resolverStream = resolver.openInputStream(sourceUri))
			{
				StreamInToOut((FileInputStream) resolverStream, new FileOutputStream(destPath));
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Both streams are closed even on failure, so callers must not use them afterwards.
	 */
	public static void StreamInToOut(FileInputStream input, FileOutputStream output)
	{
		try
		{
			// The data is copied in chunks of up to 1 KB.
			byte[] buf = new byte[1024];
			int len;
			// Reading stops at end of stream (-1). A read or write error is passed on to the
			// caller. The output is closed before the input in the finally block.
			while ((len = input.read(buf)) > 0)
			{
				output.write(buf, 0, len);
			}
		}
		catch (Exception e) { throw new RuntimeException(e); }
		finally
		{
			try
			{
				output.close();
				input.close();
			}
			catch (Exception e) { }
		}
	}

	//-----------------------------------------------------------------------------------
	// Type Handling
	//-----------------------------------------------------------------------------------

	public static String GetMimeTypeByPath(String path)
	{
		// Guesses from the name's extension only; an unknown extension gives null.
		return URLConnection.guessContentTypeFromName(path);
	}

	/**
	 * A type starting with "image" maps to 0 and one starting with "video" maps to 1; anything
	 * else, including null, gives -1. For example, "clip.mp4" gives "video/mp4" and so 1.
	 */
	public static int GetFileTypeByPath(String path)
	{
		String mimeType = GetMimeTypeByPath(path);

		int fileType = -1;
		if (mimeType != null && mimeType.startsWith("image")) fileType = 0;
		else if (mimeType != null && mimeType.startsWith("video")) fileType = 1;

		return fileType;
	}

	//-----------------------------------------------------------------------------------
	// HEIF to PNG
	//-----------------------------------------------------------------------------------

	public static boolean IsGif(String path)
	{
		// True only when the guessed type contains "/gif"; a null guess gives false.
		String mimeType = GetMimeTypeByPath(path);
		return mimeType != null && mimeType.contains("/gif");
	}

	public static boolean IsHeif(String path)
	{
		String mimeType = GetMimeTypeByPath(path);
		return mimeType != null && (mimeType.contains("/heic") || mimeType.contains("/heif"));
	}

	/**
	 * Returns null when the name is not typed as HEIF or the file does not exist. Otherwise the
	 * file is decoded and written as PNG to exportPath.
	 */
	public static String HeifToPng(Context context, String heifPath, String exportPath)
	{
		try
		{
			File heifFile = new File(heifPath);
			if (!IsHeif(heifPath) || !heifFile.exists()) return null;

            return ImportBitmapAsPng(context, LoadFileAsBitmap(heifPath), exportPath);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Any existing file at exportPath is replaced. The return value follows the compress result.
	 */
	public static String ImportBitmapAsPng(Context context, Bitmap bitmap, String exportPath)
	{
		File pngFile = new File(exportPath);
		if (pngFile.exists()) pngFile.delete();
		try (OutputStream output = new FileOutputStream(pngFile))
		{
			// PNG is lossless, so the quality value 90 has no effect. A null bitmap throws here,
			// the exception is caught, and null is returned, as when writing fails.
			boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 90, output);
			output.flush();
			return written ? exportPath : null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * From API 28 (P) the ImageDecoder is used; older versions use BitmapFactory. Any exception
	 * gives null.
	 */
	public static Bitmap LoadFileAsBitmap(String path)
	{
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			{
				ImageDecoder.Source source = ImageDecoder.createSource(new File(path));
				return ImageDecoder.decodeBitmap(source);
			}
			else
			{
				return BitmapFactory.decodeFile(path);
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
