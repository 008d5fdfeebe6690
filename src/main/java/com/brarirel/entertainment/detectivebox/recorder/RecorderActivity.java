/*
 * Records microphone audio into timestamped 3GP files on external storage and shows the elapsed
 * time, file size and free space while recording. onCreate creates the storage directory and shows
 * the free space. The record button runs startRecording, which prepares a MediaRecorder, sets the
 * static recording flag and starts a one-second timer. Each tick is posted to the main thread,
 * refreshes the display and calls stopRecording when free space runs short. The stop button and
 * onPause end a recording through that same stopRecording path. A full-screen filter overlay is
 * turned on through a confirmation dialog and off by a long press, and while it shows, the record,
 * stop, list and filter buttons do nothing.
 */
package com.brarirel.entertainment.detectivebox.recorder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brarirel.entertainment.detectivebox.BaseActivity;
import com.brarirel.entertainment.detectivebox.R;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the gesture listeners so that a long press can clear the filter overlay, and handles
 * the list and filter button clicks itself.
 */
public class RecorderActivity extends BaseActivity implements
		GestureDetector.OnGestureListener,
		GestureDetector.OnDoubleTapListener, View.OnClickListener {

	/**
	 * Read once when the activity is constructed; the recording directory and every recording path
	 * are built from it.
	 */
	private final String s_storagePath = Environment
			.getExternalStorageDirectory().getPath();
	/**
	 * A new instance is created in each startRecording and released by stopRecording and onPause.
	 */
	private MediaRecorder s_recorder = null;

	private TextView m_panelName;

	/**
	 * Assigned in onClickRecordingButton before startRecording disables it; stopRecording enables
	 * it again.
	 */
	private Button s_btnRecord;
	private Button s_btnList;
	private Button s_btnFilter;

	// 필터 레이아웃 (길게 누르면 해제)
	private RelativeLayout s_filter;
	/**
	 * True while the overlay is shown; the record, stop and click handlers return early while it
	 * is set.
	 */
	private boolean s_isFilterOn;

	/**
	 * Static, so the value is shared beyond this instance; onCreate resets it. It becomes true
	 * only after the recorder has started and is cleared in stopRecording.
	 */
	public static boolean s_isRecording;
	private Timer m_timer = null;

	/**
	 * Path of the current recording; each tick reads its length for the display and the space
	 * check.
	 */
	private String s_strFilePath;
	/**
	 * Powers of 1024, so GIGA_BYTE is 1,073,741,824 bytes.
	 */
	private static final long KIRO_BYTE = 1024l;
	private static final long MEGA_BYTE = KIRO_BYTE * KIRO_BYTE;
	private static final long GIGA_BYTE = MEGA_BYTE * KIRO_BYTE;
	private TextView m_panelRecord;
	private TextView m_panelH;
	private TextView m_panelM;
	private TextView m_panelS;
	/**
	 * Whole seconds since the recording started, incremented on the main thread once per tick.
	 */
	private float m_laptime;
	private TextView m_sdFreeSize;
	/**
	 * Free bytes measured when the current recording began; each tick compares the file length
	 * against it.
	 */
	private double m_emptySize;
	private TextView m_fileSize;
	/**
	 * Built with the activity on the main thread, so runnables posted from the timer thread run on
	 * the main thread and may touch views.
	 */
	private Handler m_handler = new Handler();
	/**
	 * Free space expressed in m_emptySizeUnit, rounded to two decimals for the label.
	 */
	private float m_outputSize;
	private String m_emptySizeUnit = "B";
	private GestureDetector s_gestureDetector;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, or Android rejects the window feature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		s_gestureDetector = new GestureDetector(this, this);

		setContentView(R.layout.recorder_main);
		System.gc();

		// Reset because the static flag can keep a value from an earlier instance.
		s_isRecording = false;
		s_isFilterOn = false;
		s_filter = (RelativeLayout) findViewById(R.id.filterLayout);
		s_filter.setVisibility(View.GONE);

		// SD카드가 장착되어 있는지 확인
		if (Utility.sdcardWriteReady() == true) {
			// 저장할 디렉토리가 없으면 생성
			File file = new File(s_storagePath + "/"
					+ C.DIRECTORY_NAME + "/");
			// Created once; each later recording writes its file into this directory.
			if (!file.exists())
				file.mkdir();

			s_btnList = (Button) findViewById(R.id.btn_list);
			s_btnList.setOnClickListener(this);

			s_btnFilter = (Button) findViewById(R.id.btn_filter);
			s_btnFilter.setOnClickListener(this);

			// //////////////////////////// 현재 잔여용량 파악하기

			File exmemPath = Environment.getExternalStorageDirectory();
			// Stays -1 when there is no storage path. The scaling below then leaves m_emptySizeUnit
			// at "B", as it does under 1 KB.
			double emptySize = -1;

			if (null != exmemPath) {
				StatFs statfs = new StatFs(exmemPath.getPath());
				long bkSize = statfs.getBlockSize();
				long avaBlocks = statfs.getAvailableBlocks();
				// Both operands are long, so the product is computed in 64 bits and then widened
				// to double.
				emptySize = bkSize * avaBlocks;
			}

			// On failure m_emptySize keeps its previous value. startRecording measures it again
			// for the stop check in the timer.
			if (emptySize != -1)
				m_emptySize = emptySize;

			// Picks the largest unit the value reaches. For example, 5,368,709,120 bytes becomes
			// 5.0 GB, 1,572,864 bytes becomes 1.5 MB, and 500 bytes stays 500 B.
			double fSize = emptySize;
			if (emptySize >= GIGA_BYTE) {
				fSize = emptySize / GIGA_BYTE;
				m_emptySizeUnit = "GB";
			} else if (emptySize >= MEGA_BYTE) {
				fSize = emptySize / MEGA_BYTE;
				m_emptySizeUnit = "MB";
			} else if (emptySize >= KIRO_BYTE) {
				fSize = emptySize / KIRO_BYTE;
				m_emptySizeUnit = "KB";
			}

			// Half-up rounding to two places, so 3.14159 is shown as 3.14.
			m_outputSize = new BigDecimal(fSize).setScale(2,
					BigDecimal.ROUND_HALF_UP).floatValue();

			// //////////////////////////// 여기까지
		} else {
			// SD Card 없을 때
			Log.w(C.TAG, "SD Card Error!");
			Toast.makeText(this, R.string.err_sdcard, Toast.LENGTH_SHORT)
					.show();
		}

		// These views are set up whether or not the card is ready, so the panel always shows.
		m_panelName = (TextView) findViewById(R.id.file_name);

		m_panelRecord = (TextView) findViewById(R.id.label_record);
		m_panelRecord.setVisibility(View.GONE);

		m_panelH = (TextView) findViewById(R.id.timer_play_h);
		m_panelM = (TextView) findViewById(R.id.timer_play_m);
		m_panelS = (TextView) findViewById(R.id.timer_play_s);

		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/digital.ttf");
		m_panelH.setTypeface(font);
		m_panelM.setTypeface(font);
		m_panelS.setTypeface(font);

		m_fileSize = (TextView) findViewById(R.id.file_size);
		m_fileSize.setText("0KB");

		m_sdFreeSize = (TextView) findViewById(R.id.sd_free_size);
		// When the card was not ready, m_outputSize is still 0, so the label reads "FREE SPACE :
		// 0.0B".
		m_sdFreeSize.setText("FREE SPACE : " + m_outputSize + m_emptySizeUnit);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Reminds the user that the overlay is still active after returning.
		if (s_isFilterOn)
			Toast.makeText(this, R.string.msg_resume, Toast.LENGTH_SHORT)
					.show();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels the tick so no size check or stopRecording runs after the activity leaves the
		// foreground. A running recording is ended, so the screen comes back ready to record.
		timerCountStop();

		if (s_isRecording)
			stopRecording();
		if (s_recorder != null)
			s_recorder.release();

        System.gc();
	}

	public void onHelpClick(View v) {
		showHelpMessage(R.string.help_recorder);
	}

	public void onClickRecordingButton(View v) {
		playButtonPress1();

		// Stored here so that startRecording can disable the button and stopRecording can enable
		// it.
		if (Utility.sdcardWriteReady() == true) {
			// 녹음 시작/종료 버튼을 누르고 화면에 타이머가 표시되도록
			s_btnRecord = (Button) findViewById(R.id.btn_rec);

			// Ignored while the overlay shows or while a recording runs, so a second press cannot
			// open a second recorder.
			if (s_isFilterOn == false && s_isRecording == false)
				startRecording();
		} else {
			// SD Card 없을 때
			Toast.makeText(this, R.string.err_sdcard, Toast.LENGTH_SHORT)
					.show();
		}
	}

	public void onClickStopButton(View v) {
		playButtonPress1();

		if (Utility.sdcardWriteReady() == true) {
			if (s_isRecording == true && s_isFilterOn == false) {
				stopRecording();
			}
		} else {
			Log.w(C.TAG, "SD Card Error!");
		}
	}

	public void startRecording() {

		// Record Button을 클릭하면 시간 별로 path를 구성한다.
		SimpleDateFormat dfDate = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		// 시스템으로부터 현재 시간을 읽어서 데이터 형태로 변환한다.
		// 문자열을 연산하여(file name) 패스에 붙인다.
		String strDate = dfDate.format(new Date());
		// The name carries the start time to the second, so file names sort by start time.
		String recFileName = strDate + ".3gp";
		s_strFilePath = s_storagePath + "/"
				+ C.DIRECTORY_NAME + "/"
				+ recFileName;

		// Earlier recordings have used some of the space, so it is measured for each one.
		StatFs statfs = new StatFs(s_storagePath);
		// The cast makes the product 64-bit. For example, 4096-byte blocks times 1,000,000 blocks
		// gives 4,096,000,000, which is beyond the int maximum of 2,147,483,647.
		m_emptySize = (long) statfs.getBlockSize() * statfs.getAvailableBlocks();

		// The setters follow MediaRecorder's required order: source, then output format, then
		// encoder and file, then prepare, then start. Calls made out of order throw
		// IllegalStateException.
		s_recorder = new MediaRecorder();

		// 오디오 출/입력 장치 설정
		s_recorder.setAudioSource(MediaRecorder.AudioSource.MIC);

		// 파일 출력 포맷 설정
		s_recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

		// 오디오 인코딩 형식 설정
		s_recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		// 출력 파일 이름 설정
		s_recorder.setOutputFile(s_strFilePath);

		// A recorder that could not be prepared cannot start, so it is let go and nothing is
		// recorded.
		try {
			s_recorder.prepare();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			s_recorder.release();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			s_recorder.release();
			return;
		}

		s_recorder.start();
		// Set before viewPanel and timerCountStart, because both of them branch on this flag.
		s_isRecording = true;

		viewPanel(strDate);
		timerCountStart();

		// Stays disabled until stopRecording, which blocks repeated starts from the same button.
		s_btnRecord.setEnabled(false);
	}

	public void stopRecording() {
		try {
			// stop() throws IllegalStateException if recording never started, and a RuntimeException
			// when nothing has been recorded yet. Catching them lets the UI state below still reset.
			s_recorder.stop();
			s_recorder.reset();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

		s_btnRecord.setEnabled(true);
		s_isRecording = false;

		s_recorder.release();
		timerCountStop();
		// Runs after the flag is cleared, so viewPanel takes its reset branch and clears the name,
		// time and size.
		viewPanel("");

		System.gc();
	}

	/**
	 * The name is shown only while recording; otherwise the argument is ignored and every field
	 * goes back to zero.
	 */
	private void viewPanel(String recFileName) {
		if (s_isRecording) {
			m_panelName.setText(recFileName);
			m_panelRecord.setVisibility(View.VISIBLE);
		} else {
			m_panelName.setText("");
			m_panelRecord.setVisibility(View.GONE);
			setTimerText(0);
			m_fileSize.setText("0KB");
		}
	}

	private void timerCountStart() {
		// Reset so that each recording counts from zero.
		m_laptime = 0;

		if (s_isRecording) {
			// A daemon timer thread: its first tick comes after 1000 ms and then one every 1000
			// ms. It only posts work to m_handler, because views must not be touched off the main
			// thread.
			m_timer = new Timer(true);
			m_timer.schedule(new TimerTask() {
				@Override
				public void run() {
					m_handler.post(new Runnable() {
						public void run() {
							m_laptime = m_laptime + 1;
							float outputValue = new BigDecimal(m_laptime)
									.setScale(0, BigDecimal.ROUND_HALF_UP)
									.floatValue();

							// Stops when the file grows to within 524288 bytes (512 KB) of the
							// free space measured at the start. For example, with 10 MB free,
							// recording stops once the file passes 9.5 MB.
							File file = new File(s_strFilePath);
							String strFileSize = Utility.getFileSize(file);

							// 잔여용량이 512KB 미만으로 남으면 녹음 중지
							if (m_emptySize < file.length() + C.RESULT_LIMIT_512K)
								stopRecording();
							else if (s_isRecording) {
								setTimerText(outputValue);
								m_fileSize.setText(strFileSize);
							} else {
								setTimerText(0);
								m_fileSize.setText("0KB");
							}
						}
					});
				}
			}, 1000, 1000); // 1초 후 1초 간격
		} else
			setTimerText(0);
	}

	/**
	 * The cast applies before each %, so fractions are dropped. For example, 3725 seconds shows
	 * "1", "02", "05": minutes and seconds are zero-padded to two digits, and hours are not
	 * padded.
	 */
	private void setTimerText(final float outputValue) {
		String HH = String.valueOf((int) (outputValue / 3600));
		String mm = String.valueOf((int) outputValue % 3600 / 60);
		String ss = String.valueOf((int) outputValue % 60);

		m_panelH.setText(HH);
		m_panelM.setText(mm.length() == 1 ? "0" + mm : mm);
		m_panelS.setText(ss.length() == 1 ? "0" + ss : ss);
	}

	/**
	 * Nulling the field makes a second call do nothing; both onPause and stopRecording call it.
	 */
	private void timerCountStop() {
		if (m_timer != null) {
			m_timer.cancel();
			m_timer = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// The detector reports a long press to onLongPress, which clears the overlay.
		if (s_gestureDetector.onTouchEvent(e))
			return true;
		return super.onTouchEvent(e);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only while recording; in every other case the default key handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)
				&& s_isRecording) {
			// 다이얼로그 생성
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle(R.string.menu_confirm_title);
			dlg.setMessage(R.string.dialog_finish_msg);
			// The positive button is labelled cancel and does nothing. The negative button is
			// labelled OK and finishes the activity, after which onPause stops the recording.
			dlg.setPositiveButton(getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					});
			dlg.setNegativeButton(getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							finish();
						}
					});

			dlg.create();
			dlg.show();

			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// While the overlay shows, every click routed here is ignored.
		if (s_isFilterOn)
			return;

		switch (v.getId()) {
		case R.id.btn_list:
			if (s_isRecording == false) {
				playButtonPress2();
				Intent i = new Intent(getApplicationContext(),
						PlayerActivity.class);
				// If PlayerActivity is already in the task, the activities above it are cleared
				// and it is brought to the front.
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			} else
				Toast.makeText(this, R.string.msg_now_recording,
						Toast.LENGTH_SHORT).show();
			break;
		case R.id.btn_filter:
			displayFilterDialog();
			break;
		}
	}

	private void displayFilterDialog() {
		// 다이얼로그 생성
		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(R.string.menu_confirm_title);
		dlg.setMessage(R.string.dialog_filter_msg);
		// The same swapped labels: only the OK button turns the overlay on.
		dlg.setPositiveButton(getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		dlg.setNegativeButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						s_filter.setVisibility(View.VISIBLE);

						s_isFilterOn = true;
						undisplayAds();
						Toast.makeText(RecorderActivity.this, R.string.msg_filter,
								Toast.LENGTH_LONG).show();
						Log.v(C.TAG, "btnFilter was clicked.");
					}
				});

		dlg.show();
	}

	@Override
	public void onLongPress(MotionEvent e) {
		Log.v(C.TAG, "onLongPress");
		// A long press anywhere is the only way to turn the overlay off.
		s_isFilterOn = false;
		s_filter.setVisibility(View.GONE);
		displayAds();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// This and the remaining callbacks return false; only a long press has an effect.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}

}
