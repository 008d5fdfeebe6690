package com.brarirel.entertainment.detectivebox.recorder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class FileManager
{
	// リスト変数の宣言
    public static ArrayList<String> voiceFileList = new ArrayList<String>();
    
	/**
	 * Works only when dirPaths is empty. It seeds dirPaths with dir and adds nothing more to it, so
	 * only dir itself is scanned. Each .mp4 or .3gp file adds "yyyyMMddHHmmss" + SPRIT_KEY + name to
	 * entries.
	 */
	public static ArrayList<String> getDirFileAllPath(ArrayList<String> dirPaths,
			ArrayList<String> entries, File dir)
	{
		if (dirPaths.size() <= 0)
		{
			// ディレクトリのパスを追加
		    dirPaths.add(dir.getPath());
		    // ファイルの取得.
			for (int i = 0; dirPaths.size() > i; i++)
			{
				File dirFile = new File(dirPaths.get(i));
				// dir must exist and be a directory, since list() returns null otherwise.
				String[] fileName = dirFile.list();
							
				for (int j = 0; fileName.length > j; j++)
				{
				    // フルパス
					File file = new File((dirFile.getPath())
							+ "/" + fileName[j]);
							
					if (file.getName().endsWith(".mp4") ||
							file.getName().endsWith(".3gp"))
					{	
						// 録画日付
						Date date = new Date(file.lastModified());
			    		// The fixed 14-digit stamp makes plain string order match time order.
			    		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			    		String nowStr  =  sdf.format(date);
			    		
			    		// 日付＋区切り文字＋ファイル名
						entries.add(nowStr+C.SPRIT_KEY+file.getName());
					}
				}
			}
			return entries;
		}		
		return entries;
	}
	
		/**
		 * Each entry must contain SPRIT_KEY. Only the text between the first and any second key is
		 * used, as a file directly under DIRECTORY_PATH.
		 */
		public static List<CustomData> setRowData(ArrayList<String> entries,
				List<CustomData> recVoiceList)
		{
			for (int i = 0; i < entries.size(); i++)
			{
				CustomData recVoiceData = new CustomData();
				
				String fileName_ = entries.get(i);

				// ファイル名の表示
				String[] splitName = fileName_.split(C.SPRIT_KEY);

				// フルパス
				String fullPath_ = C.DIRECTORY_PATH + "/" + splitName[1];
				
				File file_ = new File(fullPath_);
				// ファイル個別サイズ取得
				String fileSize_ = Utility.getFileSize(file_);
				
				// 録画日付
				Date date = new Date(file_.lastModified());
	    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	    		// 文字列へと変換.
	    		String nowStr  =  sdf.format(date);
				
				recVoiceData.setFileName(splitName[1]);
				// 日付の書き込み.
				recVoiceData.setTextDate(nowStr);
	
				recVoiceData.setFullPath(fullPath_);
				// ファイルサイズの書き込み.
				recVoiceData.setFileSize(fileSize_);
	
				recVoiceList.add(recVoiceData);
	
			}
			return recVoiceList;
		}
	
	/**
	 * Sorts al in place, newest first by its date prefix, and always returns null.
	 */
	public static String changeSortByDate(ArrayList<String> al)
	{

		Collections.sort(al, new Comparator<Object>()
		{
			public int compare(Object object1, Object object2)
			{
				// 引数２つのオブジェクトを、それぞれ文字列に変換
				String s1 = object1.toString();
				String s2 = object2.toString();
				// Collections.sort()がソートのために比較する際に呼び出すメソッド（降順）

				return s2.compareTo(s1);
			}
		});

		return null;
	}
	
	// 渡された日付をそのまま返す.
    public static Date getDateByString(Date date)
    {
        if (date == null)
            return null;
        
        else
        {
        	return date;
        }
    }
}
