package acti.tool.recording;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class InternalSDCardTool
{
	
	public float getAvailableInternalMemorySize()
	{
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		float availableBlocks = stat.getAvailableBlocks();
		// Result is in MiB. For example, 1000 free blocks of 4096 bytes gives about 3.9.
		float availableBlocksMegaBytes = (availableBlocks * ((float) blockSize / 1048576f));
		return availableBlocksMegaBytes;
	}

	public float getAllInternalMemorySize()
	{
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long allBlocks = stat.getBlockCount();
		// The block product is computed as a long before dividing.
		float allBlocksMegaBytes = (allBlocks * blockSize / 1048576f);
		return allBlocksMegaBytes;
	}

	public float getAvailableInternalMemoryRate()
	{
		// Returns a fraction from 0 to 1, not a percentage.
		return (getAvailableInternalMemorySize() / getAllInternalMemorySize());
	}

}
