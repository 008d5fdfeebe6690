package com.brarirel.entertainment.detectivebox.recorder;

import android.graphics.Bitmap;

/**
 * Holder for one list row. Every field starts null, and the adapter shows file name, date and size
 * as they are set.
 */
public class CustomData {
    private Bitmap imageData_;
    // ファイルの個別についてのカスタマイズ.
	private String fileName_,
	// ファイルの個別サイズ
	fileSize_,
	// ファイルの個別フルパス
	fullPath_;
	// 日付データ
	private String textDate_;
	//　録画時間の変数設定.
	private String recTime_;
	
	public void setImagaData(Bitmap _imageData)
	{
	    imageData_ = _imageData;
	}

	public Bitmap getImageData()
	{
	    return imageData_;
	}
	
	public void setFileName(String _fileName)
	{
		fileName_ = _fileName;
	}

	public String getFileName()
	{
	    return fileName_;
	}
	
	public void setFullPath(String _fullPath)
	{
		fullPath_ = _fullPath;
	}

	public String getFullPath()
	{
	    return fullPath_;
	}
	
	//setterの場合は_hogehoge、getterの場合はhogehogeとしている.
	public void setTextDate(String _textDate)
	{
		textDate_ = _textDate;
	}

	public String getTextDate()
	{
	    return textDate_;
	}
	
	/**
	 * setRowData never sets recTime or image data, so both stay null for the rows it builds.
	 */
	public void setRecTime(String _recTime)
	{
		recTime_ = _recTime;
	}

	public String getRecTime()
	{
	    return recTime_;
	}
	
	public void setFileSize(String _fileSize)
	{
		fileSize_ = _fileSize;
	}

	public String getFileSize()
	{
	    return fileSize_;
	}
	
}
