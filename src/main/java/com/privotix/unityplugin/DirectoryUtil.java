package com.privotix.unityplugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DirectoryUtil {

	/**
	 * Deletes the file or folder with everything under it. A missing path is left as it is.
	 */
	public static void DeleteDirectory(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children)
				DeleteDirectory(child);
		}
		dir.delete();
	}

	/**
	 * Copies from into to, file by file, overwriting what is there.
	 */
	public static void CopyDirectory(File from, File to) throws IOException {
		if (from.isDirectory()) {
			if (!to.exists() && !to.mkdirs())
				throw new IOException("can not create " + to);

			String[] children = from.list();
			if (children != null) {
				for (String child : children)
					CopyDirectory(new File(from, child), new File(to, child));
			}
			return;
		}

		Utils.CopyStream(new FileInputStream(from), to);
	}
}
