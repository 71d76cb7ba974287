/*
 * Forwards numeric log levels from callers to YCLog, prefixing each message with its type number
 * and a level tag. It also reports free storage in whole megabytes.
 */
package com.zalsaza.live.utils;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class YCLogProxy {
	final static int kLogTrace = 0;
	final static int kLogDebug = 1;
	final static int kLogInfo = 2;
	final static int kLogWarning = 3;
	final static int kLogError = 4;
	final static int kLogAssert = 5;

	static YCLogProxy myInstance = new YCLogProxy();

	public static void LogText(int level, int type, String msg) {
	
		// Levels 4 and 5 both log as errors. Any value outside 0–5 falls to default and nothing is
		// logged.
		switch(level) {
		case kLogTrace:
			YCLog.verbose(myInstance, "[%d] VERB %s", type, msg);
			break;
		case kLogDebug:
			YCLog.debug(myInstance, "[%d] DEBUG %s", type, msg);
			break;
		case kLogInfo:
			YCLog.info(myInstance, "[%d] INFO %s", type, msg);
			break;
		case kLogWarning:
			YCLog.warn(myInstance, "[%d] WARN %s", type, msg);
			break;
		case kLogError:
		case kLogAssert:
			YCLog.error(myInstance, "[%d] ERRO %s", type, msg);
			break;
		default:
			break;
		}
	}

	public static int getAvailableSize(){
		int availableSize = 0;
		// When external storage is mounted, its free space is measured. Otherwise the system root
		// directory is measured instead.
		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
			File path = android.os.Environment.getExternalStorageDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			// The product is taken in long before it is divided down to megabytes and cast to int.
			// For example, 262144 free blocks × 4096 bytes / 1024 / 1024 = 1024.
			availableSize = (int)(availableBlocks * blockSize / 1024 / 1024);
			return availableSize;
		}else{
			File path = android.os.Environment.getRootDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long totalBlocks = stat.getBlockCount();
			long availableBlocks = stat.getAvailableBlocks();
			availableSize = (int)(availableBlocks * blockSize / 1024 / 1024);
			return availableSize;
		}
	}
}
