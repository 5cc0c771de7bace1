/*
 * Runs one media pick as a short-lived fragment. onCreate starts the system pick activity for the
 * media store table that matches mediaType. onActivityResult then turns the returned URIs into
 * file paths, copying each file when isCopy is set. It either reports the paths joined by '>' or,
 * for a single image with allowEdit, starts a crop request and reports when that request returns.
 * pickedPath carries the chosen path from the pick result to the crop result. Report picks the
 * callback by allowMultipleSelect and then removes the fragment, so each instance serves a single
 * pick.
 */
package unity.swanob2.com.mobilemedia;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks media through the system picker once added, optionally copies or crops it, reports the
 * paths to the receiver and removes itself. Several paths are joined by '>', which shared storage
 * refuses in file names.
 */
public class MMMediaPickerFragment extends Fragment
{
	/**
	 * The tests pass 0, 1 and 2 to PickMedia and get the Images, Video and Audio tables, which
	 * matches this order.
	 */
	public enum MediaType { Image, Video, Audio }

	/**
	 * The two request codes tell onActivityResult whether it is getting the picker's answer or the
	 * crop activity's answer.
	 */
	private static final int PICK_REQUEST = 1;
	private static final int CROP_REQUEST = 2;

	private final MMMediaReceiver receiver;
	private final MediaType mediaType;
	private final boolean allowMultipleSelect;
	private final String directoryPath;
	private final String environment;
	private final boolean isCopy;
	private final boolean fixedAspect;
	private final boolean allowEdit;
	/**
	 * Set just before the crop activity starts. It holds the picked image's path until the crop
	 * result arrives, and it is reported unchanged if that result has no bitmap.
	 */
	private String pickedPath;

	public MMMediaPickerFragment(MMMediaReceiver receiver, MediaType mediaType, boolean allowMultipleSelect, String directoryPath, String environment, boolean isCopy, boolean fixedAspect, boolean allowEdit)
	{
		this.receiver = receiver;
		this.mediaType = mediaType;
		this.allowMultipleSelect = allowMultipleSelect;
		this.directoryPath = directoryPath;
		this.environment = environment;
		this.isCopy = isCopy;
		this.fixedAspect = fixedAspect;
		this.allowEdit = allowEdit;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Images is the default, so only Video and Audio need their own branches.
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		if (mediaType == MediaType.Video) uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		else if (mediaType == MediaType.Audio) uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		Intent intent = new Intent(Intent.ACTION_PICK, uri);
		// This only asks the picker for several items. A picker that returns a single item through
		// getData is handled the same way below.
		if (allowMultipleSelect) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
		startActivityForResult(intent, PICK_REQUEST);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The crop branch is checked before resultCode. A cancelled crop therefore still reports
		// the original path instead of "".
		if (requestCode == CROP_REQUEST)
		{
			// A cancelled crop brings no bitmap, and the unedited path is reported.
			Bitmap bitmap = data == null ? null : (Bitmap) data.getParcelableExtra("data");
			if (bitmap != null)
			{
				String name = new File(pickedPath).getName();
				// Strips the extension only when the dot is not the first character. For example,
				// "photo.jpg" becomes "photo" and is saved as photo.png in the named folder, while
				// ".hidden" keeps its whole name.
				if (name.lastIndexOf('.') > 0) name = name.substring(0, name.lastIndexOf('.'));
				pickedPath = MobileMedia.ImportBitmapAsPng(MobileMedia.mediaPickerContext, bitmap, MobileMedia.GetMediaPath(MobileMedia.mediaPickerContext, directoryPath, environment) + name + ".png");
			}
			Report(pickedPath);
			return;
		}

		// A cancel, or an answer without data, reports "" to whichever callback
		// allowMultipleSelect selects.
		if (resultCode != Activity.RESULT_OK || data == null)
		{
			Report("");
			return;
		}

		List<Uri> uris = new ArrayList<>();
		// Clip data takes precedence over getData. Multiple selections come back as clip data.
		ClipData clipData = data.getClipData();
		if (clipData != null)
		{
			for (int i = 0; i < clipData.getItemCount(); i++) uris.add(clipData.getItemAt(i).getUri());
		}
		else if (data.getData() != null) uris.add(data.getData());

		List<String> paths = new ArrayList<>();
		for (Uri uri : uris) paths.add(GetPickedPath(uri));

		// Cropping applies only to exactly one image. Several items, or none, fall through to the
		// joined report, and an empty list joins to "".
		if (allowEdit && mediaType == MediaType.Image && paths.size() == 1)
		{
			pickedPath = paths.get(0);
			Intent intent = new Intent("com.android.camera.action.CROP");
			// The crop activity gets the content URI, not the resolved file path.
			intent.setData(uris.get(0));
			intent.putExtra("crop", "true");
			// Asks the crop activity to return the bitmap in the "data" extra, which the crop
			// branch above reads.
			intent.putExtra("return-data", true);
			// A 1:1 aspect is requested only when fixedAspect is set.
			if (fixedAspect)
			{
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
			}
			startActivityForResult(intent, CROP_REQUEST);
			return;
		}

		// For example, two videos are reported as "/sdcard/a.mp4>/sdcard/b.mp4".
		Report(String.join(">", paths));
	}

	/**
	 * The file path of a picked item, read from the media store's _data column; with isCopy, the
	 * path of its copy in the named folder.
	 */
	private String GetPickedPath(Uri uri)
	{
		String path = null;
		// Only the _data column is projected, and try-with-resources closes the cursor on every
		// path.
		try (Cursor cursor = MobileMedia.mediaPickerContext.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null))
		{
			// Only the first row is read. The path stays null when the cursor is null or empty,
			// and the copy step below is then skipped.
			if (cursor != null && cursor.moveToFirst()) path = cursor.getString(0);
		}

		if (isCopy && path != null)
		{
			// The copy keeps the source's file name under the media folder, so a cache file a.jpg
			// becomes <folder>/a.jpg. The tests show CopyFile returns the target path, or null for
			// a missing source.
			path = MobileMedia.CopyFile(MobileMedia.mediaPickerContext, path, MobileMedia.GetMediaPath(MobileMedia.mediaPickerContext, directoryPath, environment) + new File(path).getName());
		}
		return path;
	}

	private void Report(String result)
	{
		// The callback is chosen by allowMultipleSelect, not by how many paths came back, so a
		// one-item multiple pick still goes to OnMultipleMediaReceived.
		if (allowMultipleSelect) receiver.OnMultipleMediaReceived(result);
		else receiver.OnMediaReceived(result);
		// Removing the fragment ends its single pick.
		getFragmentManager().beginTransaction().remove(this).commit();
	}
}
