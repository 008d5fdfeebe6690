package com.brarirel.entertainment.detectivebox.recorder;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.Toast;

import com.brarirel.entertainment.detectivebox.R;

public class Media
{
    private Context m_context = null;
    private MediaPlayer mMediaPlayer;
    private int currentPosition = 0;
    /**
     * Skip step in milliseconds, so 10000 is 10 s for rewind and fast-forward.
     */
    private static final int ACCELERATION_VALUE = 10000;

  public Media(Context context)
  {
       this.m_context = context;
  }

    //音楽再生処理
    public void executePlay(String filepath, boolean resume){
    	if(filepath!= null){
            //URI解析
            Uri.Builder builder = new Uri.Builder();
            builder.path(filepath);
            builder.scheme("file");
            //メディアプレイヤー生成
            //指定ファイル再生
            try{
                // The earlier player is released before the next is created, so only one exists at
                // a time.
                if(mMediaPlayer!=null){
                    mMediaPlayer.release();
                }
                mMediaPlayer = MediaPlayer.create(m_context, builder.build());
                if (mMediaPlayer != null) {
                	// true resumes from the position saved by executePause, and false starts at the
                	// beginning.
                	if(resume){
                		mMediaPlayer.seekTo(currentPosition);
                	}
                    mMediaPlayer.start();
                }else{
                	// MediaPlayer.create returns null when the file cannot be prepared.
                	Toast.makeText(m_context, R.string.err_broken_file, Toast.LENGTH_SHORT).show();
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    //一時停止処理
    public void executePause(){
    	if(mMediaPlayer!=null){
    		// Saved so that executePlay(path, true) resumes from here.
    		currentPosition = mMediaPlayer.getCurrentPosition();
    		mMediaPlayer.pause();
    	}
    }

    //停止処理
    public void executeStop(){
    	if(mMediaPlayer!=null){
	        mMediaPlayer.stop();
	        try {
	            // After stop() the player has to be prepared again before start or seek. Errors
	            // here are ignored.
	            mMediaPlayer.prepare();
	        } catch (Exception e) {
	        }
    	}
    }

    //開放
    public void executeRelease(){
    	if(mMediaPlayer!=null){
	    	mMediaPlayer.release();
    	}
    }

    //巻き戻し
    public void executeRew(){
        // Without a player, and in the first 10 s, this does nothing.
        if(mMediaPlayer==null){
            return;
        }
        int currentPos = mMediaPlayer.getCurrentPosition();
        if(currentPos > ACCELERATION_VALUE){
            mMediaPlayer.seekTo(currentPos - ACCELERATION_VALUE);
        }
    }

    //早送り
    public void executeFf(){
        if(mMediaPlayer==null){
            return;
        }
        int currentPos = mMediaPlayer.getCurrentPosition();
        int total = getTotal();
        // Skips only when more than 10 s remain. With duration 60000 at 55000, nothing happens.
        if(currentPos < total - ACCELERATION_VALUE){
            mMediaPlayer.seekTo(currentPos + ACCELERATION_VALUE);
        }
    }

    //現在の位置取得
    public int getCurrentPosition(){
    	if(mMediaPlayer!=null){
    		return mMediaPlayer.getCurrentPosition();
    	}
    	return 0;
    }

    // 音楽ファイルの総再生時間を取得する処理
    public int getTotal(){
    	if(mMediaPlayer!=null){
    		return mMediaPlayer.getDuration();
    	}
    	return 0;
    }

}
