/*
 * Reports the free space under a file-system path in whole mebibytes, returned as a float, and
 * logs the raw block figures and the result.
 */
package jp.elvario.storage;

import android.os.StatFs;
import android.util.Log;

public class StoragePlugin {

	private static String TAG = "UnityUseableMemory";
	
	/** いったんMBで取得 */
	public static float GetUseableMemory (String path) {
		// This stays 0 when StatFs rejects the path.
		float result = 0.0f;
		try{
			StatFs _statFs = new StatFs(path);
			int blockSize = _statFs.getBlockSize();
			int availableBlockSize = _statFs.getAvailableBlocks();
			Log.i(TAG, "blockSize : " + blockSize + ", availableBlockSize : " + availableBlockSize);
			// Widening to long before multiplying keeps the product from overflowing int, and the
			// division truncates: 4096 × 262144 / 1048576 = 1024.
			result = (int) ((long)blockSize * availableBlockSize / 1048576L );
		}catch(IllegalArgumentException e){ 
			Log.e(TAG, "*** Can't get size : " + e);
		}
		Log.e(TAG, "Memory Size : " + result);
		return result;
	}
}
