/*
 * Lists the recordings in the recording directory and plays the one the user picks, with
 * play/pause, stop, rewind and fast-forward buttons and a running h:mm:ss display. A background
 * runnable fills the list data and posts an empty message to a static handler, which calls back
 * into the latest instance to rebuild the ListView on the main thread. Tapping a row stores its
 * path and shows its length; long-pressing opens a menu to play, rename or delete it. While
 * playing, a one-second Timer posts to mHandler, which advances mLaptime, redraws the clock and
 * stops when the media reaches its end.
 */
package com.brarirel.entertainment.detectivebox.recorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarirel.entertainment.detectivebox.BaseActivity;
import com.brarirel.entertainment.detectivebox.R;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 録音一覧・再生.
 */
public class PlayerActivity extends BaseActivity implements View.OnClickListener {

    private Context context;

    private TextView tvStatus;

    private Button btnPlayPause;

    private Button btnStop;

    private Button btnRew;

    private Button btnFf;

    private ListView listView;

    /**
     * Created on the main thread in onCreate, so Timer ticks posted through it run handleTimer on
     * the UI thread.
     */
    private static Handler mHandler;

    private ArrayList<String> voiceFileList = new ArrayList<String>();

    /**
     * Static and shared: play true means playing, pause true means paused, both false means
     * stopped.
     */
    public static boolean mPlayFlag = false;

    public static boolean mPauseFlag = false;

    /**
     * When true, the next timerCountStart resets mLaptime to 0; a pause clears it so resuming
     * keeps counting from the same second.
     */
    public boolean mFirstFlag = true;

    /**
     * Set after a successful rename so the next list rebuild scrolls to the row without checking
     * it, and the play button stays inactive until a row is tapped again.
     */
    public boolean mRenameFlg = false;

    /**
     * Rewind and fast-forward requests that the next timer tick applies to mLaptime once.
     */
    public boolean mRewFlg = false;

    public boolean mFfFlg = false;

    private String body;

    private String ext;

    /**
     * Latest instance, used by the static handler to reach the activity from the loader thread's
     * message.
     */
    private static PlayerActivity staticSelf;

    private ArrayList<String> fileList = new ArrayList<String>();

    private List<CustomData> listData = new ArrayList<CustomData>();

    /**
     * Path of the last row tapped; the play button plays this file.
     */
    private String filePath = null;

    private Media mMedia;

    private int currentPosition = 0;

    private int duration = 0;

    /**
     * Seconds counted by the timer during playback; shown rounded by handleTimer.
     */
    private float mLaptime;

    private String playStatus;

    private Timer mTimer = null;

    private TextView mTimerTextH;

    private TextView mTimerTextM;

    private TextView mTimerTextS;

    /**
     * Row to check again when the list is rebuilt; 0 is treated as no stored row.
     */
    private int checkedNo = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.player_list);

        System.gc();

        // The Media helper is bound to the base context; onPause releases it, so it lives only
        // while the screen is in the foreground.
        context = getBaseContext();
        mMedia = new Media(context);
        // Empties listData, so the loader thread always rescans the directory on creation.
        clear();

        if (!Utility.sdcardWriteReady()) {
            Toast.makeText(this, R.string.err_sdcard, Toast.LENGTH_SHORT).show();
            finish();
        }

        btnPlayPause = (Button)findViewById(R.id.bt_play_pause);
        btnPlayPause.setOnClickListener(this);

        btnStop = (Button)findViewById(R.id.bt_stop);
        btnStop.setOnClickListener(this);

        btnFf = (Button)findViewById(R.id.bt_ff);
        btnFf.setOnClickListener(this);

        btnRew = (Button)findViewById(R.id.bt_rew);
        btnRew.setOnClickListener(this);

        tvStatus = (TextView)findViewById(R.id.play_status);
        tvStatus.setText("");

        mTimerTextH = (TextView)findViewById(R.id.timer_play_h);
        mTimerTextM = (TextView)findViewById(R.id.timer_play_m);
        mTimerTextS = (TextView)findViewById(R.id.timer_play_s);
        // One digital-style font is shared by the three clock fields.
        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/digital.ttf");
        mTimerTextH.setTypeface(font);
        mTimerTextM.setTypeface(font);
        mTimerTextS.setTypeface(font);

        listView = (ListView)findViewById(R.id.listview_img);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Scans the directory off the UI thread; its message is handled by handleMessage, which
        // builds the list adapter.
        new Thread(runnable).start();

        mHandler = new Handler();
        staticSelf = this;

        // Flags are static or survive across a restart after rename, so every new instance starts
        // in the stopped state.
        mPlayFlag = false;
        mPauseFlag = false;
        mFirstFlag = true;
        mRenameFlg = false;
        mRewFlg = false;
        mFfFlg = false;

        setAds(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
    }

    /**
     * ヘルプボタンクリック.
     *
     * @param view View
     */
    public void onHelpClick(View view) {
        showHelpMessage(R.string.help_playback);
    }

    /**
     * リストクリックイベント
     * @param position
     */
    private void onItemClickEvent(int position) {
        // Choosing a row ends rename mode, so the play button works again.
        mRenameFlg = false;

        for (int i = 0; i < voiceFileList.size(); i++) {
            if (i == position) {
                // Each list entry holds a value and file name joined by C.SPRIT_KEY; index 1 is
                // the file name inside C.DIRECTORY_PATH.
                final String[] splitName = voiceFileList.get(i).split(C.SPRIT_KEY);
                filePath = C.DIRECTORY_PATH + "/" + splitName[1];

                // 再生時間取得
                Uri.Builder builder = new Uri.Builder();
                builder.path(filePath);
                builder.scheme("file");
                MediaPlayer mp;
                try {
                    // A throwaway MediaPlayer is made only to read the length; it is released
                    // right after.
                    mp = MediaPlayer.create(context, builder.build());
                } catch (Exception e) {
                    Log.e(C.TAG, e.getMessage());
                    throw new RuntimeException(e.getMessage(), e);
                }
                // create returns null when the file cannot be opened; the stored path stays set
                // but no length is shown.
                if (mp == null) {
                    Toast.makeText(this, R.string.err_broken_file, Toast.LENGTH_SHORT).show();
                    return;
                }

                duration = mp.getDuration();
                mp.release();
                // Shows the length rounded up one second: 4500 ms gives 4 + 1 = 5, shown as
                // 0:00:05.
                setTimerText(duration / 1000 + 1);
            }
        }

        tvStatus.setText("");
    }

    /**
     *  メインスレッド
     */
    private static final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message goes to the latest activity instance, whatever thread sent it.
            staticSelf.handleMessage(msg);
        }
    };

    /**
     *  UIを描写するスレッド
     */
    public void handleMessage(Message msg) {
        // A new adapter is built on each message, so the rows always reflect the current listData.
        CustomAdapter customAdapter = new CustomAdapter(this, 0, listData);
        listView.setAdapter(customAdapter);

        checkedNo = getCheckedNo();
        // Restores the stored row; after a rename only the scroll position is restored, with the
        // row left unchecked.
        if (checkedNo > 0) {
            if (mRenameFlg) {
                listView.setItemChecked(checkedNo, false);
                listView.setSelection(checkedNo);
            } else {
                listView.setItemChecked(checkedNo, true);
                listView.setSelection(checkedNo);
            }
        } else {
            listView.setItemChecked(0, false);
        }

        listView.setItemsCanFocus(false);
        // リストの長押し
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                final int p = position;
                // The row is stored and checked before the playing check, so the highlight moves
                // even when the menu is refused.
                setCheckedNo(p);
                listView.setItemChecked(p, true);
                if (mPlayFlag || mPauseFlag) {
                    Toast.makeText(PlayerActivity.this, R.string.err_now_playing, Toast.LENGTH_SHORT).show();
                    return false;
                }

                // Loads the path and length first, so the menu acts on the row just pressed.
                onItemClickEvent(position);

                for (int i = 0; i < voiceFileList.size(); i++) {
                    if (i == position){
                        displayMenuDialog(v, position);
                    }
                }
                return false;
            }

            /**
             * ダイアログ生成.
             * @param view
             */
            private void displayMenuDialog(View view, int position) {
                final int p = position;
                AlertDialog.Builder dlg = new AlertDialog.Builder(PlayerActivity.this);
                final String[] actionItems = getResources().getStringArray(R.array.menuArray);
                dlg.setTitle(R.string.menu_title);
                final View v = view;
                dlg.setItems(actionItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Menu items map by index: 0 plays, 1 renames, 2 deletes.
                        playButtonPress1();
                        final String fullPath = listData.get(p).getFullPath();
                        switch (which) {
                        case 0:
                            // Passing mPauseFlag lets Media resume a paused file instead of
                            // starting over.
                            mMedia.executePlay(fullPath, mPauseFlag);
                            mPlayFlag = true;
                            timerCountStart();
                            if (mPauseFlag) {
                                mPauseFlag = false;
                            }
                            btnPlayPause.setBackgroundResource(R.drawable.playback_pause_on);
                            break;

                        case 1:
                            // リネーム
                            executeRename(p);
                            break;

                        case 2:
                            // 再生リストファイル削除
                            final String deleteImgPath = listData.get(p).getFullPath();
                            showFileDeleteConfDialog(v, deleteImgPath);
                            break;

                        default:
                            break;
                        }
                    }
                });
                dlg.show();
            }
        });

        // リストのクリック
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                playButtonPress1();
                // While playing or paused, the path and clock are not changed, though the stored
                // row still moves.
                if (mPlayFlag || mPauseFlag) {
                    Toast.makeText(PlayerActivity.this, R.string.err_now_playing, Toast.LENGTH_SHORT).show();
                } else {
                    onItemClickEvent(position);
                }
                setCheckedNo(position);
            }
        });
    }

    /**
     * タイマーによるイベントハンドリング.
     */
    private void handleTimer() {
        // Runs once a second on the UI thread; when not playing, such as during a pause, the tick
        // does nothing.
        if (mPlayFlag) {
            mLaptime = mLaptime + 1;
            if (mFfFlg || mRewFlg) {
                changeTimerValue();
            }

            BigDecimal bd = new BigDecimal(mLaptime);
            // Rounds half up to whole seconds before display, for example 12.0 stays 12.
            float outputValue = bd.setScale(0, BigDecimal.ROUND_HALF_UP).floatValue();

            setTimerText(outputValue);
            changeStatus();

            // Checks after every tick whether playback has reached its end.
            stopTimer();
        }
    }

    /**
     * タイマーの経過時間を変更する.
     */
    private void changeTimerValue() {
        if (mFfFlg) {
            // Jumps 10 s only if that stays inside the clip: a 65000 ms file gives a limit of 65 +
            // 1 - 10 = 56, so second 55 jumps to 65 but second 56 does not jump.
            if (mLaptime < (mMedia.getTotal() / 1000 + 1 - 10)) {
                mLaptime = mLaptime + 10;
            }

            // Clearing the flag makes each press move the clock only once.
            mFfFlg = false;
        } else if (mRewFlg) {
            // At 10 s or less rewind leaves the clock alone; 25 becomes 15.
            if (mLaptime > 10) {
                mLaptime = mLaptime - 10;
            }
            mRewFlg = false;
        }
    }

    /**
     * 停止処理.
     */
    private void stopTimer() {
        currentPosition = mMedia.getCurrentPosition();
        duration = mMedia.getTotal();
        // Compares whole seconds: 64900 ms of 65000 ms is 64 against 65, so playback goes on.
        if (currentPosition / 1000 >= duration / 1000) {
            if (mTimer != null) {
                timerCancel();
                mPlayFlag = false;
                mPauseFlag = false;
                btnPlayPause.setBackgroundResource(R.drawable.playback_play_state);
                changeStatus();
                // listData is not empty, so the runnable only reposts the message and the list is
                // rebuilt without a rescan.
                new Thread(runnable).start();
            }
        }
    }

    /**
     * タイマーカウント開始.
     */
    private void timerCountStart() {
        if (mFirstFlag) {
            mLaptime = 0;
        }
        // When resuming, callers clear mPauseFlag only after this call, so the timer left running
        // through the pause is kept and no second one is scheduled.
        if (!mPauseFlag) {
            // A daemon timer; first tick after one second, then every second.
            mTimer = new Timer(true);
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleTimer();
                        }
                    });
                }
            }, 1000, 1000);
        }
    }

    /**
     * 音声ファイルの情報を取得するスレッド
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            File file  = new File(C.DIRECTORY_PATH);

            // Rescans only when listData is empty, so callers call clear() to force a reload.
            if (listData.size() <= 0) {
                //　音声ファイル一覧取得
                FileManager.getDirFileAllPath(fileList, voiceFileList, file);

                //　音声ファイルの並び変え(日付(降順))
                FileManager.changeSortByDate(voiceFileList);

                 // 音声ファイルの情報保存(選択リスト用）
                FileManager.setRowData(voiceFileList, listData);
            }
            // The message carries no data; it only signals that listData is ready.
            Message message = new Message();

            handler.sendMessage(message);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // The button always shows the play image when the screen comes back, matching the stopped
        // state onPause left.
        btnPlayPause.setBackgroundResource(R.drawable.playback_play_state);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends any playback and frees the player; a pause is not kept.
        timerCancel();
        if (mPlayFlag) {
            mMedia.executeStop();
        }

        mPlayFlag = false;
        mPauseFlag = false;
        mMedia.executeRelease();
    }

    @Override
    public void onBackPressed() {
        finish();

        System.gc();
    }

    @Override
    public void onClickBack(View view) {
        playButtonPress2();
        finish();

        System.gc();
    }

    /**
     * タイマーカンセル
     */
    private void timerCancel() {
        // Resetting mFirstFlag makes the next start count from 0.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            mFirstFlag = true;
        }
    }

    /**
     * ArrayListを初期化
     */
    public void clear() {
        // Empty listData is the signal for the runnable to rescan the directory.
        listData.clear();
        voiceFileList.clear();
        fileList.clear();
    }

    /**
     * ステータス更新
     */
    private void changeStatus() {
        // Playing and paused both true, or both false, show STOP.
        if (mPlayFlag && !mPauseFlag) {
            playStatus = "PLAYBACK";
        } else if (!mPlayFlag && mPauseFlag){
            playStatus = "PAUSE";
        } else {
            playStatus = "STOP";
        }
        tvStatus.setText((playStatus == null) ? "" : playStatus);
    }

    /**
     * タイマーの表示
     * @param outputValue
     */
    private void setTimerText(float outputValue){
        // 秒を時・分・秒に分割.
        String HH = String.valueOf((int)(outputValue/3600));
        // 3725 s gives hours "1", minutes 125 / 60 = 2 shown as "02", seconds 5 shown as "05";
        // hours are not padded.
        String mm = String.valueOf((int)(outputValue)%3600/60);
        String ss = String.valueOf((int)(outputValue)%60);
        mTimerTextH.setText(HH);
        if (mm.length() == 1) {
            mm = "0" + mm;
        }
        mTimerTextM.setText(mm);
        if (ss.length() == 1) {
            ss = "0" + ss;
        }
        mTimerTextS.setText(ss);
    }

    /**
     * ファイル削除confダイアログ
     */
    private void showFileDeleteConfDialog(View v, String filePath) {
        final String deleteImgPath = filePath;
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.menu_confirm_title);
        // Takes the part of the path after the recording directory and shows it without its
        // extension.
        final String[] fileName = filePath.split(C.DIRECTORY_NAME + "/");
        alert.setMessage(getString(R.string.remove) + "\n" + Utility.removeExtension(fileName[1])[0]);
        // The positive slot carries the cancel label and the negative slot does the delete.
        alert.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alert.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                File file = new File(deleteImgPath);
                try {
                    if (file.exists()) {
                        // ファイル削除実行
                        final boolean refleshFlg = Utility.deleteFile(file);
                        if(refleshFlg) {

                            // The list lets go of the data before it is cleared and refilled in the
                            // background; handleMessage gives it a new adapter.
                            listView.setAdapter(null);

                            //　情報をクリア
                            clear();

                            // 一覧を再読み込み
                            new Thread(runnable).start();
                        }
                    } else {
                        Log.w(C.TAG, "not exist files");
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
                // The dialog closes whether or not the delete worked.
                dialog.cancel();
            }
        });
        alert.show();
    }

    /**
     * ファイルのリネーム
     */

    private void executeRename(int position) {
        final int p = position;

        EditText edtInput = new EditText(this);

        // Index 0 is the name without extension, index 1 the extension; only the name is editable.
        final String[] removedFilStr = Utility.removeExtension(listData.get(p).getFileName());

        body = removedFilStr[0];
        ext = removedFilStr[1];

        edtInput.setText(body);

        AlertDialog.Builder renameDialog = new AlertDialog.Builder(this);
        renameDialog.setTitle(R.string.rename);
        renameDialog.setView(edtInput);
        renameDialog.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        renameDialog.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String src = listData.get(p).getFullPath();
                // The new name keeps the original extension and stays in the same directory.
                String dst = C.DIRECTORY_PATH + "/" + edtInput.getText().toString() + "." + ext;

                boolean isRename = Utility.renameFile(src, dst);
                if (isRename) {
                    // 情報をクリア
                    clear();

                    // もう一回呼び出し
                        Intent intent = new Intent(PlayerActivity.this, PlayerActivity.class);
                        // CLEAR_TOP with this same class restarts the list screen so the renamed
                        // file is scanned again.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);

                        mRenameFlg = true;
                } else {
                    Toast.makeText(PlayerActivity.this, R.string.err_rename, Toast.LENGTH_SHORT).show();
                }
            }
        });
        renameDialog.show();
    }

    /**
     * リストで選択した番号を保持しておく
     * @param checkedNo
     */
     public void setCheckedNo(int checkedNo) {
         this.checkedNo = checkedNo;
     }

     /**
      * リストで選択した番号取得
      * @return
      */
     public int getCheckedNo() {
         return this.checkedNo;
     }

    /**
     * ボタンの押下イベント.
     *
     * @param v View
     */
    @Override
    public void onClick(View v) {
        // Every button press plays the press effect first, even if the action is ignored.
        playButtonPress1();
        switch (v.getId()) {
        case R.id.bt_rew:
            // Seeking works only while playing; the flag moves the clock on the next tick.
            if (mPlayFlag) {
                mRewFlg = true;
                mMedia.executeRew();
            }
            break;

        case R.id.bt_play_pause:
            // Starts or resumes the last tapped file, using mPauseFlag to pick resume, unless a
            // rename just happened.
            if (!mPlayFlag && !mRenameFlg) {
                mMedia.executePlay(filePath, mPauseFlag);
                mPlayFlag = true;
                timerCountStart();
                if (mPauseFlag) {
                    mPauseFlag = false;
                }
                btnPlayPause.setBackgroundResource(R.drawable.playback_pause_state);
            } else if (mPlayFlag && !mPauseFlag) {
                mMedia.executePause();
                mPlayFlag = false;
                mPauseFlag = true;
                // Keeps mLaptime so the clock continues from the paused second.
                mFirstFlag = false;
                btnPlayPause.setBackgroundResource(R.drawable.playback_play_state);
                currentPosition = mMedia.getCurrentPosition();
                changeStatus();
            }
            break;

        case R.id.bt_stop:
            // Stop also releases the player and resets the clock for the next start.
            if (mPlayFlag || mPauseFlag) {
                mMedia.executeStop();
                mMedia.executeRelease();
                timerCancel();
                btnPlayPause.setBackgroundResource(R.drawable.playback_play_state);
                mPlayFlag = false;
                mPauseFlag = false;
                changeStatus();
                new Thread(runnable).start();
            }
            break;

        case R.id.bt_ff:
            if (mPlayFlag) {
                mFfFlg = true;
                mMedia.executeFf();
            }
            break;

        default:
            break;

        }
    }
}
