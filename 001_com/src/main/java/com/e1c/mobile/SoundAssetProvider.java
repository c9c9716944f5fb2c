/*
 * Serves the app's notification sounds from its assets under content://<package>.soundasset/<path>,
 * so the notification system can play them, and nothing else; otherwise read-only like ExFileProvider.
 */
package com.e1c.mobile;

import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class SoundAssetProvider extends ExFileProvider {
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(copy(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	/** The name and size of a sound's copy; nothing for any other path. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		try {
			return super.query(Uri.fromFile(copy(uri)), projection, selection, selectionArgs, sortOrder);
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	/** A copy of the sound's asset in the cache, made on first use. */
	private File copy(Uri uri) throws FileNotFoundException {
		String path = uri.getPath().substring(1);
		// only the notification sounds, with no way up out of their folder
		if (!path.startsWith("platform_sounds/") || path.contains(".."))
			throw new FileNotFoundException(path);
		File copy = new File(getContext().getCacheDir(), "soundasset/" + path);
		if (!copy.exists()) {
			copy.getParentFile().mkdirs();
			try (InputStream in = getContext().getAssets().open(path); OutputStream out = new FileOutputStream(copy)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
					out.write(buffer, 0, n);
			} catch (Exception e) {
				copy.delete();
				throw new FileNotFoundException(path);
			}
		}
		return copy;
	}

	@Override
	public String getType(Uri uri) {
		return "audio/mpeg";
	}
}
