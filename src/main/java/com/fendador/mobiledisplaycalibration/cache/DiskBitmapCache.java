package com.fendador.mobiledisplaycalibration.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A bitmap cache on disk. Each bitmap is a compressed file named by its key, in a folder under the
 * app's cache directory named after the given folder; when the files pass the size given, the least
 * recently used go first.
 */
public class DiskBitmapCache
{
	private final File directory;
	private final long maxBytes;
	private final Bitmap.CompressFormat format;
	private final int quality;

	public DiskBitmapCache(Context context, String dir, int maxBytes, Bitmap.CompressFormat format, int quality)
	{
		this.directory = new File(context.getCacheDir(), dir);
		this.directory.mkdirs();
		this.maxBytes = maxBytes;
		this.format = format;
		this.quality = quality;
	}

	public boolean contains(String key)
	{
		return new File(directory, key).isFile();
	}

	/**
	 * @return the cached bitmap, or null if none is cached under the key
	 */
	public Bitmap get(String key)
	{
		File file = new File(directory, key);
		if (!file.isFile())
			return null;

		file.setLastModified(System.currentTimeMillis());
		return BitmapFactory.decodeFile(file.getPath());
	}

	public void put(String key, Bitmap bitmap)
	{
		File file = new File(directory, key);
		try (OutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(format, quality, out);
		} catch (IOException e)
		{
			Log.w("DiskBitmapCache", "Could not cache " + key, e);
			file.delete();
			return;
		}
		trimToSize();
	}

	private void trimToSize()
	{
		File[] files = directory.listFiles(File::isFile);
		long total = 0;
		for (File file : files)
			total += file.length();

		Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
		for (int i = 0; total > maxBytes && i < files.length; i++)
		{
			total -= files[i].length();
			files[i].delete();
		}
	}
}
