/*
 * Deletes a file or a whole directory tree children first, and formats a byte count as B, K or M
 * with one decimal.
 */
package com.mivizo.android.common;

import java.io.File;
import java.text.DecimalFormat;

/**
 * 文件操作
 */
public class FileUtil {

	/**
	 * 删除文件或文件夹及其下所有内容
	 */
	public static void delFolder(String path) {
		delete(new File(path));
	}

	/**
	 * 字节数显示为B、K或M
	 */
	public String getFileSizeStr(String size) {
		long bytes = Long.parseLong(size.trim());
		if (bytes < 1024) {
			return bytes + "B";
		} else if (bytes < 1024 * 1024) {
			// For example, "1536" gives 1.5K, and 1048576 gives 1.0M on the next line.
			return new DecimalFormat("0.0").format(bytes / 1024.0) + "K";
		}
		return new DecimalFormat("0.0").format(bytes / (1024.0 * 1024.0)) + "M";
	}

	private static void delete(File file) {
		// listFiles returns null for a plain file or an unreadable directory, which ends the
		// recursion; a path that does not exist is passed over.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
