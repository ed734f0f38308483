package com.mivizo.android.common;

import java.io.File;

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

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
