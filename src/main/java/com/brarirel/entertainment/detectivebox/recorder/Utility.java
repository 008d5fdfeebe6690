/*
 * Static helpers for the recorder: a storage-mount check, a readable file size, deleting a file,
 * renaming without overwriting, and splitting a name at its last dot.
 */
package com.brarirel.entertainment.detectivebox.recorder;

import android.os.Environment;

import java.io.File;

public class Utility {
	public static boolean sdcardWriteReady() {
		String state = Environment.getExternalStorageState();
		// A read-only mount reports a different state, so it returns false.
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	/** 파일크기 알아내기 */
	public static String getFileSize(File file) {
		long fileSize = file.length();
		String strFileSize = "";

		// Integer division truncates: 1500 bytes gives "1KB", 1,572,864 gives "1MB", and 500 gives
		// "500 Byte".
		if (fileSize >= 1024l && fileSize < 1024l * 1024l) {
			fileSize = fileSize / 1024l;
			strFileSize = fileSize + "KB";
		} else if (fileSize >= 1024l * 1024l) {
			fileSize = fileSize / 1024l / 1024l;
			strFileSize = fileSize + "MB";
		} else
			strFileSize = (fileSize) + " Byte";

		return strFileSize;
	}
	
	/* 파일 삭제 */
	public static boolean deleteFile(File file) {
		if (file.isDirectory())
			return false;
		else
			return file.delete();
	}

	/* 파일 이름 바꾸기 */
	public static boolean renameFile(String fromFileName, String toFileName) {
		// Refuses the rename whenever the target name already exists.
		if (isExistFile(toFileName))
			return false;

		File from = new File(fromFileName);
		File to = new File(toFileName);

		return from.renameTo(to);
	}

	public static boolean isExistFile(String fileName) {
		File file = new File(fileName);

		return file.exists();
	}

	/*
	 * 파일 확장자 뽑아내기
	 */
	public static String[] removeExtension(String fileName) {
		int pointLocation;
		String startName;
		String endName;
		String[] outputString;

		pointLocation = fileName.lastIndexOf('.');

		// For example, "a.b.3gp" gives {"a.b", "3gp"}, "x." gives {"x", ""}, and a name without a
		// dot gives {name, null}.
		if (pointLocation >= 0) {
			startName = fileName.substring(0, pointLocation);
			endName = fileName.substring(pointLocation + 1);
		} else {
			startName = fileName;
			endName = null;
		}

		outputString = new String[] { startName, endName };

		return outputString;
	}
}
