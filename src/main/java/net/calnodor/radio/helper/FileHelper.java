package net.calnodor.radio.helper;

import java.io.File;

/**
 * A folder on storage, such as the one that recordings are saved to.
 */
public class FileHelper {
	private File dir;

	public FileHelper(String path) {
		dir = new File(path);
	}

	public boolean checkDir() {
		return dir.isDirectory();
	}

	public boolean createDir() {
		return dir.mkdirs();
	}
}
