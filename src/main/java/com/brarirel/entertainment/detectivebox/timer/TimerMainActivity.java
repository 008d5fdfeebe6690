/*
 * A countdown timer screen: preset buttons add hours, minutes or seconds to a total capped at
 * 99:59:59, and the start/stop button runs a once-per-second countdown that vibrates and plays a
 * finish sound at zero. The countdown is a loop of handler messages; each tick decrements the time
 * and re-posts itself only while mTimerFlg is set, so clearing that flag (stop, reset, pause,
 * finish) ends the loop. A separate java.util.Timer clears mOperationFlg one second after each
 * start or stop press, so the button ignores presses in between. The static handler reaches the
 * activity through _instance, which onCreate sets last.
 */
package com.brarirel.entertainment.detectivebox.timer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.brarirel.entertainment.detectivebox.BaseActivity;
import com.brarirel.entertainment.detectivebox.R;

import java.util.Timer;
import java.util.TimerTask;

public class TimerMainActivity extends BaseActivity {
	/**
	 * Message code for every tick; removeMessages uses the same code to drop queued ticks.
	 */
	private static final int WHAT = 0;

	/**
	 * Activity that the static handler forwards ticks to; each onCreate overwrites it with the
	 * newest instance.
	 */
	private static TimerMainActivity _instance;

	private TextView Main_Timer;
	private Button mTimerSet1H;
	private Button mTimerSet10M;
	private Button mTimerSet5M;
	private Button mTimerSet1M;
	private Button mTimerSet3M;
	private Button mTimerSet10S;
	private Button mTimerReset;
	private Button mTimerAdd;
	private Button mTimerStartBtn;

	/**
	 * Remaining time: hours are held at 0 to 99, and the preset and tick code keep minutes and
	 * seconds at 0 to 59.
	 */
	private int mHourValue = 0;
	private int mMinuteValue = 0;
	private int mSecondValue = 0;

	/**
	 * True while counting down; the tick loop stops re-posting once this is false.
	 */
	private boolean mTimerFlg = false;
	private boolean mMusicFlg = false;
	private boolean mVibFlg = false;
	/**
	 * While true, start/stop presses are ignored; setOperation clears it from the Timer thread one
	 * second after a press.
	 */
	private boolean mOperationFlg = false;

	private MediaPlayer mMediaPlayer;// タイマー終了時の音

	private MediaPlayer chimeMediaPlayer;// クリックチャイム

	private MediaPlayer setMediaPlayer;// スタート音

	private Vibrator vib;

	/**
	 * Runs the one-second unlock tasks on its own non-daemon thread until onDestroy cancels it.
	 */
	Timer timer = new Timer(false);

	/**
	 * Handlers are bound to a looper, so ticks posted from any thread run in handleMessage on that
	 * looper.
	 */
	private static Handler handler_Time = new Handler() {
		public void handleMessage(Message msg) {
			_instance.handleMessage(msg);
		}
	};

	/**
	 * Sends only the first tick, with no delay, so the first decrement happens right after start;
	 * later ticks are re-posted by handleMessage.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			handler_Time.sendEmptyMessage(WHAT);

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.timer_main);

		// ガベージコレクション要求
		System.gc();

		Main_Timer = (TextView) findViewById(R.id.MainTimer);
		// タイマー時間設定ボタン生成
		mTimerStartBtn = (Button) findViewById(R.id.TimerButton);
		mTimerSet1H = (Button) findViewById(R.id.TimerSet_1_H);
		mTimerSet10M = (Button) findViewById(R.id.TimerSet_10_M);
		mTimerSet5M = (Button) findViewById(R.id.TimerSet_5_M);
		mTimerSet3M = (Button) findViewById(R.id.TimerSet_3_M);
		mTimerSet1M = (Button) findViewById(R.id.TimerSet_1_M);
		mTimerSet10S = (Button) findViewById(R.id.TimerSet_10_S);
		mTimerReset = (Button) findViewById(R.id.TimerSet_RESET);
		mTimerAdd = (Button) findViewById(R.id.TimerSet_ADD);

		// The add button stays off until a countdown is running.
		mTimerAdd.setEnabled(false);
		mTimerAdd.setBackgroundResource(R.drawable.time_plus);

		vib = (Vibrator) getSystemService(Activity.VIBRATOR_SERVICE);

		Typeface font = Typeface.createFromAsset(getAssets(),
				"fonts/digital.ttf");
		Main_Timer.setTypeface(font);
		Main_Timer.setText(String.format("%02d:%02d:%02d", mHourValue,
				mMinuteValue, mSecondValue));

		// チャイム音設定
		chimeMediaPlayer = MediaPlayer.create(this, R.raw.timer_chime);
		setMediaPlayer = MediaPlayer.create(this, R.raw.timer_set);

		// 1H追加ボタン
		mTimerSet1H.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// While running, a press still adds time to the live countdown but then locks
				// every preset, so another addition needs the add button first.
				if (mTimerFlg) {
					All_setEnabled(false);
					mTimerAdd.setEnabled(true);
					mTimerAdd.setBackgroundResource(R.drawable.time_plus_state);
				}
				if (mHourValue < 99) {
					mHourValue = mHourValue + 1;
				}
				Main_Timer.setText(String.format("%02d:%02d:%02d", mHourValue,
						mMinuteValue, mSecondValue));

				chimeMediaPlayer.seekTo(0);
				chimeMediaPlayer.start();

			}
		});

		// 10M追加ボタン
		mTimerSet10M.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mTimerFlg) {
					All_setEnabled(false);
					mTimerAdd.setEnabled(true);
					mTimerAdd.setBackgroundResource(R.drawable.time_plus_state);
				}
				// Example: 01:55:00 plus 10 gives 65 minutes, which setMinuteCheck turns into
				// 02:05:00.
				mMinuteValue = mMinuteValue + 10;
				setMinuteCheck();
				Main_Timer.setText(String.format("%02d:%02d:%02d", mHourValue,
						mMinuteValue, mSecondValue));

				chimeMediaPlayer.seekTo(0);
				chimeMediaPlayer.start();

			}
		});

		// 5M追加ボタン
		mTimerSet5M.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mTimerFlg) {
					All_setEnabled(false);
					mTimerAdd.setEnabled(true);
					mTimerAdd.setBackgroundResource(R.drawable.time_plus_state);
				}
				mMinuteValue = mMinuteValue + 5;
				setMinuteCheck();
				Main_Timer.setText(String.format("%02d:%02d:%02d", mHourValue,
						mMinuteValue, mSecondValue));

				chimeMediaPlayer.seekTo(0);
				chimeMediaPlayer.start();

			}
		});

		// 3M追加ボタン
		mTimerSet3M.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mTimerFlg) {
					All_setEnabled(false);
					mTimerAdd.setEnabled(true);
					mTimerAdd.setBackgroundResource(R.drawable.time_plus_state);
				}
				mMinuteValue = mMinuteValue + 3;
				setMinuteCheck();
				Main_Timer.setText(String.format("%02d:%02d:%02d", mHourValue,
						mMinuteValue, mSecondValue));

				chimeMediaPlayer.seekTo(0);
				chimeMediaPlayer.start();

			}
		});

		// 1M追加ボタン
		mTimerSet1M.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mTimerFlg) {
					All_setEnabled(false);
					mTimerAdd.setEnabled(true);
					mTimerAdd.setBackgroundResource(R.drawable.time_plus_state);
				}
				// At 59 minutes the press rolls into the next hour with minutes 0, e.g. 00:59:30
				// becomes 01:00:30; at 99:59 nothing changes.
				if (mMinuteValue >= 59) {
					if (mHourValue < 99) {
						mHourValue = mHourValue + 1;
						mMinuteValue = 0;
					}
				} else {
					mMinuteValue = mMinuteValue + 1;
				}
				Main_Timer.setText(String.format("%02d:%02d:%02d", mHourValue,
						mMinuteValue, mSecondValue));

				chimeMediaPlayer.seekTo(0);
				chimeMediaPlayer.start();

			}
		});

		// 10S追加ボタン
		mTimerSet10S.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (mTimerFlg) {
					All_setEnabled(false);
					mTimerAdd.setEnabled(true);
					mTimerAdd.setBackgroundResource(R.drawable.time_plus_state);
				}
				// Example: 00:00:55 plus 10 is 65 seconds, so minutes go to 1 and seconds to 5,
				// giving 00:01:05. At 99:59:55 the minute overflows, setMinuteCheck refuses it,
				// and seconds are clamped to give 99:59:59.
				mSecondValue = mSecondValue + 10;
				if (mSecondValue >= 60) {
					mMinuteValue = mMinuteValue + 1;
					if (setMinuteCheck()) {
						mSecondValue = mSecondValue - 60;
					} else {
						mSecondValue = 59;
					}
				}
				Main_Timer.setText(String.format("%02d:%02d:%02d", mHourValue,
						mMinuteValue, mSecondValue));

				chimeMediaPlayer.seekTo(0);
				chimeMediaPlayer.start();

			}
		});

		// タイマー追加ボタン
		mTimerAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Unlocks the presets for one more addition and turns itself off until the next
				// preset press.
				All_setEnabled(true);
				mTimerAdd.setEnabled(false);
				mTimerAdd.setBackgroundResource(R.drawable.time_plus_push);

				chimeMediaPlayer.seekTo(0);
				chimeMediaPlayer.start();

			}
		});

		// RESETボタン
		mTimerReset.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing the flag first makes the next queued tick do nothing, so the loop ends.
				mTimerFlg = false;
				Timer_AllReset();
				mHourValue = 0;
				mMinuteValue = 0;
				mSecondValue = 0;
				Main_Timer.setText(getString(R.string.timer_initialize));
				mTimerStartBtn.setBackgroundResource(R.drawable.time_start_state);

				chimeMediaPlayer.seekTo(0);
				chimeMediaPlayer.start();

			}
		});

		// Start,Stopボタン
		mTimerStartBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A press inside the one-second lock is dropped; a zero total is refused with a
				// toast instead of starting.
				if (!mOperationFlg) {
					if (!mTimerFlg) {
						if (Check_TimerState()) {
							mOperationFlg = true;
							All_setEnabled(false);
							mTimerReset.setEnabled(false);
							mTimerReset.setBackgroundResource(R.drawable.time_reset);
							mTimerAdd.setEnabled(true);
							mTimerAdd.setBackgroundResource(R.drawable.time_plus_state);
							mTimerStartBtn.setBackgroundResource(R.drawable.time_stop_state);
							mTimerFlg = true;

							setMediaPlayer.seekTo(0);
							setMediaPlayer.start();

							// A tick still queued from an ended loop is dropped, so only one loop
							// counts down.
							handler_Time.removeMessages(WHAT);
							new Thread(runnable).start();

							timer.schedule(new TimerTask() {
								public void run() {
									setOperation();
								}
							}, 1000);
						} else {
							Toast toast = Toast.makeText(
									TimerMainActivity.this,
									getString(R.string.err_noset_timer),
									Toast.LENGTH_SHORT);
							toast.show();
						}
					} else {
						// Stop: the remaining time is kept, so the next start resumes from it; the
						// pending tick sees the flag false and does not re-post.
						mOperationFlg = true;
						setMediaPlayer.seekTo(0);
						setMediaPlayer.start();
						mTimerFlg = false;
						mTimerReset.setEnabled(true);
						mTimerReset.setBackgroundResource(R.drawable.time_reset_state);
						mTimerStartBtn.setBackgroundResource(R.drawable.time_start_state);

						timer.schedule(new TimerTask() {
							public void run() {
								setOperation();
							}
						}, 1000);
					}
				}
			}
		});

		_instance = this;
	}

	/**
	 * Folds 60 or more minutes into one hour and returns true; at 99 hours it clamps minutes to 59
	 * and returns false. One subtraction is enough because callers add at most 10 minutes.
	 * Example: 99:58 plus 5 gives 99:59 and false.
	 */
	private boolean setMinuteCheck() {
		if (mMinuteValue >= 60) {
			if (mHourValue >= 99) {
				mMinuteValue = 59;
				return false;
			} else {
				mHourValue = mHourValue + 1;
				mMinuteValue = mMinuteValue - 60;
			}
		}
		return true;
	}

	/**
	 * 操作受付を再開する
	 */
	public void setOperation() {
		mOperationFlg = false;
	}

	/**
	 * The zero check runs before decrementing, so 00:00:01 shows 00:00:00 on one tick and the
	 * finish (vibration, sound, unlocked buttons) comes on the next.
	 */
	private void handleMessage(Message msg) {
		// タイマー中処理
		if (mTimerFlg) {
			if (!Check_TimerState()) {
				// タイマー終わりバイブレーション処理
				vib.vibrate(5 * 1000);
				Timer_AllReset();
				mMusicFlg = true;
				mVibFlg = true;
				// The finish sound player is created only here, in place of the last one. mMusicFlg
				// marks that it exists, so onPause touches it only after a finish.
				if (mMediaPlayer != null) {
					mMediaPlayer.release();
				}
				mMediaPlayer = MediaPlayer.create(this, R.raw.timer);
				mMediaPlayer.setLooping(false);
				mMediaPlayer.start();
			} else {
				// Borrow chain: 01:00:00 becomes 00:59:59. When seconds and minutes are both 0
				// here, hours are nonzero, since the state check passed.
				if (mSecondValue == 0) {
					mSecondValue = 59;
					if (mMinuteValue == 0) {
						mMinuteValue = 59;
						if (mHourValue != 0) {
							mHourValue = mHourValue - 1;
						}
					} else {
						mMinuteValue = mMinuteValue - 1;
					}
				} else {
					mSecondValue = mSecondValue - 1;
				}
				Main_Timer.setText(String.format("%02d:%02d:%02d", mHourValue,
						mMinuteValue, mSecondValue));
				// Schedules the next tick one second out; this is the only place the loop
				// continues.
				handler_Time.sendEmptyMessageDelayed(msg.what, 1000);
			}
		}
	}

	/**
	 * 全て設定する
	 */
	public void All_setEnabled(boolean set) {
		mTimerSet1H.setEnabled(set);
		mTimerSet10M.setEnabled(set);
		mTimerSet5M.setEnabled(set);
		mTimerSet3M.setEnabled(set);
		mTimerSet1M.setEnabled(set);
		mTimerSet10S.setEnabled(set);
		mTimerReset.setEnabled(set);
		if (set) {
			mTimerSet1H.setBackgroundResource(R.drawable.time_t1h_state);
			mTimerSet10M.setBackgroundResource(R.drawable.time_t10m_state);
			mTimerSet5M.setBackgroundResource(R.drawable.time_t5m_state);
			mTimerSet3M.setBackgroundResource(R.drawable.time_t3m_state);
			mTimerSet1M.setBackgroundResource(R.drawable.time_t1m_state);
			mTimerSet10S.setBackgroundResource(R.drawable.time_t10s_state);
			mTimerReset.setBackgroundResource(R.drawable.time_reset_state);
		} else {
			mTimerSet1H.setBackgroundResource(R.drawable.time_t1h_push);
			mTimerSet10M.setBackgroundResource(R.drawable.time_t10m_push);
			mTimerSet5M.setBackgroundResource(R.drawable.time_t5m_push);
			mTimerSet3M.setBackgroundResource(R.drawable.time_t3m_push);
			mTimerSet1M.setBackgroundResource(R.drawable.time_t1m_push);
			mTimerSet10S.setBackgroundResource(R.drawable.time_t10s_push);
			mTimerReset.setBackgroundResource(R.drawable.time_reset);
		}

	}

	/**
	 * True when any of hours, minutes or seconds is nonzero.
	 */
	public boolean Check_TimerState() {
		if (mHourValue != 0 || mMinuteValue != 0 || mSecondValue != 0) {
			return true;
		}
		return false;
	}

	/**
	 * 全てのタイマー処理の終了
	 */
	public void Timer_AllReset() {
		// Used by both reset and finish: ends the loop and re-enables every button, add included.
		mTimerFlg = false;
		All_setEnabled(true);
		mTimerStartBtn.setBackgroundResource(R.drawable.time_start_state);
		mTimerReset.setEnabled(true);
		mTimerReset.setBackgroundResource(R.drawable.time_reset_state);
		mTimerAdd.setEnabled(true);
		mTimerAdd.setBackgroundResource(R.drawable.time_plus_state);
	}

	/**
	 * Leaving needs confirmation: OK calls returnToMain, cancel only closes the dialog.
	 */
	private void showAlert() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setMessage(getString(R.string.dialog_message));
		ad.setPositiveButton(getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						returnToMain();
					}
				});
		ad.setNegativeButton(getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// cancel
					}
				});

		ad.create();
		ad.show();
	}

	@Override
	public void onClickBack(View v) {
		// 効果音再生
		playButtonPress2();

		showAlert();
	}

	@Override
	public void onBackPressed() {
		// Back goes through the same dialog instead of closing the screen at once.
		showAlert();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The countdown was stopped in onPause, so the button is shown as start again.
		mTimerStartBtn.setBackgroundResource(R.drawable.time_start_state);

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pausing stops the countdown at the next tick; the remaining time stays for a later
		// start.
		if (mTimerFlg) {
			mTimerFlg = false;

		}

		if (mVibFlg) {
			mVibFlg = false;
			vib.cancel();
		}

		// mMusicFlg is set only after the finish player is created, so it is never touched before
		// a finish.
		if (mMusicFlg) {
			mMusicFlg = false;
			mMediaPlayer.pause();
			mMediaPlayer.seekTo(0);
			mMediaPlayer.stop();
		}

		System.gc();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the timer's thread and lets go of the sound players.
		timer.cancel();
		chimeMediaPlayer.release();
		setMediaPlayer.release();
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
	}

}
