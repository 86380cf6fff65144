/*
 * Hosts the app's fragments, owns the Bluetooth device connection and the BluzManager built on
 * each connection, and turns device reports into UI updates and SportsData changes. On connection,
 * a new BluzManager is created; once it reports ready, listeners are attached for volume, battery,
 * mode, DAE settings, sports status and custom command packets. On disconnection, the manager is
 * released, the session is reset and the connect fragment is shown again. All fragment switches go
 * through replaceFragment, which records the requested tag while the activity is in the
 * background, and onResumeFragments applies it. Sports status comes from device callbacks, from
 * parsed hex packets or from a Timer that polls every 500 ms between startUpdateSportsStatus and
 * stopUpdateSportsStatus; history packets are parsed and stored through SportsDataDao.
 */
package com.lanratec.smartsports.app;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.favorite.WechatFavorite;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.actions.ibluz.factory.BluzDeviceFactory;
import com.actions.ibluz.factory.IBluzDevice;
import com.actions.ibluz.manager.BluzManager;
import com.actions.ibluz.manager.BluzManagerData;
import com.actions.ibluz.manager.IBluzManager;
import com.actions.ibluz.manager.IGlobalManager;
import com.lanratec.smartsports.R;
import com.lanratec.smartsports.data.Preferences;
import com.lanratec.smartsports.data.SportsData;
import com.lanratec.smartsports.data.User;
import com.lanratec.smartsports.data.history.HistorySportsData;
import com.lanratec.smartsports.data.history.SportsDataDao;
import com.lanratec.smartsports.fragment.CardMusicFragment;
import com.lanratec.smartsports.fragment.ConnectFragment;
import com.lanratec.smartsports.fragment.FragmentFactory;
import com.lanratec.smartsports.fragment.HistoryFragment;
import com.lanratec.smartsports.fragment.PersonalFragment;
import com.lanratec.smartsports.fragment.SportsFragment;
import com.lanratec.smartsports.log.LogcatManager;
import com.lanratec.smartsports.onekeyshare.OnekeyShare;
import com.lanratec.smartsports.utils.Utils;
import com.lanratec.smartsports.widget.history.UpdateHistorySportsDataTask;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends SlideFragmentActivity {

	/**
	 * Action of the broadcast sent by notifyDeviceDisconnect after each disconnection; it is
	 * public so receivers outside this class can filter on it.
	 */
	public static final String ACTION_DEVICE_DISCONNECT = "com.actions.intent.DEVICE_DISCONNECT";

	private static final String TAG = MainActivity.class.getSimpleName();

	private static final boolean DEBUG = true;

	/**
	 * Drawable state sets passed to setImageState on the battery image; STATE_NONE clears the
	 * charge state when the device is not charging.
	 */
	private static final int[] STATE_CHARGE = { R.attr.state_charge };

	private static final int[] STATE_NONE = {};

	/**
	 * Only the starting maximum of the volume bar; onVolumeChanged replaces it with the manager's
	 * maximum whenever the two differ.
	 */
	private static final int MAX_VOLUME = 15;

	/**
	 * Period of the status polling Timer, in milliseconds.
	 */
	private static final int UPDATE_SPORT_STATUS_INTERVAL = 500; // 500ms

	private LogcatManager mLogcatManager;

	/**
	 * Set by setForeground from onResumeFragments and onPause; while false, replaceFragment only
	 * records the tag in mTargetFragment instead of committing a transaction.
	 */
	private boolean mIsForeground = false;

	private Context mContext;

	/**
	 * Non-null only between onConnected and releaseBluzManager, so callbacks and the public
	 * getters can see null.
	 */
	private BluzManager mBluzManager;

	private IBluzDevice mBluzDevice;

	/**
	 * Fragment tag waiting to be shown; onResumeFragments applies it and then clears it.
	 */
	private String mTargetFragment;

	/**
	 * Last mode reported by onModeChanged; -1 until the first report arrives.
	 */
	private int mMode = -1;

	private Toolbar mToolBar;

	/**
	 * Checked by setMode before popping the back stack, and cleared after the pop.
	 */
	private boolean mFragmentStacked = false;

	/**
	 * Mode requested through setMode. onModeChanged opens the card music fragment only when the
	 * reported mode equals this value, then resets it to -1, so a later mode change made on the
	 * device alone does not open it.
	 */
	private int mTargetMode = -1;
	private User mUserInfo;

	private SeekBar mVolumeBar;

	private LinearLayout mVolumeLayout;

	/**
	 * Refreshed by the connectivity receiver and read through isNetworkConnected().
	 */
	private boolean isNetworkConnected = false;

	private TextView titleView;

	private SportsDataDao mSportsDataDao;

	private UpdateHistorySportsDataTask mUpdateHistorySportsDataTask;

	/**
	 * Live session, updated by the sports status callbacks, by parsed status packets and by the
	 * polling task; created lazily in onCreate or getSportsData.
	 */
	private SportsData mSportsData;

	private AlertDialog mLowBatteryDialog;

	/**
	 * Latest bar progress; it is sent to the device only in onStopTrackingTouch, so one drag sends
	 * one value rather than every intermediate one.
	 */
	private int mVolumeValues = 0;

	/**
	 * A single Timer created in onCreate and cancelled in onDestroy; tasks are added and removed
	 * through startUpdateSportsStatus and stopUpdateSportsStatus.
	 */
	private Timer mUpdateSportsStatusTimer;

	/**
	 * Non-null while polling is scheduled, which keeps startUpdateSportsStatus from scheduling a
	 * second task.
	 */
	private UpdateStatusTask mUpdateStatusTask;

	private ImageView mBatteryImage;

	private TextView mBatteryRateText;

	/**
	 * Registered on mBluzDevice by initBluzDevice; it drives the whole connect and disconnect life
	 * cycle.
	 */
	private IBluzDevice.OnConnectionListener mOnConnectionListener = new IBluzDevice.OnConnectionListener() {

		@Override
		public void onDisconnected(BluetoothDevice device) {
			Log.d(TAG, "onDisconnected");
			// The sports fragment is found by its "sport" tag and released before the session data
			// is reset.
			SportsFragment fragment = (SportsFragment) getSupportFragmentManager().findFragmentByTag("sport");
			if (fragment != null) {
				fragment.release();
			}
			getSportsData().reset();
			releaseBluzManager();
			// While the activity is in the background, the connect screen is queued and shown on
			// the next onResumeFragments.
			if (mIsForeground) {
				replaceFragment("connect", false);
			} else {
				mTargetFragment = "connect";
			}
			notifyDeviceDisconnect();
			// Discovery restarts only when a device object still exists and enable() returns true.
			if (mBluzDevice != null && mBluzDevice.enable()) {
				mBluzDevice.startDiscovery();
			}
		}

		@Override
		public void onConnected(BluetoothDevice device) {
			Log.d(TAG, "onConnected:" + device);
			// Each connection builds a fresh BluzManager; its listeners are attached only after it
			// reports ready.
			mBluzManager = new BluzManager(mContext, mBluzDevice, new BluzManagerData.OnManagerReadyListener() {

				@Override
				public void onReady() {
					if (DEBUG) {
						Log.d(TAG, "BluzManager onReady");
					}
					// Guards against a disconnection that released the manager before it became
					// ready.
					if (mBluzManager != null) {
						mBluzManager.setSystemTime();
						mBluzManager.setOnGlobalUIChangedListener(new BluzManagerData.OnGlobalUIChangedListener() {

							@Override
							public void onEQChanged(int type) {
								Log.d(TAG, "onEQChanged:" + type);
								// A type of -1 is not stored, so the saved equalizer setting is
								// kept.
								if (type != -1) {
									Preferences.setPreferences(mContext, "linein_equalizer_type", type);
								}
							}

							@Override
							public void onBatteryChanged(int battery, boolean charge) {
								Log.d(TAG, "battery:" + battery + "  charge:" + charge);
								// A level of 0 while not charging shows the low battery dialog,
								// and the icon is not updated.
								if (battery == 0 && !charge) {
									showLowElectricityRemindDialog();
								} else {
									mBatteryImage.setImageState(charge ? STATE_CHARGE : STATE_NONE, true);
									mBatteryImage.setImageLevel(battery);
									mBatteryImage.setImageResource(R.drawable.battery);
									// The percentage shown is 20 times the reported level; for
									// example, level 3 shows "60%".
									int rate = 20 * battery;
									mBatteryRateText.setText(rate + "%");
								}
							}

							@Override
							public void onVolumeChanged(int volume, boolean mute) {
								Log.d(TAG, "onVolumeChanged:" + volume);
								if (mVolumeBar.getMax() != mBluzManager.getMaxVolume()) {
									if (DEBUG) {
										Log.d(TAG, "max volume:" + mBluzManager.getMaxVolume());
									}
									mVolumeBar.setMax(mBluzManager.getMaxVolume());
								}
								mVolumeBar.setProgress(volume);
							}

							@Override
							public void onModeChanged(int mode) {
								Log.d(TAG, "onModeChanged:" + mode);
								mMode = mode;
								// Mode 0 closes the card music fragment if it is showing. Modes 1
								// and 10 open it on the back stack, but only when setMode
								// requested that mode.
								switch (mMode) {
								case 0:
									if ("cardmusic".equals(getCurrentFragmentTag())) {
										getSupportFragmentManager().popBackStack();
									}
									break;
								case 1:
									if (mTargetMode == mMode) {
										replaceFragment("cardmusic", true);
									}
									break;
								case 10:
									if (mTargetMode == mMode) {
										replaceFragment("cardmusic", true);
									}
									break;
								}
								// Reset after every report, whichever branch ran.
								mTargetMode = -1;
							}
						});
						mBluzManager.setOnDAEChangedListener(new BluzManagerData.OnDAEChangedListener() {
							@Override
							public void onDAEModeChanged(int modeIndex) {
								Log.d(TAG, "onDAEModeChanged:" + modeIndex);
								if (modeIndex != -1) {
									Preferences.setPreferences(mContext, "key_dae_mode", modeIndex);
								}
							}

							@Override
							public void onDAEOptionChanged(byte type) {
								if (type != -1) {
									Preferences.setPreferences(mContext, "key_dae_type", (int) type);
								}
							}
						});
						mBluzManager.setOnSportsStatusArrivedListener(new BluzManagerData.OnSportsStatusArrivedListener() {

							@Override
							public void onSportsStatusArrived(boolean onoff, int step, int heartrate, int time) {
								if (DEBUG) {
									Log.d(TAG, "onSportsStatusArrived:  onoff:" + onoff + "   step:" + step + "   heartrate:"
											+ heartrate + "  time:" + time);
								}
								if (mOnSportsStatusArrivedListener != null) {
									mOnSportsStatusArrivedListener.onSportsStatusArrived(onoff, step, heartrate, time);
								}
								// The session is updated only while the device reports that sport
								// is on.
								if (onoff) {
									long now = System.currentTimeMillis();
									mSportsData.setEndTime(now);
									mSportsData.setStep(step);
									mSportsData.setHeartRate(heartrate);
									/*
									 * 运动中每隔一公里 广播一次运动数据到耳机
									 */
									if (mSportsData.getDistance() != 0
											&& ((int) mSportsData.getDistance() / SportsData.BROADCAST_DISTANCE_INTERVAL) != (mSportsData
													.getLastBroadcastDistance() / SportsData.BROADCAST_DISTANCE_INTERVAL)) {
										// This runs when the distance crosses into a new multiple
										// of BROADCAST_DISTANCE_INTERVAL since the last broadcast.
										// With an interval of 1000, a distance of 2050 against a
										// last mark of 1980 gives 2 against 1, so a broadcast goes
										// out and 2050 becomes the new mark.
										mSportsData.setLastBroadcastDistance((int) mSportsData.getDistance(), now);
										mSportsData.setCurrentBroadcastDistanceStartTime(now);
										BluzManagerData.EarphoneBroadcastData data = new BluzManagerData.EarphoneBroadcastData();
										data.lastKiloTime = mSportsData.getLastBroadcastDistanceTotalTimeSeconds();
										// Integer division by 100; a distance of 2050 is sent as
										// 20.
										data.totalDistance = (int) mSportsData.getDistance() / 100;
										data.totalTime = mSportsData.getSportsTimeSeconds();
										if (mBluzManager != null) {
											if (DEBUG) {
												Log.d(TAG, "sendEarphoneBroadcastData");
											}
											mBluzManager.sendEarphoneBroadcastData(data);
										}
									}
								}
							}
						});
						mBluzManager.setOnCustomCommandListener(new BluzManagerData.OnCustomCommandListener() {

							@Override
							public void onReady(int event_id, int size, int result, byte[] data) {
								// Null payloads are dropped; the others are turned into uppercase
								// hex before parsing.
								if (data != null) {
									String dataString = byte2hex(data);
									// 16769：运动状态数据包，其余为历史运动记录
									if (event_id == 16769) {
										startStepStatePoccess(dataString);
									} else {
										subStringToHex(dataString);
									}
								}
							}
						});
						// The device goes straight to the sport screen only once the personal info
						// setup has been completed.
						if ((Boolean) Preferences.getPreferences(mContext, "key_init_personal_info", false)) {
							replaceFragment("sport", true);
						}
					}
				}
			});
		}
	};

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			Log.d(TAG, "onReceive actions:" + intentAction);
			if (intentAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				// Recomputed from Utils on each connectivity broadcast rather than read from the
				// intent extras.
				isNetworkConnected = Utils.isNetworkConnected(mContext);
			}
		}
	};

	public interface OnUserIdUpdateListener {
		public void onUserIdUpdate(int userId);
	}

	private OnUserIdUpdateListener mOnUserIdUpdateListener = new OnUserIdUpdateListener() {

		@Override
		public void onUserIdUpdate(int userId) {
			// Does nothing before initUserInfo has set mUserInfo.
			if (mUserInfo != null) {
				mUserInfo.userId = userId;
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener mVolumeBarChangeLinstener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			Log.d(TAG, "onStopTrackingTouch");
			if (mBluzManager != null) {
				// Sends the value stored by onProgressChanged; nothing is sent when no device is
				// connected.
				mBluzManager.setVolume(mVolumeValues);
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			Log.d(TAG, "onProgressChanged:" + progress + "  fromUser:" + fromUser);
			mVolumeValues = progress;
		}
	};

	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			Log.d(TAG, "onCallStateChanged:" + state);
			switch (state) {
			// Both off-hook and ringing leave the card music fragment: it is popped at once in the
			// foreground, or the sport fragment is queued for the next resume.
			case TelephonyManager.CALL_STATE_OFFHOOK:
			case TelephonyManager.CALL_STATE_RINGING:
				if ("cardmusic".equals(getCurrentFragmentTag())) {
					if (mIsForeground) {
						getSupportFragmentManager().popBackStack();
					} else {
						mTargetFragment = "sport";
					}
				}
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mLogcatManager = LogcatManager.getInstance(this);
		mLogcatManager.setEnable(DEBUG);
		mLogcatManager.init();
		mLogcatManager.startLogcat();
		/**
		 * 初始化资源
		 */
		mContext = this;
		mUpdateSportsStatusTimer = new Timer();
		if (mSportsData == null) {
			mSportsData = new SportsData(User.getInstance(this));
		}
		initBluzDevice();
		mSportsDataDao = new SportsDataDao(mContext);
		mToolBar = (Toolbar) findViewById(R.id.toolbar);
		// 设置ToolBar
		setSupportActionBar(mToolBar);
		if (mToolBar != null) {
			titleView = (TextView) mToolBar.findViewById(R.id.toolbar_title);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		/**
		 * 初始化UI
		 */
		initVolumeLayout();
		initUserInfo();
		/**
		 * 初始化Fragment
		 */
		initFragmentShow();
		/**
		 * 初始化网络相关配置
		 */
		isNetworkConnected = Utils.isNetworkConnected(mContext);
		synchronizeHistoryData();
		/**
		 * 初始化广播接收器
		 */
		initBroadcastReceiver();
		initPhoneStateListener();
		/** 初始化ShareSdk */
		ShareSDK.initSDK(this);
	}

	/**
	 * 初始化音量调节布局
	 */
	private void initVolumeLayout() {
		// Also fetches the battery views, which the battery callback updates.
		mVolumeLayout = (LinearLayout) findViewById(R.id.volumeLayout);
		mVolumeBar = (SeekBar) findViewById(R.id.volumeSeekbar);
		mVolumeBar.setMax(MAX_VOLUME);
		mVolumeBar.setOnSeekBarChangeListener(mVolumeBarChangeLinstener);
		mBatteryImage = (ImageView) findViewById(R.id.batteryImage);
		mBatteryRateText = (TextView) findViewById(R.id.batteryrate);
	}

	/**
	 * 显示音量调节
	 * <p>
	 * true 显示 false 隐藏
	 * </p>
	 */
	public void showVolumeBar(boolean visibility) {
		// GONE also removes the layout's space, not only its drawing.
		if (visibility) {
			mVolumeLayout.setVisibility(View.VISIBLE);
		} else {
			mVolumeLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 获取标题栏
	 */
	public Toolbar getToolBar() {
		return mToolBar;
	}

	/**
	 * 初始化fragment显示
	 */
	private void initFragmentShow() {
		// When the flag is absent, the default of false sends a first launch to the personal
		// screen.
		if ((Boolean) Preferences.getPreferences(this, "key_init_personal_info", false)) {
			replaceFragment("connect", false);
		} else {
			replaceFragment("personal", false);
		}
	}

	private void synchronizeHistoryData() {
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Copies the activity title into the toolbar's own TextView, because the built-in title
		// display is turned off in onCreate.
		onTitleChanged(getTitle(), getTitleColor());
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		titleView.setText(title);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume:" + mBluzManager);
		super.onResume();
		mLogcatManager.onResume();
	}

	@Override
	protected void onResumeFragments() {
		Log.d(TAG, "onResumeFragments");
		super.onResumeFragments();
		// Foreground is set before the pending tag is applied, otherwise replaceFragment would
		// record it again instead of committing it.
		setForeground(true);
		if (mTargetFragment != null) {
			replaceFragment(mTargetFragment, false);
			mTargetFragment = null;
		}
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		// From here until the next resume, replaceFragment only records tags.
		setForeground(false);
		mLogcatManager.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		// Polling is stopped before the Timer is cancelled. The manager, which is built on the
		// device, is released before the device itself.
		stopUpdateSportsStatus();
		ShareSDK.stopSDK(this);
		mLogcatManager.release();
		dismissDialog();
		releaseBroadcastReceiver();
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		mUpdateSportsStatusTimer.cancel();
		cancelUpdateTask();
		releaseBluzManager();
		releaseBluzDevice();
	}

	/**
	 * 取消任务
	 */
	private void cancelUpdateTask() {
		if (mUpdateHistorySportsDataTask != null) {
			mUpdateHistorySportsDataTask.cancel(true);
			// The reference is cleared so that a second call does nothing.
			mUpdateHistorySportsDataTask = null;
		}
	}

	private void setForeground(boolean fg) {
		// Mirrors the foreground state into the manager whenever one exists.
		if (mBluzManager != null) {
			mBluzManager.setForeground(fg);
		}
		mIsForeground = fg;
	}

	public void replaceFragment(String fragmentTag, boolean addToBackStack) {
		if (DEBUG) {
			Log.d(TAG, "current:" + getCurrentFragmentTag() + "   replace fragment:" + fragmentTag + "  addToBackStack:"
					+ addToBackStack + "  foreground:" + mIsForeground);
		}
		// Asking for the fragment already visible does nothing; no transaction and no animation.
		if (fragmentTag.equals(getCurrentFragmentTag())) {
			return;
		}
		if (!mIsForeground) {
			mTargetFragment = fragmentTag;
			return;
		}

		// Going to sport from card music first pops card music off the back stack.
		if (fragmentTag.equals("sport") && "cardmusic".equals(getCurrentFragmentTag())) {
			getSupportFragmentManager().popBackStack();
		}

		if (fragmentTag.equals("connect")) {

			// Showing connect pops the entire back stack, so Back cannot return to screens of a
			// lost connection.
			getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		// The volume bar stays visible only for the card music and sport screens.
		if (!(fragmentTag.equals("cardmusic") | fragmentTag.equals("sport"))) {
			showVolumeBar(false);
		}

		// A fragment still held under this tag is reused; a new one comes from FragmentFactory
		// only when none is found.
		Fragment targetFragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (targetFragment == null) {
			targetFragment = FragmentFactory.createFragment(fragmentTag);
		}

		if (fragmentTag.equals("connect")) {
			// Connect uses the mirrored animation pair, so it slides in from the opposite side to
			// all other screens.
			transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right,
					R.anim.slide_out_right);
		} else {
			transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_left,
					R.anim.slide_out_left);
		}
		transaction.replace(R.id.main_fragment, targetFragment, fragmentTag);
		if (addToBackStack) {
			transaction.addToBackStack(null);
		}
		transaction.commit();
		if (DEBUG) {
			Log.d(TAG, "replace end");
		}
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed");
		super.onBackPressed();
	}

	@Override
	public void finish() {
		super.finish();
		// The exit animation is applied after finish, so it replaces the default transition.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}

	/**
	 * When the requested mode is already current, it only pops a stacked fragment. Otherwise it
	 * asks the device to switch, and onModeChanged finishes the switch. In that case mBluzManager
	 * must be non-null.
	 */
	public void setMode(int mode) {
		mTargetMode = mode;
		if (mode == mMode) {
			if (mFragmentStacked) {
				getSupportFragmentManager().popBackStack();
				mFragmentStacked = false;
			}
		} else {
			mBluzManager.setMode(mode);
		}
	}

	public int getCurrentMode() {
		return mMode;
	}

	public BluzManager getBluzManager() {
		return mBluzManager;
	}

	public IBluzManager getIBluzManager() {
		Log.d(TAG, "getIBluzManager:" + mBluzManager);
		return mBluzManager;
	}

	public IGlobalManager getGlobalManager() {
		return mBluzManager;
	}

	public IBluzDevice getBluzDevice() {
		return mBluzDevice;
	}

	public IBluzDevice getBluzConnector() {
		// Recreates the device after releaseBluzDevice, but unlike initBluzDevice it does not
		// attach the connection listener.
		if (mBluzDevice == null) {
			mBluzDevice = BluzDeviceFactory.getDevice(this);
		}
		return mBluzDevice;
	}

	private void initBluzDevice() {
		Log.d(TAG, "initBluzDevice");
		mBluzDevice = BluzDeviceFactory.getDevice(this);
		mBluzDevice.setOnConnectionListener(mOnConnectionListener);
	}

	private void initUserInfo() {
		Log.d(TAG, "initUserInfo");
		mUserInfo = User.getInstance(this);
	}

	private void releaseBluzManager() {
		if (mBluzManager != null) {
			Log.d(TAG, "releaseBluzManager");
			// Released first, then its status listener is cleared, and then the field is dropped.
			mBluzManager.release();
			mBluzManager.setOnSportsStatusArrivedListener(null);
			mBluzManager = null;
		}
	}

	private void releaseBluzDevice() {
		if (mBluzDevice != null) {
			mBluzDevice.setOnConnectionListener(null);
			mBluzDevice.setOnDiscoveryListener(null);
			mBluzDevice.release();
			mBluzDevice = null;
		}
	}

	public boolean isNetworkConnected() {
		return isNetworkConnected;
	}

	private void initBroadcastReceiver() {
		IntentFilter filters = new IntentFilter();
		filters.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(mBroadcastReceiver, filters);
	}

	private void initPhoneStateListener() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	private void releaseBroadcastReceiver() {
		// Pairs with the registration made in onCreate through initBroadcastReceiver.
		unregisterReceiver(mBroadcastReceiver);
	}

	/** 启动分享 */
	public void showShare(String imagePath) {
		ShareSDK.initSDK(this);
		OnekeyShare oks = new OnekeyShare();

		// For the Korean locale, the six listed platforms are hidden from the share menu.
		if (Utils.currentLanguate().equals("ko")) {
			oks.addHiddenPlatform(SinaWeibo.NAME);
			oks.addHiddenPlatform(QQ.NAME);
			oks.addHiddenPlatform(Wechat.NAME);
			oks.addHiddenPlatform(QZone.NAME);
			oks.addHiddenPlatform(WechatMoments.NAME);
			oks.addHiddenPlatform(WechatFavorite.NAME);
		}

		// 关闭sso授权
		oks.disableSSOWhenAuthorize();

		oks.setTitle(getString(R.string.text_default_share_title));
		oks.setText(getString(R.string.text_default_share_text));
		oks.setImagePath(imagePath);
		// 启动分享GUI
		oks.show(this);
	}

	/**
	 * 获取当前fragment
	 */
	private Fragment getCurrentFragment() {
		// Returns the first visible fragment in the manager's list, or null when none is visible.
		List<Fragment> currentFragments = getSupportFragmentManager().getFragments();
		if (currentFragments != null) {
			for (Fragment f : currentFragments) {
				if (f != null && f.isVisible()) {
					return f;
				}
			}
		}
		return null;
	}

	/**
	 * Maps the visible fragment's class to the tag used by replaceFragment. Any other class, or no
	 * visible fragment, gives null, which matches no tag, so replaceFragment goes ahead.
	 */
	private String getCurrentFragmentTag() {
		Fragment fragment = getCurrentFragment();
		if (fragment != null) {
			if (fragment instanceof PersonalFragment) {
				return "personal";
			} else if (fragment instanceof ConnectFragment) {
				return "connect";
			} else if (fragment instanceof SportsFragment) {
				return "sport";
			} else if (fragment instanceof CardMusicFragment) {
				return "cardmusic";
			} else if (fragment instanceof HistoryFragment) {
				return "history";
			}
		}
		return null;
	}

	private void notifyDeviceDisconnect() {
		Intent i = new Intent(ACTION_DEVICE_DISCONNECT);
		sendBroadcast(i);
	}

	private void showLowElectricityRemindDialog() {
		// The dialog is built once and reused; it is shown only if not already showing, so
		// repeated zero battery reports do not stack dialogs.
		if (mLowBatteryDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.charge_warm);
			builder.setMessage(R.string.charge_tip);
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			mLowBatteryDialog = builder.create();
		}
		if (!mLowBatteryDialog.isShowing()) {
			mLowBatteryDialog.show();
		}
	}

	private void dismissDialog() {
		if (mLowBatteryDialog != null && mLowBatteryDialog.isShowing()) {
			mLowBatteryDialog.dismiss();
			// Dropped after dismissing, so the next low battery report builds a new dialog.
			mLowBatteryDialog = null;
		}
	}

	/**
	 * Lazily creates the session, so callers such as onDisconnected never get null.
	 */
	public SportsData getSportsData() {
		if (mSportsData == null) {
			mSportsData = new SportsData(User.getInstance(this));
		}
		return mSportsData;
	}

	/**
	 * Receives status both from the device callback and from packets parsed in
	 * startStepStatePoccess.
	 */
	private BluzManagerData.OnSportsStatusArrivedListener mOnSportsStatusArrivedListener;

	public void setOnSportsStatusArrivedListener(
			BluzManagerData.OnSportsStatusArrivedListener onSportsStatusArrivedListener) {
		mOnSportsStatusArrivedListener = onSportsStatusArrivedListener;
	}

	/**
	 * Runs on the Timer thread. It copies mBluzManager into a local so the null check and the call
	 * use the same reference even if the field is cleared meanwhile. The end time is refreshed on
	 * every tick, even with no device.
	 */
	public class UpdateStatusTask extends TimerTask {

		@Override
		public void run() {
			BluzManager manager = mBluzManager;
			if (manager != null) {
				manager.getSportsStatus();
			}
			mSportsData.setEndTime(System.currentTimeMillis());
		}
	}

	public void startUpdateSportsStatus() {
		if (mUpdateStatusTask == null) {
			mUpdateStatusTask = new UpdateStatusTask();
			// The first run happens at once (delay 0), then every 500 ms.
			mUpdateSportsStatusTimer.schedule(mUpdateStatusTask, 0, UPDATE_SPORT_STATUS_INTERVAL);
		}
	}

	public void stopUpdateSportsStatus() {
		if (mUpdateStatusTask != null) {
			// A cancelled TimerTask cannot be scheduled again, so the field is cleared and the
			// next start creates a new task; purge drops the cancelled one from the Timer queue.
			mUpdateStatusTask.cancel();
			mUpdateStatusTask = null;
			mUpdateSportsStatusTimer.purge();
		}
	}

	/**
	 * Writes two uppercase hex digits per byte, masking with 0xFF so negative bytes map to 0..255:
	 * byte -1 gives "FF" and byte 10 gives "0A". An empty array gives an empty string.
	 */
	public static final String byte2hex(byte[] b) { // 二进制转字符串
		if (b == null) {
			throw new IllegalArgumentException("Argument b ( byte array ) is null! ");
		}
		String hs = "";
		String stmp = "";
		for (int n = 0; n < b.length; n++) {
			stmp = Integer.toHexString(b[n] & 0xFF);
			if (stmp.length() == 1) {
				hs += ("0" + stmp);
			} else
				hs += stmp;
		}
		return hs.toUpperCase();
	}

	/**
	 * Reads the string as a big-endian hex number, adding digit × 16^position; for example, "1A"
	 * gives 1×16 + 10 = 26. An empty string gives 0, and a non-hex character makes
	 * Integer.parseInt throw NumberFormatException.
	 */
	public static long hexStringToAlgorism(String hex) {
		hex = hex.toUpperCase();
		int max = hex.length();
		long result = 0;
		for (int i = 0; i < max; i++) {
			String c = hex.substring(i, i + 1);
			int algorism;
			if (c.contentEquals("A")) {
				algorism = 10;
			} else if (c.contentEquals("B")) {
				algorism = 11;
			} else if (c.contentEquals("C")) {
				algorism = 12;
			} else if (c.contentEquals("D")) {
				algorism = 13;
			} else if (c.contentEquals("E")) {
				algorism = 14;
			} else if (c.contentEquals("F")) {
				algorism = 15;
			} else {
				algorism = Integer.parseInt(c);
			}
			result += Math.pow(16, max - (i + 1)) * algorism;
		}
		return result;
	}

	/**
	 * Parses a string of history records, each 24 hex characters long. Trailing characters short
	 * of a full record are ignored, so an empty or short string stores nothing. Each record
	 * fills begin, end and step of its own SportsData, leaving the live session's alone, before
	 * it is copied into a HistorySportsData.
	 */
	public void subStringToHex(String df) {

		mSportsDataDao = new SportsDataDao(this);
		// For example, 50 characters give a count of 2, and the last 2 characters are skipped.
		int count = df.length() / 24;

		// 每条记录24个十六进制字符：步数、开始时间、结束时间，各为小端4字节
		for (int i = 0; i < count; i++) {
			// Record i spans characters 24i up to 24i+24.
			String tempdf = df.substring(24 * i, 24 * (i + 1));
			// The byte pairs are reversed to turn little-endian into big-endian hex: "10270000"
			// becomes "00002710", which is 10000 steps.
			String stepByte0 = tempdf.substring(6, 8);
			String stepByte1 = tempdf.substring(4, 6);
			String stepByte2 = tempdf.substring(2, 4);
			String stepByte3 = tempdf.substring(0, 2);

			StringBuilder ss = new StringBuilder();
			ss.append(stepByte0).append(stepByte1).append(stepByte2).append(stepByte3);

			long step = hexStringToAlgorism(ss.toString());

			String beginByte0 = tempdf.substring(14, 16);
			String beginByte1 = tempdf.substring(12, 14);
			String beginByte2 = tempdf.substring(10, 12);
			String beginByte3 = tempdf.substring(8, 10);

			// Seconds are converted to milliseconds, then 28800000 is subtracted; for example,
			// 100000 s gives 100000000 − 28800000 = 71200000 ms.
			long begin = hexStringToAlgorism(beginByte0 + beginByte1 + beginByte2 + beginByte3) * 1000 - 28800000;

			String endByte0 = tempdf.substring(22, 24);
			String endByte1 = tempdf.substring(20, 22);
			String endByte2 = tempdf.substring(18, 20);
			String endByte3 = tempdf.substring(16, 18);

			long end = hexStringToAlgorism(endByte0 + endByte1 + endByte2 + endByte3) * 1000 - 28800000;

			SportsData sportsData = new SportsData(User.getInstance(this));
			sportsData.setBeginTime(begin);
			sportsData.setEndTime(end);
			sportsData.setStep((int) step);
			int heartRate = (int) sportsData.getHeat();
			sportsData.setHeartRate(heartRate);

			HistorySportsData historySportsData = new HistorySportsData(sportsData);

			/*
			 * 前后各10秒范围内没有记录时才保存
			 */
			List<HistorySportsData> list = mSportsDataDao.queryForTimeRange(begin - 10 * 1000, end + 10 * 1000);

			if (list.isEmpty()) {
				mSportsDataDao.add(historySportsData);
			}
		}

	}

	/**
	 * Parses one status packet. Characters 0–2 hold the state, 8–16 the step count and 16–24 the
	 * time, with each multi-byte field little-endian. The packet needs at least 24 characters.
	 * Heart rate is always sent as 0. Listeners get onoff true only for state 1, while the session
	 * update below runs for every nonzero state.
	 */
	public void startStepStatePoccess(String dataString) {

		String stateByte = dataString.substring(0, 2);
		int state = (int) hexStringToAlgorism(stateByte);

		String stepByte0 = dataString.substring(14, 16);
		String stepByte1 = dataString.substring(12, 14);
		String stepByte2 = dataString.substring(10, 12);
		String stepByte3 = dataString.substring(8, 10);
		int step = (int) hexStringToAlgorism(stepByte0 + stepByte1 + stepByte2 + stepByte3);

		int heartrate = 0;

		String timeByte0 = dataString.substring(22, 24);
		String timeByte1 = dataString.substring(20, 22);
		String timeByte2 = dataString.substring(18, 20);
		String timeByte3 = dataString.substring(16, 18);
		int time = (int) hexStringToAlgorism(timeByte0 + timeByte1 + timeByte2 + timeByte3);

		if (mOnSportsStatusArrivedListener != null) {
			mOnSportsStatusArrivedListener.onSportsStatusArrived(state == 1, step, heartrate, time);
		}

		// State 0 only notifies the listener and leaves the session untouched.
		if (state == 0) {
			/*
			 * 通过提取固件第一个字节判断是否暂停状态 判断是否开始发送运动数据包
			 */
		} else {
			long now = System.currentTimeMillis();
			mSportsData.setEndTime(now);
			mSportsData.setStep(step);
			mSportsData.setHeartRate(heartrate);

			if (mSportsData.getDistance() != 0
					&& ((int) mSportsData.getDistance() / SportsData.BROADCAST_DISTANCE_INTERVAL)
							!= (mSportsData.getLastBroadcastDistance() / SportsData.BROADCAST_DISTANCE_INTERVAL)) {
				// Same crossing test and earphone broadcast as in the device status callback.
				mSportsData.setLastBroadcastDistance((int) mSportsData.getDistance(), now);
				mSportsData.setCurrentBroadcastDistanceStartTime(now);
				BluzManagerData.EarphoneBroadcastData data = new BluzManagerData.EarphoneBroadcastData();
				data.lastKiloTime = mSportsData.getLastBroadcastDistanceTotalTimeSeconds();
				data.totalDistance = (int) mSportsData.getDistance() / 100;
				data.totalTime = mSportsData.getSportsTimeSeconds();
				if (mBluzManager != null) {
					if (DEBUG) {
						Log.d(TAG, "sendEarphoneBroadcastData");
					}
					mBluzManager.sendEarphoneBroadcastData(data);
				}
			}

		}

	}
}
