/*
 * Shows a live sports session from a connected device and lets the user start or stop it, with the
 * host MainActivity supplying the shared SportsData, the device managers and navigation. Once the
 * activity is created, the fragment asks the device for its sports status; only the first reply
 * counts, and if it reports a running session the begin time, steps and heart rate are rebuilt and
 * refreshing resumes. While running, a Timer task posts a message every 500 ms to a Handler, which
 * redraws all text views from SportsData. Stopping cancels that task, switches the device's sports
 * mode off and stores the record through SportsDataDao. Other buttons switch the activity's play
 * mode, open other screens, or send an auto-off time to the device.
 */
package com.lanratec.smartsports.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actions.ibluz.manager.BluzManager;
import com.actions.ibluz.manager.BluzManagerData;
import com.lanratec.smartsports.R;
import com.lanratec.smartsports.app.MainActivity;
import com.lanratec.smartsports.app.SplashActivity;
import com.lanratec.smartsports.controls.CircleImage;
import com.lanratec.smartsports.data.Preferences;
import com.lanratec.smartsports.data.SportsData;
import com.lanratec.smartsports.data.User;
import com.lanratec.smartsports.data.history.HistorySportsData;
import com.lanratec.smartsports.data.history.SportsDataDao;
import com.lanratec.smartsports.utils.SportsShare;
import com.lanratec.smartsports.utils.Utils;
import com.lanratec.smartsports.widget.PickerDialog;
import com.lanratec.smartsports.widget.history.HistorySportsDataServer;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class SportsFragment extends FirstBaseFragment {

	private static final String TAG = SportsFragment.class.getSimpleName();

	// 刷新运动数据显示的时间间隔(毫秒)
	private static final int UPDATE_SPORT_DATA_INTERVAL = 500;

	/**
	 * Host activity, cast in onCreate, so this fragment only works inside a MainActivity; every
	 * device call goes through it.
	 */
	private MainActivity mMainActivity;

	/**
	 * Taken from the activity in onCreate; all readings, start and stop steps and redraws in this
	 * fragment go through this object.
	 */
	private SportsData mSportsData;

	private SportsDataDao mSportsDataDao;

	private HistorySportsDataServer mHistorySportsDataServer;

	private User mUserInfo;

	/**
	 * True while a session is timed; set by the start/stop button and by initSportsState, it
	 * drives the toggle's checked state and whether onCreateView redraws at once.
	 */
	private boolean isRunning;

	private TextView mTextViewStep;

	private TextView mTextViewHeatComsume;

	private TextView mTextViewTotalTime;

	private TextView mTextViewDistance;

	private TextView mTextViewSpeed;

	private TextView mTextViewHeartRate;

	/**
	 * The scheduled refresh task, or null once stopRecordStep or onDestroy has cancelled it.
	 */
	private TimerTask mTimeCountTask;

	private SaveSportsDataTask mSaveSportsDataTask;

	/**
	 * The only message code mHandler acts on.
	 */
	private static final int MESSAGE_UPDATE_DATE_SHOW = 0;

	/**
	 * Created in onCreate and cancelled in onDestroy; a cancelled Timer cannot schedule again, so
	 * tasks can only be started between those two calls.
	 */
	private Timer mTimer;

	private CircleImage mUserIconButton;

	private ImageButton mCardMusicButton;

	private ImageButton mTimeOffButton;

	private ImageButton mRecordButton;

	private ImageButton mLocalMButton;

	private ImageButton mBlueToothButton;

	private ToggleButton mButtonStartRecord;

	/**
	 * Minutes sent with the auto-off command; 0 sends a cancel, and the toast says so.
	 */
	private int min = 0;

	/**
	 * Last chosen row of the auto-off list, preselected when the dialog opens again.
	 */
	private int checkIndex = 0;

	/**
	 * Last value from the number picker and its start value next time; a 0 is turned back into 5.
	 */
	private int customMin = 5;

	/**
	 * Whether the running session was started by this app; saved in onPause and read back through
	 * User in initSportsState to choose how the device's begin time is converted.
	 */
	private boolean appStart = false;

	/**
	 * Makes only the first status reply initialise the screen; cleared in onCreate so a new
	 * instance asks again.
	 */
	private boolean hasInitSportsState = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		mMainActivity = (MainActivity) getActivity();
		mSportsData = mMainActivity.getSportsData();
		mSportsDataDao = new SportsDataDao(mMainActivity);
		mHistorySportsDataServer = HistorySportsDataServer.getInstance();
		mTimer = new Timer();
		hasInitSportsState = false;
		if (mUserInfo == null) {
			mUserInfo = User.getInstance(mMainActivity);
		}
		// Sends a history request to the device; nothing is sent when no BluzManager is present.
		getDeviceHistoryRecord();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView:" + savedInstanceState);
		mMainActivity.setSlideDirection(1);
		mMainActivity.setSlideToFragmentTag("history");
		mMainActivity.showVolumeBar(true);
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.fragment_sports_layout, container, false);
		initView(rootView);
		// A view rebuilt during a running session is filled at once instead of showing empty
		// fields until the next tick.
		if (mSportsData.beginTime != 0 && isRunning) {
			updateDateShow();
		}
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d(TAG, "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		mMainActivity.setTitle(R.string.fragment_sport_title);
		mMainActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		mMainActivity.getToolBar().setNavigationIcon(R.drawable.top_back_bt_bg);
		mMainActivity.getToolBar().setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMainActivity.onBackPressed();
			}
		});
		// Asks the device whether a session is already running; the answer arrives in
		// mOnSportsStatusArrivedListener.
		requestInitSportsState();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroyView() {
		Log.d(TAG, "onDestroyView");
		super.onDestroyView();
	}

	private void initView(View rootView) {
		mButtonStartRecord = (ToggleButton) rootView.findViewById(R.id.button_start_record);
		mButtonStartRecord.setOnClickListener(mButtonOnClickListener);
		mTextViewStep = (TextView) rootView.findViewById(R.id.textview_current_total_step);
		mTextViewHeatComsume = (TextView) rootView.findViewById(R.id.textview_heat_comsume);
		mTextViewTotalTime = (TextView) rootView.findViewById(R.id.textview_total_time);
		mTextViewDistance = (TextView) rootView.findViewById(R.id.textview_distance);
		mTextViewSpeed = (TextView) rootView.findViewById(R.id.textview_speed);
		mTextViewHeartRate = (TextView) rootView.findViewById(R.id.textview_heart_rate);

		mUserIconButton = (CircleImage) rootView.findViewById(R.id.userIconBtn);
		// decodeFile returns null when the path cannot be decoded, so the icon may be given a null
		// bitmap.
		Bitmap bitmap = BitmapFactory.decodeFile(mUserInfo.imagePath);
		mUserIconButton.setImageBitmap(bitmap);
		Preferences.setPreferences(getActivity(), "key_user_header", mUserInfo.imagePath);
		mCardMusicButton = (ImageButton) rootView.findViewById(R.id.cardMusicButton);
		mTimeOffButton = (ImageButton) rootView.findViewById(R.id.timeing_btn);
		mRecordButton = (ImageButton) rootView.findViewById(R.id.recordPlayButton);
		// The record button is hidden when the connected device's name contains "mifo_F0"; with no
		// device it stays visible.
		if (mMainActivity.getBluzDevice().getConnectedDevice() != null) {
			if (mMainActivity.getBluzDevice().getConnectedDevice().getName().contains("mifo_F0")) {
				mRecordButton.setVisibility(View.GONE);
			}
		}
		mLocalMButton = (ImageButton) rootView.findViewById(R.id.localmusic_btn);
		mBlueToothButton = (ImageButton) rootView.findViewById(R.id.changeblue_btn);
		mUserIconButton.setOnClickListener(mButtonOnClickListener);
		mCardMusicButton.setOnClickListener(mButtonOnClickListener);
		mTimeOffButton.setOnClickListener(mButtonOnClickListener);
		mRecordButton.setOnClickListener(mButtonOnClickListener);
		mLocalMButton.setOnClickListener(mButtonOnClickListener);
		// INVISIBLE keeps the button's space in the layout; it is shown only for the "zh"
		// language.
		if (!Utils.currentLanguate().equals("zh")) {
			mLocalMButton.setVisibility(View.INVISIBLE);
		}
		mBlueToothButton.setOnClickListener(mButtonOnClickListener);
	}

	@Override
	public void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		// Persisting appStart lets a later instance tell, through User, whether the device's
		// session began here.
		mUserInfo.appStart = appStart;
		Preferences.setPreferences(getActivity(), "key_app_start", mUserInfo.appStart);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		// Stops the refresh loop so no update reaches views after destruction. The task and its
		// timer are cancelled first, then the messages they posted are dropped.
		if (mTimeCountTask != null) {
			mTimeCountTask.cancel();
			mTimeCountTask = null;
		}
		mTimer.cancel();
		mHandler.removeMessages(MESSAGE_UPDATE_DATE_SHOW);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_sport_setting, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "onOptionsItemSelected");
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.action_share:
			File file = SportsShare.getShareImage(mMainActivity);
			mMainActivity.showShare(file.getAbsolutePath());
			break;
		case R.id.action_setting:
			mMainActivity.replaceFragment("personal", true);
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	/**
	 * Starts a new session: clears old values, sets begin and end to now, turns the device's
	 * sports mode on and begins refreshing.
	 */
	private void startRecordStep() {
		mSportsData.reset();

		long time = System.currentTimeMillis();
		final long tmp = time / 1000 * 1000;
		Log.d(TAG, "time:" + time + "  tmp:" + tmp);

		appStart = true;
		mSportsData.setBeginTime(time);
		mSportsData.setEndTime(time);
		mSportsData.setCurrentBroadcastDistanceStartTime(time);

		// 这里传的时间单位秒
		mMainActivity.getGlobalManager().setSportsSetps(0, (int) (time / 1000));

		mMainActivity.setOnSportsStatusArrivedListener(mOnSportsStatusArrivedListener);

		// The device takes seconds, so a begin time of 12345678 ms is sent as 12345.
		mMainActivity.getGlobalManager().setSportsOnOff(true, (int) (time / 1000));

		mTimeCountTask = new TimeCountTask();
		// A delay of 0 makes the first redraw immediate, then one every 500 ms.
		mTimer.scheduleAtFixedRate(mTimeCountTask, 0, UPDATE_SPORT_DATA_INTERVAL);
		mMainActivity.startUpdateSportsStatus();
	}

	/**
	 * Resumes refreshing for a session already running on the device, without resetting data or
	 * sending the on command; any old task is cancelled first so two tasks never post together.
	 */
	private void continueRecordStep() {
		if (mTimeCountTask != null) {
			mTimeCountTask.cancel();
		}
		mTimeCountTask = new TimeCountTask();
		mTimer.scheduleAtFixedRate(mTimeCountTask, 0, UPDATE_SPORT_DATA_INTERVAL);
		mMainActivity.startUpdateSportsStatus();
	}

	/**
	 * The device's sports mode is turned off only when a refresh task existed; status updates are
	 * stopped in either case, and purge drops the cancelled task from the timer queue.
	 */
	private void stopRecordStep() {
		if (mTimeCountTask != null) {
			mTimeCountTask.cancel();
			mTimeCountTask = null;
			mTimer.purge();
			mMainActivity.getGlobalManager().setSportsOnOff(false, 0);
		}
		mMainActivity.stopUpdateSportsStatus();
	}

	/**
	 * Stops recording without saving a record, for callers outside this fragment.
	 */
	public void release() {
		Log.d(TAG, "release");
		stopRecordStep();
	}

	/**
	 * Runs on the Timer's thread, so it only posts a message and the views are changed in
	 * mHandler's handleMessage instead.
	 */
	private class TimeCountTask extends TimerTask {
		@Override
		public void run() {
			mHandler.sendEmptyMessage(MESSAGE_UPDATE_DATE_SHOW);
		}
	}

	/**
	 * Rebuilds a session the device reports as running; beginTimeSecond is in seconds and is cast
	 * to long before multiplying so large values do not overflow int.
	 */
	private void initSportsState(int step, int heart, int beginTimeSecond) {
		mSportsData.setStep(step);
		mSportsData.setHeartRate(heart);

		appStart = mUserInfo.appStart;
		if (appStart) {
			// With appStart the seconds convert directly, e.g. 36000 s gives 36,000,000 ms;
			// otherwise 28,800,000 ms (8 hours) is also taken off, giving 7,200,000 ms.
			mSportsData.setBeginTime((long)beginTimeSecond * 1000);
		} else {
			// 非本app启动的计时，减去8小时时差
			mSportsData.setBeginTime((long)beginTimeSecond * 1000-1000*60*60*8);
		}
		// The distance is truncated to an int, e.g. 1234.7 becomes 1234.
		mSportsData.setLastBroadcastDistance((int) mSportsData.getDistance());
		// 先给结束时间设为当前时间，避免还没有收到运动参数时运动时间为0
		mSportsData.setEndTime(System.currentTimeMillis());
		// Estimates when the current broadcast segment began as begin + sportsTimeMillis ×
		// lastBroadcastDistance ÷ distance; a zero distance takes the else branch to avoid
		// dividing by zero.
		if (mSportsData.getDistance() != 0) {
			mSportsData.setCurrentBroadcastDistanceStartTime(mSportsData.beginTime
					+ mSportsData.getSportsTimeMillis() * mSportsData.getLastBroadcastDistance()
					/ (int) mSportsData.getDistance());
		} else {
			mSportsData.setCurrentBroadcastDistanceStartTime(mSportsData.beginTime);
		}

		Log.d(TAG, "begin:" + mSportsData.beginTime + "  CurrentKmStartTime:"
				+ mSportsData.currentBroadcastDistanceStartTime);

		// Marks the session running and checks the toggle, then restarts refreshing through
		// continueRecordStep.
		isRunning = true;
		updateButtonStatus(isRunning);
		continueRecordStep();
	}

	/**
	 * Called on every tick and when the view is created mid-session; a negative speed is written
	 * back as 0 in SportsData, not only on screen.
	 */
	private void updateDateShow() {
		mTextViewHeartRate.setText(String.format("%d", mSportsData.getHeartRate()));
		if (mSportsData.getSpeed() < 0) {
			mSportsData.speed = 0;
		}
		// Reads "key_init_unit_set", defaulting to true. True selects speed_unit; false converts the
		// km/h to mph (1.609344 km a mile) and selects en_speed_unit.
		boolean unit = (Boolean) Preferences.getPreferences(mMainActivity, "key_init_unit_set", true);
		if (unit) {
			mTextViewSpeed.setText(String.format("%.2f", mSportsData.getSpeed()) + getString(R.string.speed_unit));
		} else {
			mTextViewSpeed.setText(String.format("%.2f", mSportsData.getSpeed() / 1.609344) + getString(R.string.en_speed_unit));
		}
		mTextViewDistance.setText(Utils.transformDistanceToString(mMainActivity, (long) mSportsData.getDistance()));
		mTextViewTotalTime.setText(Utils.transformTimeToString(mSportsData.getSportsTimeSeconds()));
		mTextViewHeatComsume.setText(String.format("%.2f", mSportsData.getHeat()) + getString(R.string.calorie_unit));
		mTextViewStep.setText(String.format("%d", mSportsData.getStep()));
	}

	private void updateButtonStatus(boolean running) {
		mButtonStartRecord.setChecked(running);
	}

	/**
	 * Stores one record off the main thread; a task cancelled before the isCancelled check skips
	 * the write.
	 */
	private class SaveSportsDataTask extends AsyncTask<SportsData, Void, Void> {
		@Override
		protected Void doInBackground(SportsData... params) {
			SportsData sportsData = params[0];
			HistorySportsData historySportsData = new HistorySportsData(sportsData);
			if (isCancelled()) {
				Log.d(TAG, "SaveSportsDataTask cancelled");
			} else {
				mSportsDataDao.add(historySportsData);
			}
			return null;
		}
	}

	/**
	 * Cancels any earlier save before starting a new one, so only the latest save task is kept in
	 * mSaveSportsDataTask.
	 */
	private void saveSportsData(final SportsData sportsData) {
		if (mSaveSportsDataTask != null) {
			mSaveSportsDataTask.cancel(true);
		}

		mSaveSportsDataTask = new SaveSportsDataTask();
		mSaveSportsDataTask.execute(sportsData);
	}

	/**
	 * Sends the status request only before the first reply and only when a global manager exists;
	 * with no manager nothing is sent and hasInitSportsState stays false, so a later call can
	 * still ask.
	 */
	private void requestInitSportsState() {
		if (!hasInitSportsState && (mMainActivity.getGlobalManager() != null)) {
			mMainActivity.setOnSportsStatusArrivedListener(mOnSportsStatusArrivedListener);
			mMainActivity.getGlobalManager().getSportsStatus();
		}
	}

	private View.OnClickListener mButtonOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.userIconBtn:
				mMainActivity.replaceFragment("personal", true);
				break;
			case R.id.cardMusicButton:
				// Enters mode 1 first when needed, then always opens the "cardmusic" screen.
				if (mMainActivity.getCurrentMode() != 1) {
					mMainActivity.setMode(1);
					mMainActivity.replaceFragment("cardmusic", true);
				} else {
					mMainActivity.replaceFragment("cardmusic", true);
				}
				break;
			case R.id.recordPlayButton:
				// A first tap only switches to mode 10; "cardmusic" opens only when mode 10 is
				// already set.
				if (mMainActivity.getCurrentMode() != 10) {
					mMainActivity.setMode(10);
				} else {
					mMainActivity.replaceFragment("cardmusic", true);
				}
				break;
			case R.id.timeing_btn:
				showTimeingAlertDialog();
				break;
			case R.id.localmusic_btn:
				// Forces mode 0, then starts SplashActivity.
				if (mMainActivity.getCurrentMode() != 0) {
					mMainActivity.setMode(0);
				}
				final Intent intent = new Intent(getActivity(), SplashActivity.class);
				startActivity(intent);
				break;
			case R.id.changeblue_btn:
				// Only acts when not already in mode 0; the tip dialog closes by itself after 2000
				// ms.
				if (mMainActivity.getCurrentMode() != 0) {
					mMainActivity.setMode(0);
					final AlertDialog alert = new AlertDialog.Builder(getContext()).create();
					alert.setTitle(R.string.tip_message);
					alert.setMessage(getResources().getString(R.string.changeToBlueToothMode));
					alert.show();
					new Handler().postDelayed(new Runnable() {
						public void run() {
							alert.dismiss();
						}
					}, 2000);
				}
				break;
			case R.id.button_start_record:
				// Stopping saves the record at once on the main thread through
				// saveCurrentSportsRecord. Starting needs a global manager; without one isRunning
				// stays false and the toggle is set back to unchecked.
				if (isRunning) {
					isRunning = false;
					stopRecordStep();
					saveCurrentSportsRecord(mSportsData);
				} else if (mMainActivity.getGlobalManager() != null) {
					isRunning = true;
					startRecordStep();
				}
				updateButtonStatus(isRunning);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The isRunning parameter hides the field of the same name. A first reply that is not running
	 * still sets hasInitSportsState, so later replies are ignored.
	 */
	private BluzManagerData.OnSportsStatusArrivedListener mOnSportsStatusArrivedListener = new BluzManagerData.OnSportsStatusArrivedListener() {
		@Override
		public void onSportsStatusArrived(boolean isRunning, int step, int heart, int beginTimeSecond) {
			if (!hasInitSportsState) {
				if (isRunning) {
					initSportsState(step, heart, beginTimeSecond);
				}
				hasInitSportsState = true;
			}
		}
	};

	/**
	 * Rows 0 to 5 map to 0, 10, 20, 30, 60 and 90 minutes, and row 6 opens a picker from 1 to 90.
	 * A row changes min at once, but only OK sends it; Cancel leaves min changed but unsent.
	 */
	public void showTimeingAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.turn_off_bluetooth);
		String[] times = getActivity().getResources().getStringArray(R.array.timeing_items);
		builder.setSingleChoiceItems(times, checkIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				checkIndex = which;
				switch (which) {
				case 0:
					min = 0;
					break;
				case 1:
					min = 10;
					break;
				case 2:
					min = 20;
					break;
				case 3:
					min = 30;
					break;
				case 4:
					min = 60;
					break;
				case 5:
					min = 90;
					break;
				case 6:
					showDataPicker(1, 90);
					break;

				}
			}
		});

		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int key = BluzManager.buildKey(4, 0x83);
				BluzManager manager = mMainActivity.getBluzManager();
				// The earphone may have gone while the dialog was showing.
				if (manager == null) {
					return;
				}
				manager.sendCustomCommand(key, min, 0, null);
				String text = null;
				if (min == 0) {
					text = getContext().getText(R.string.cacel_stopDevice).toString();
				} else {
					// For min 30 the toast reads the device text, then "30", then the
					// ok_stopDevice text.
					text = getContext().getText(R.string.device).toString() + min + getContext().getText(R.string.ok_stopDevice).toString();
				}
				Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}

		});

		builder.setNegativeButton(R.string.cancel, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Opens a number picker limited to lowest..max and starting at customMin; the chosen number
	 * sets min and customMin but is sent only when OK is pressed in the list dialog. A dimAmount
	 * of 0 leaves the screen behind it undimmed.
	 */
	private void showDataPicker(int lowest, int max) {
		PickerDialog pickerDialog = new PickerDialog(getActivity(), 2);
		pickerDialog.setTitle(R.string.please_select_time);
		pickerDialog.setPickerRange(lowest, max);
		if (customMin == 0) {
			customMin = 5;
		}
		pickerDialog.setPickValue(customMin);
		pickerDialog.setOnNumberSelectedListener(new PickerDialog.OnNumberSelectedListener() {

			@Override
			public void onNumberSelected(int number) {
				min = number;
				customMin = min;
			}
		});
		Window dialogWindow = pickerDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.dimAmount = 0;
		dialogWindow.setGravity(Gravity.CENTER_HORIZONTAL);
		dialogWindow.setAttributes(lp);
		pickerDialog.show();
	}

	/**
	 * Runs on the thread that built the fragment and its Looper, where the views may be changed.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_UPDATE_DATE_SHOW:
				updateDateShow();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 获取历史记录
	 */
	private void getDeviceHistoryRecord() {
		// The key is built from the values 3 and 0x82, and both command arguments are 0.
		int key = BluzManager.buildKey(3, 0x82);
		BluzManager manager = mMainActivity.getBluzManager();
		if (manager != null) {
			manager.sendCustomCommand(key, 0, 0, null);
		}

	}

	/**
	 * 保存历史
	 */

	private void saveCurrentSportsRecord(SportsData sportsData) {
		// Runs on the caller's thread; from the stop button that is the main thread.
		HistorySportsData historySportsData = new HistorySportsData(sportsData);
		mSportsDataDao.add(historySportsData);

	}
	
	/**
	 * Reads the same preference as updateDateShow: true, the default, selects speed_unit, false
	 * selects the mph display.
	 */
	public Boolean selectUnit(){
		return (Boolean) Preferences.getPreferences(mMainActivity, "key_init_unit_set", true);
	}

}
