package com.brarirel.entertainment.detectivebox.recorder;

import android.os.Environment;

/**
 * SPRIT_KEY joins date and file name in list entries; RESULT_LIMIT_512K is 1024 * 512 = 524,288.
 */
public class C
{
	// タグ名
	public static final String TAG = "Stealth";
	// ディレクトリ名
	public static final String DIRECTORY_NAME = "detective_recorder";
	// ファイルの区切り文字
	public static final String SPRIT_KEY = "_SEPACER_";
	
	// フルパスの組み立て.
	public static final String DIRECTORY_PATH = Environment.getExternalStorageDirectory() + "/" + DIRECTORY_NAME;
	
	// 1個の動画のファイルサイズの基準値
	public static final int RESULT_LIMIT_512K = (1024 * 512);

}
