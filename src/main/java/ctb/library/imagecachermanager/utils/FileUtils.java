/*
 * Reports how many bytes remain usable on the filesystem holding a path, picking the API call by
 * platform level.
 */
package ctb.library.imagecachermanager.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.StatFs;

import ctb.utils.com.utils.UtilsAPI;

import java.io.File;

public class FileUtils
{

	/**
	 * Returns the number of usable bytes on the filesystem containing path.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static long getUsableSpace(File path)
	{
		long sizeLeft;
		if(UtilsAPI.hasGingerbread())
			sizeLeft = path.getUsableSpace();
		else
		{
			StatFs stats = new StatFs(path.getPath());
			// Casting to long before multiplying keeps the product from overflowing int, as with
			// 4096-byte blocks times 1000000 available blocks.
			sizeLeft = (long) stats.getBlockSize() * stats.getAvailableBlocks();
		}
		return sizeLeft;
	}
	
}
