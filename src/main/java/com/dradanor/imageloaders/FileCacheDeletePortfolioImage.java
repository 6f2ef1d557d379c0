package com.dradanor.imageloaders;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileCacheDeletePortfolioImage {

	private File cacheDirForPortfolioImage;

	/**
	 * Uses a "LazyList" folder on external storage when it is mounted, otherwise the app's
	 * internal cache dir.
	 */
	public FileCacheDeletePortfolioImage(Context context) {
		// Find the dir to save cached images
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED))
			cacheDirForPortfolioImage = new File(
					Environment.getExternalStorageDirectory(),
					"LazyList");
		else
			cacheDirForPortfolioImage = context.getCacheDir();
		// The directory is created only here. getFile does not recreate it if it is removed later.
		if (!cacheDirForPortfolioImage.exists())
			cacheDirForPortfolioImage.mkdirs();
	}

	 // Returns the cache file for the given url
     
	
	public File getFile(String url) {
		// Identifica cada file con el hashCode de la url
		String filename = String.valueOf(url.hashCode());
		// Names come from String.hashCode, e.g. "abc" gives "96354". URLs with equal hashes share
		// one file, and negative hashes give names starting with "-".
		File f = new File(cacheDirForPortfolioImage, filename);
		return f;
	}

	// Borra todos los archivos del cache
      
	
	public void clear() {
		File[] files = cacheDirForPortfolioImage.listFiles();
		// listFiles returns null when the directory is missing or unreadable.
		if (files == null)
			return;
		// Only top-level entries are deleted. A non-empty subdirectory stays, because File.delete
		// fails on it.
		for (File f : files)
			f.delete();
	}
}
