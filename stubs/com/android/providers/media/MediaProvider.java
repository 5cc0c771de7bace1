package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Android's media provider, which Robolectric lacks; register it with
 * Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY). It keeps rows of an
 * id and a file path: insert adds one (from _data), query serves _data, openFile opens the file and
 * delete with "_data=?" removes the matching rows.
 */
public class MediaProvider extends ContentProvider
{
	private final Map<Long, String> rows = new LinkedHashMap<>();
	private long nextId = 1;

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		rows.put(nextId, values.getAsString(MediaStore.MediaColumns.DATA));
		return ContentUris.withAppendedId(uri, nextId++);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
		String path = rows.get(ContentUris.parseId(uri));
		if (path != null) cursor.addRow(new Object[]{path});
		return cursor;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		String path = rows.get(ContentUris.parseId(uri));
		if (path == null) throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		int count = rows.size();
		// Matches selectionArgs[0] against paths and ignores the selection, unlike Android's
		// provider, which applies it.
		rows.values().removeAll(Arrays.asList(selectionArgs[0]));
		return count - rows.size();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}
}
