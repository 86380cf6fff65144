/*
 * Drives a music and recording player screen for a connected audio device, through the device's
 * music manager. Once the manager reports ready, it either restores a play list cached in
 * preferences, keyed by the current mode and the device address, or fetches the list from the
 * device in chunks of five through a handler message loop, and then caches it. Device callbacks
 * for track, loop and play state update the controls, the title counter and the list highlight,
 * and start loading lyrics. The same handler polls play position and lyric timing while the
 * fragment is resumed. A three-page ViewPager holds the list, the track details and the lyrics.
 */
package com.lanratec.smartsports.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actions.ibluz.factory.IBluzDevice;
import com.actions.ibluz.manager.BluzManagerData.FolderEntry;
import com.actions.ibluz.manager.BluzManagerData.MusicEntry;
import com.actions.ibluz.manager.BluzManagerData.OnLyricEntryReadyListener;
import com.actions.ibluz.manager.BluzManagerData.OnManagerReadyListener;
import com.actions.ibluz.manager.BluzManagerData.OnMusicEntryChangedListener;
import com.actions.ibluz.manager.BluzManagerData.OnMusicUIChangedListener;
import com.actions.ibluz.manager.BluzManagerData.OnPListEntryReadyListener;
import com.actions.ibluz.manager.BluzManagerData.PListEntry;
import com.actions.ibluz.manager.IGlobalManager;
import com.actions.ibluz.manager.IMusicManager;
import com.lanratec.smartsports.R;
import com.lanratec.smartsports.app.MainActivity;
import com.lanratec.smartsports.data.Preferences;
import com.lanratec.smartsports.utils.Utils;
import com.lanratec.smartsports.widget.EQDialog;
import com.lanratec.smartsports.widget.lyric.LyricView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class CardMusicFragment extends FirstBaseFragment {
    public static final String TAG = "CardMusicFragment";
    /**
     * Handler message codes: progress polling, lyric-line polling, loading the lyric file into the
     * view, and the chunked play-list fetch loop.
     */
    private static final int MESSAGE_REFRESH_UI = 1;
    private static final int MESSAGE_REFRESH_LYRIC = 2;
    private static final int MESSAGE_SET_LYRIC = 3;
    private static final int MESSAGE_GET_PLISTENTRY = 4;
    /**
     * Must equal the number of pages added to mPagerList in onCreateView, because onPageSelected
     * indexes mIndicators by page position.
     */
    private static final int VIEW_PAGER_SIZE = 3;
    private ViewPager mViewPager;
    private ImageButton mLoopModeButton;
    private ImageButton mPlayPauseButton;
    private ImageButton mPreviousButton;
    private ImageButton mNextButton;
    private TextView mCurrentText;
    private TextView mDurationText;
    private TextView mMusicNameText;
    private TextView mArtistNameText;
    private SeekBar mSeekBar;
    private IMusicManager mMusicManager;
    private IBluzDevice mBluzConnector;
    private IGlobalManager mBluzManager;
    private MainActivity mMainActivity;
    private MusicPagerAdapter mPagerAdapter;
    private List<View> mPagerList;
    private View mListPager;
    private View mInfoPager;
    private ListView mListView;
    private MusicListAdapter mMusicListAdapter;
    private View mLyricPager;
    private LyricView mLyricView;
    private TextView mMusicTitleText;
    private TextView mMusicArtistText;
    private TextView mMusicAblumText;
    private TextView mMusicGenreText;
    private TextView mMusicMimeTypeText;
    private ImageButton mEQImageButton;
    private int mEqPreset = 0;
    private EQDialog mEQDialog;
    /**
     * Last loop mode reported by the device, -1 until the first onLoopChanged; the loop button's
     * cycle starts from this value.
     */
    private int mLoopPreset = -1;
    /**
     * Last play state reported by the device, -1 until the first onStateChanged; the play/pause
     * button sends play only when this is 2.
     */
    private int mPlayStatePreset = -1;
    private List<int[]> mEqBandLevel = new ArrayList<>();
    /**
     * Entries are appended in 1-based device index order by the fetch loop, so the size is also
     * the count fetched so far; MusicListAdapter shares this same list object, so it must be
     * changed in place, never replaced.
     */
    private List<PListEntry> mPListEntryList = new ArrayList<>();
    /**
     * Set by the device's entry-changed callback, or filled with the unknown string in onResume,
     * so it is non-null from the first resume onward, which the list adapter and lyric code rely
     * on.
     */
    private MusicEntry mCurrentMusicEntry;
    private ProgressDialog mProgressDialog;
    private String mLrcFilePath;
    /**
     * Folder entries read in onReady; a mode value not handled directly is matched against each
     * entry's value, and the entry's name becomes the preference key for that folder's cached
     * list.
     */
    private List<FolderEntry> mFolderEntryList;
    /**
     * True when the global manager reports changed content; it forces all cached list lengths to
     * zero so the list is fetched again.
     */
    private boolean isChanged = false;
    /**
     * Mode captured in onReady; it picks which preference keys storeMusicPList and the cache
     * restore use.
     */
    private int mSelectedMode = -1;
    /**
     * Each flag is set in onReady when the stored length for its mode is zero or differs from the
     * device's current list size; once set, none of them is cleared anywhere in this class.
     */
    private boolean isSDCardPListUpdate = false;
    private boolean isUhostPListUpdate = false;
    private boolean isCRecordPListUpdate = false;
    private boolean isURecordPListUpdate = false;
    private boolean isSpecialcatalogUpdate = false;
    /**
     * Limits the storage-unavailable lyric warning to one toast per fragment instance.
     */
    private boolean isESSShowed = true;
    /**
     * Set true when a view is created and false in onDestroyView, so messages that arrive after
     * the view is gone touch no views.
     */
    private boolean enableHandleMessage = true;

    /**
     * Keeps the dot indicators in step with the page shown: the selected page's dot gets the
     * highlighted image and every other dot the plain one.
     */
    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int arg0) {
            // Each pass sets the selected dot again and resets dot i if it is another page; for
            // page 1 of 3, dots 0 and 2 end plain and dot 1 highlighted.
            for (int i = 0; i < mIndicators.length; i++) {
                mIndicators[arg0].setBackgroundResource(R.mipmap.ico_pic_dd_h);
                if (arg0 != i) {
                    mIndicators[i].setBackgroundResource(R.mipmap.ico_pic_dd);
                }
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    private ImageView[] mIndicators;
    private ImageView selectedIndicator;
    /**
     * Created without a Looper, so it runs on the thread that builds the fragment; the callbacks
     * below post to it instead of changing list state directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // With the flag false, every message is dropped, including self-rescheduling ones,
            // which ends their loops.
            if (enableHandleMessage) {
                switch (msg.what) {
                    case MESSAGE_REFRESH_UI:
                        // Polls every 300 ms; the seek bar max is set to the track duration in
                        // refreshUIWidget, so position and max are in the same unit.
                        mCurrentText.setText(Utils.showTime(mMusicManager.getCurrentPosition()));
                        mSeekBar.setProgress(mMusicManager.getCurrentPosition());
                        mHandler.sendEmptyMessageDelayed(MESSAGE_REFRESH_UI, 300);
                        break;
                    case MESSAGE_REFRESH_LYRIC:
                        // The view's returned delay schedules the next lyric check; a 0 result is
                        // replaced by 200 ms so polling keeps going.
                        long millis = mLyricView.updateIndex(mMusicManager.getCurrentPosition());
                        if (millis == 0) {
                            millis = 200;
                        }
                        // Removing first keeps a single pending lyric tick, even when a lyric
                        // callback has already queued one.
                        mHandler.removeMessages(MESSAGE_REFRESH_LYRIC);
                        mHandler.sendEmptyMessageDelayed(MESSAGE_REFRESH_LYRIC, millis);
                        break;
                    case MESSAGE_SET_LYRIC:
                        // The path comes from the current title through lyricFileName, the same
                        // name used when the device's lyric bytes were saved.
                        mLrcFilePath = Utils.getPrivateFilePath(lyricFileName(mCurrentMusicEntry.title), mMainActivity);
                        mLyricView.setLyric(mLrcFilePath, mCurrentMusicEntry.title, mMainActivity);
                        break;
                    case MESSAGE_GET_PLISTENTRY:
                        Log.e(TAG, "MESSAGE_GET_PLISTENTRY --------------");
                        Log.e(TAG, "mPListEntryList --------------:" + mPListEntryList.size());
                        Log.e(TAG, "mMusicManager.getPListSize() --------------:" + mMusicManager.getPListSize());
                        // Requests start at the next 1-based index: with 12 entries on the device
                        // and 10 held, offset is 2 and getPList asks for index 11, count 2; with
                        // none held it asks for index 1, count 5.
                        if (mPListEntryList.size() < mMusicManager.getPListSize()) {
                            int size = mMusicManager.getPListSize();
                            int offset = size - mPListEntryList.size();
                            // fetch the remaining entries in chunks of at most 5
                            mMusicManager.getPList(mPListEntryList.size() + 1, offset >= 5 ? 5 : offset, mOnPListEntryReadyListener);
                            // Acts as a retry: if the chunk callback does not arrive within 2 s,
                            // the same request is sent again; the callback removes this pending
                            // message when data arrives.
                            mHandler.sendEmptyMessageDelayed(MESSAGE_GET_PLISTENTRY, 2000);
                        } else if (mPListEntryList.size() == mMusicManager.getPListSize()) {
                            storeMusicPList();
                            mListView.setSelectionFromTop(mCurrentMusicEntry.index - 1, 200);
                            if (mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Called by the device when the playing track changes; it updates the highlight, the title
     * counter, the detail texts and the lyrics for the new entry.
     */
    private OnMusicEntryChangedListener mMusicEntryChangedListener = new OnMusicEntryChangedListener() {

        @Override
        public void onChanged(MusicEntry entry) {
            Log.d(TAG, "onChanged");
            mCurrentMusicEntry = entry;
            mMusicListAdapter.notifyDataSetChanged();
            // Device indices are 1-based and list rows 0-based, so entry index 4 scrolls to row 3.
            mListView.setSelectionFromTop(mCurrentMusicEntry.index - 1, 100);
            String curString = String.valueOf(mCurrentMusicEntry.index);
            String totalString = String.valueOf(mMusicManager.getPListSize());
            String title = getString(R.string.card_music_title);
            // The title reads like "(4/12)", the current 1-based index over the device's list
            // size.
            mMainActivity.setTitle(title + "(" + curString + "/" + totalString + ")");
            refreshUIWidget(entry);
            // Depends on mCurrentMusicEntry already holding the new entry, because the lyric file
            // name comes from its title.
            initLyric();
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }

    };

    /**
     * Receives one chunk requested by the fetch loop and immediately triggers the next request.
     */
    private OnPListEntryReadyListener mOnPListEntryReadyListener = new OnPListEntryReadyListener() {
        @Override
        public void onReady(List<PListEntry> entry) {
            Log.v(TAG, "OnPListEntryReadyListener:" + entry.size());
            Log.d(TAG, "mOnPListEntryReadyListener list:" + Arrays.toString(entry.toArray()));
            // Cancels the 2 s retry for the chunk that just arrived, so it is not requested twice.
            mHandler.removeMessages(MESSAGE_GET_PLISTENTRY);
            // Assumes chunks arrive in request order; entries are appended as given, with no check
            // of their indices.
            mPListEntryList.addAll(entry);
            mMusicListAdapter.notifyDataSetChanged();
            if (mProgressDialog.isShowing()) {
                mProgressDialog.setMessage(getText(R.string.notice_loadingnum) + String.valueOf(mMusicManager.getPListSize()) + "\n"
                        + getText(R.string.notice_loadingcurrentnum) + mPListEntryList.size());
            }

            // Re-enters the fetch loop at once instead of waiting for the retry delay, so 12
            // entries are fetched as 1–5, 6–10 and 11–12, then stored.
            mHandler.sendEmptyMessage(MESSAGE_GET_PLISTENTRY);
        }
    };

    /**
     * Saves lyric bytes from the device to a private file named after the current title, then
     * loads that file and starts lyric polling.
     */
    private OnLyricEntryReadyListener mOnLyricEntryReadyListener = new OnLyricEntryReadyListener() {

        @Override
        public void onReady(byte[] buffer) {
            Log.d(TAG, "onReady");
            // Uses the title current when the bytes arrive; if the track changed meanwhile, the
            // bytes are saved under the new title's name.
            Utils.createExternalStoragePrivateFile(lyricFileName(mCurrentMusicEntry.title), buffer, mMainActivity);
            mHandler.sendEmptyMessage(MESSAGE_SET_LYRIC);
            mHandler.sendEmptyMessage(MESSAGE_REFRESH_LYRIC);
        }

    };


    /**
     * Device callbacks for loop mode and play state; each value is kept for the button handlers
     * and then shown.
     */
    private OnMusicUIChangedListener mMusicUIChangedListener = new OnMusicUIChangedListener() {

        @Override
        public void onLoopChanged(int loop) {
            // Kept so the next loop-button press cycles from the device's actual mode, not from
            // the last value sent.
            mLoopPreset = loop;
            updateLoopChanged(mLoopPreset);
        }

        @Override
        public void onStateChanged(int state) {
            Log.d(TAG, "onStateChanged:" + state);
            mPlayStatePreset = state;
            updateStateChanged(mPlayStatePreset);
        }

    };

    /**
     * Dispatches the transport, loop and EQ buttons by view id; the loop and play/pause buttons
     * send commands based on the last state the device reported, not on what the button shows.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.musicLoopModeButton:
                    int loop = mLoopPreset;
                    // cycle: all (0) -> single (1) -> shuffle (3) -> all (0)
                    switch (loop) {
                        case 0:
                            loop = 1;
                            Toast toast = Toast.makeText(getActivity(), R.string.music_play_mode_single, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            break;
                        case 1:
                            loop = 3;
                            Toast toast1 = Toast.makeText(getActivity(), R.string.music_play_mode_SHUFFLE, Toast.LENGTH_SHORT);
                            toast1.setGravity(Gravity.CENTER, 0, 0);
                            toast1.show();
                            break;
                        case 3:
                            loop = 0;
                            Toast toast2 = Toast.makeText(getActivity(), R.string.music_play_mode_ALL, Toast.LENGTH_SHORT);
                            toast2.setGravity(Gravity.CENTER, 0, 0);
                            toast2.show();
                            break;
                        // Any value outside 0, 1 and 3, including the initial -1 before the device
                        // reports, maps to 0 and shows the ALL message.
                        default:
                            loop = 0;
                            Toast toast3 = Toast.makeText(getActivity(), R.string.music_play_mode_ALL, Toast.LENGTH_SHORT);
                            toast3.setGravity(Gravity.CENTER, 0, 0);
                            toast3.show();
                            break;
                    }
                    Log.d(TAG, "change loop:" + loop);
                    // Only sends the request; the button image changes when the device answers
                    // through onLoopChanged.
                    mMusicManager.setLoopMode(loop);
                    break;
                case R.id.musicPreviousButton:
                    Log.d(TAG, "previous music");
                    mMusicManager.previous();
                    break;
                case R.id.musicPlayPauseButton:
                    Log.d(TAG, "switch play pause, current state:" + mPlayStatePreset);
                    // State 2 sends play; every other state, including -1 before the first report,
                    // sends pause.
                    if (mPlayStatePreset == 2) {
                        mMusicManager.play();
                    } else {
                        mMusicManager.pause();
                    }
                    break;
                case R.id.musicNextButton:
                    Log.d(TAG, "next music");
                    mMusicManager.next();
                    break;
                case R.id.musicEQButton:
                    showEQSettings();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach");
        super.onAttach(activity);
        mMainActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    private void initMusicManager() {
        // The dialog covers the whole list load and is dismissed when a cached list is restored,
        // when fetching completes, or when a track-changed callback arrives.
        mProgressDialog = new ProgressDialog(mMainActivity);
        // Mode 1 shows the music message and mode 10 the recording message; for other modes the
        // dialog shows no message until chunk progress updates it.
        if (mMainActivity.getCurrentMode() == 1) {
            mProgressDialog.setMessage(getText(R.string.music_preparation_message));
        } else if (mMainActivity.getCurrentMode() == 10) {
            mProgressDialog.setMessage(getText(R.string.record_preparation_message));
        }
        mProgressDialog.show();
        // Without a manager, the screen is replaced by the connect fragment and no music manager
        // or listeners are set up.
        if (mMainActivity.getIBluzManager() != null) {
            // The listener runs once the music manager is ready; only then are the connector,
            // global manager and mode read, so fields such as mBluzManager stay null until this
            // callback.
            mMusicManager = mMainActivity.getIBluzManager().getMusicManager(new OnManagerReadyListener() {
                @Override
                public void onReady() {
                    Log.d(TAG, "onReady");
                    mBluzConnector = mMainActivity.getBluzConnector();
                    mBluzManager = mMainActivity.getGlobalManager();
                    mSelectedMode = mMainActivity.getCurrentMode();
                    // This list is used both to check a folder mode's cached length and to clear
                    // every folder's cached length.
                    mFolderEntryList = mBluzManager.getMusicFolderList();
                    isChanged = mBluzManager.isContentChanged();
                    // Compared with the address saved at the last refetch; a different device
                    // means the cached lists belong to other content.
                    String currentConnectDeviceAddress = mBluzConnector.getConnectedDevice().getAddress();
                    String preConnectDevcieAddress = (String) Preferences.getPreferences(mMainActivity, "key_device_address", "");
                    // The connected address is compared with the stored one, ignoring case.
                    boolean isSameDevice = currentConnectDeviceAddress.equalsIgnoreCase(preConnectDevcieAddress);
                    // The device's current list size is what every stored length is compared
                    // against; a stored 0 means nothing is cached.
                    int currentMusicListLength = mMusicManager.getPListSize();
                    switch (mSelectedMode) {
                        case 1:
                            // Mode 1 uses the music_plist keys, mode 2 uhost, mode 9 urecord and
                            // mode 10 crecord; each key pair is written by storeMusicPList.
                            int sdCardPlistLen = (Integer) Preferences.getPreferences(mMainActivity, "music_plist_length", 0);
                            if (sdCardPlistLen == 0 || currentMusicListLength != sdCardPlistLen){
                            	isSDCardPListUpdate = true;
                            }
                            break;
                        case 2:
                            int uHostCardPlistLen = (Integer) Preferences.getPreferences(mMainActivity, "uhost_plist_length", 0);
                            if (uHostCardPlistLen == 0 || currentMusicListLength != uHostCardPlistLen)
                            {
                            	isUhostPListUpdate = true;
                            }
                            break;
                        case 9:
                            int uRecordPlistLen = (Integer) Preferences.getPreferences(mMainActivity, "urecord_plist_length", 0);
                            if (uRecordPlistLen == 0 || currentMusicListLength != uRecordPlistLen)
                            {
                            	isURecordPListUpdate = true;
                            }
                            break;
                        case 10:
                            int cRecordPlistLen = (Integer) Preferences.getPreferences(mMainActivity, "crecord_plist_length", 0);
                            if (cRecordPlistLen == 0 || currentMusicListLength != cRecordPlistLen)
                            {
                            	isCRecordPListUpdate = true;
                            }
                            break;
                        default:
                            // Any other mode is looked up among the folder entries by value; the
                            // key is the folder name plus "_length", and a mode with no matching
                            // folder sets no flag.
                            for(int i=0; i<mFolderEntryList.size(); i++)
                            {
                            	if(mSelectedMode == mFolderEntryList.get(i).value)
                            	{
                            		int specialCatalogPlistLen = (Integer) Preferences.getPreferences(mMainActivity, mFolderEntryList.get(i).name + "_length" , 0);
                            		if (specialCatalogPlistLen == 0 || currentMusicListLength != specialCatalogPlistLen)
                                        {
                                            isSpecialcatalogUpdate = true;
                                        }
                            	}
                            }
                            break;
                    }
                    // The cache is used only when the device is the same, the content is
                    // unchanged, and no flag was set; a flag for another mode left set from an
                    // earlier call also blocks the cache.
                    if (isSameDevice && (!isChanged) && !isSpecialcatalogUpdate && !isSDCardPListUpdate
                            && !isUhostPListUpdate && !isCRecordPListUpdate && !isURecordPListUpdate)
                    {
                        // same device and unchanged content: restore the cached play list
                        List<PListEntry> mTempPListList = new ArrayList<>();
                        if (mSelectedMode == 1) {
                            mTempPListList = (List<PListEntry>) Preferences.getComplexDataInPreference(mMainActivity, "music_plist");
                        } else if (mSelectedMode == 2) {
                            mTempPListList = (List<PListEntry>) Preferences.getComplexDataInPreference(mMainActivity, "uhost_plist");
                        } else if (mSelectedMode == 10) {
                            mTempPListList = (List<PListEntry>) Preferences.getComplexDataInPreference(mMainActivity, "crecord_plist");
                        } else if (mSelectedMode == 9) {
                            mTempPListList = (List<PListEntry>) Preferences.getComplexDataInPreference(mMainActivity, "urecord_plist");
                        } else {
                            // For a folder mode, the list stored under the folder's name is used;
                            // with no matching folder, the temporary list stays empty.
                            for(int i=0; i<mFolderEntryList.size(); i++)
                            {
                                if(mSelectedMode == mFolderEntryList.get(i).value)
                                {
                                    mTempPListList = (List<PListEntry>) Preferences.getComplexDataInPreference(mMainActivity, mFolderEntryList.get(i).name);
                                }
                            }
                        }
                        // The shared list is changed in place, so the adapter sees the restored
                        // entries; the fetch message sent below then finds the sizes equal and
                        // stores and scrolls.
                        mPListEntryList.clear();
                        for (PListEntry e : mTempPListList) {
                            mPListEntryList.add(e);
                            mMusicListAdapter.notifyDataSetChanged();
                        }
                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                        // Null here only when no track callback or resume has filled the entry
                        // yet; otherwise the playing row is scrolled into view.
                        if (mCurrentMusicEntry != null) {
                            mListView.setSelectionFromTop(mCurrentMusicEntry.index - 1, 200);
                        }
                    }
                    else
                    {
                        // The address is saved before any fetch, so the next onReady compares
                        // against this device.
                        Preferences.setPreferences(mMainActivity, "key_device_address", currentConnectDeviceAddress);
                        // A changed list size alone keeps other modes' caches; a content change or
                        // a new device zeroes every stored length, so every mode refetches on its
                        // next load.
                        if (isChanged || !isSameDevice)
                        {
                            Preferences.setPreferences(mMainActivity, "music_plist_length", 0);
                            Preferences.setPreferences(mMainActivity, "uhost_plist_length", 0);
                            Preferences.setPreferences(mMainActivity, "crecord_plist_length", 0);
                            Preferences.setPreferences(mMainActivity, "urecord_plist_length", 0);
                            for(int i=0; i<mFolderEntryList.size(); i++)
                            {
                                Preferences.setPreferences(mMainActivity, mFolderEntryList.get(i).name + "_length" , 0);
                            }
                        }
                    }
                    // Starts the chunk fetch loop in both branches; with a complete cached list it
                    // only stores and scrolls.
                    mHandler.sendEmptyMessage(MESSAGE_GET_PLISTENTRY);
                }
            });
            mMusicManager.setOnMusicUIChangedListener(mMusicUIChangedListener);
            mMusicManager.setOnMusicEntryChangedListener(mMusicEntryChangedListener);
        } else {
            // Leaves this screen when no manager exists, before any listener is registered.
            mMainActivity.replaceFragment("connect", false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Re-enabled for each new view, because onDestroyView turned message handling off for the
        // previous one.
        enableHandleMessage = true;
        View rootView = inflater.inflate(R.layout.fragment_cardmusic, container, false);
        mLoopModeButton = (ImageButton) rootView.findViewById(R.id.musicLoopModeButton);
        mPlayPauseButton = (ImageButton) rootView.findViewById(R.id.musicPlayPauseButton);
        mPreviousButton = (ImageButton) rootView.findViewById(R.id.musicPreviousButton);
        mNextButton = (ImageButton) rootView.findViewById(R.id.musicNextButton);
        mEQImageButton = (ImageButton) rootView.findViewById(R.id.musicEQButton);
        mSeekBar = (SeekBar) rootView.findViewById(R.id.musicSeekBar);
        mCurrentText = (TextView) rootView.findViewById(R.id.musicCurrentText);
        mDurationText = (TextView) rootView.findViewById(R.id.musicDurationText);
        mMusicNameText = (TextView) rootView.findViewById(R.id.musicNameText);
        mArtistNameText = (TextView) rootView.findViewById(R.id.artistNameText);
        mViewPager = (ViewPager) rootView.findViewById(R.id.advancedViewPager);

        mLoopModeButton.setOnClickListener(mOnClickListener);
        mPlayPauseButton.setOnClickListener(mOnClickListener);
        mPreviousButton.setOnClickListener(mOnClickListener);
        mNextButton.setOnClickListener(mOnClickListener);
        mEQImageButton.setOnClickListener(mOnClickListener);
        // Page order below is list, info, lyric, matching indicator dots 0, 1 and 2.
        mViewPager.setOnPageChangeListener(mOnPageChangeListener);

        // Inflated without a parent so the pager adapter can add and remove them as pages later.
        mListPager = inflater.inflate(R.layout.pager_music_list, null);
        mInfoPager = inflater.inflate(R.layout.pager_music_info, null);
        mLyricPager = inflater.inflate(R.layout.pager_music_lyric, null);
        mListView = (ListView) mListPager.findViewById(R.id.music_list);
        // The adapter holds mPListEntryList itself, so every change to that list shows after
        // notifyDataSetChanged.
        mMusicListAdapter = new MusicListAdapter(getActivity(), mPListEntryList);
        mListView.setAdapter(mMusicListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                Log.d(TAG, "onItemClick position:" + position);
                if (mMusicManager != null) {
                    // Rows are 0-based and device indices 1-based: tapping row 0 selects index 1,
                    // and the title becomes "(1/N)".
                    mMusicManager.select(position + 1);
                }
                String curString = String.valueOf(position + 1);
                String totalString = String.valueOf(mMusicManager.getPListSize());
                String title = getString(R.string.card_music_title);
                mMainActivity.setTitle(title + "(" + curString + "/" + totalString + ")");
            }
        });
        mMusicTitleText = (TextView) mInfoPager.findViewById(R.id.musicTitleText);
        mMusicArtistText = (TextView) mInfoPager.findViewById(R.id.musicArtistText);
        mMusicAblumText = (TextView) mInfoPager.findViewById(R.id.musicAblumText);
        mMusicGenreText = (TextView) mInfoPager.findViewById(R.id.musicGenreText);
        mMusicMimeTypeText = (TextView) mInfoPager.findViewById(R.id.musicMimeTypeText);
        mLyricView = (LyricView) mLyricPager.findViewById(R.id.musicLyricView);
        mPagerList = new ArrayList<View>();
        mPagerList.add(mListPager);
        mPagerList.add(mInfoPager);
        mPagerList.add(mLyricPager);
        mPagerAdapter = new MusicPagerAdapter(mPagerList);
        mViewPager.setAdapter(mPagerAdapter);
        // Builds the dots after the adapter is set, with dot 0 highlighted to match the first
        // page.
        initDotView(rootView);
        return rootView;
    }

    /**
     * Adds one dot per page, each 20 by 20 px with a 10 px left margin; mIndicators must be filled
     * before any page change is reported.
     */
    private void initDotView(View rootView) {
        mIndicators = new ImageView[VIEW_PAGER_SIZE];
        ViewGroup group = (ViewGroup) rootView.findViewById(R.id.dotGroup);
        for (int i = 0; i < VIEW_PAGER_SIZE; i++) {
            selectedIndicator = new ImageView(mMainActivity);
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(20, 20);
            layout.setMargins(10, 0, 0, 0);
            selectedIndicator.setLayoutParams(layout);
            mIndicators[i] = selectedIndicator;
            if (i == 0) {
                mIndicators[i].setBackgroundResource(R.mipmap.ico_pic_dd_h);
            } else {
                mIndicators[i].setBackgroundResource(R.mipmap.ico_pic_dd);
            }
            group.addView(selectedIndicator);
        }
    }

    /**
     * Caches the fetched list and its size under the current mode's keys; the saved size is what
     * onReady compares to decide whether the cache can be restored.
     */
    private void storeMusicPList() {
        if (mSelectedMode == 1) {
            Preferences.setPreferences(mMainActivity, "music_plist_length", mPListEntryList.size());
            Preferences.storeComplexDataInPreference(mMainActivity, "music_plist", mPListEntryList);
        } else if (mSelectedMode == 2) {
            Preferences.setPreferences(mMainActivity, "uhost_plist_length", mPListEntryList.size());
            Preferences.storeComplexDataInPreference(mMainActivity, "uhost_plist", mPListEntryList);
        } else if (mSelectedMode == 10) {
            Preferences.setPreferences(mMainActivity, "crecord_plist_length", mPListEntryList.size());
            Preferences.storeComplexDataInPreference(mMainActivity, "crecord_plist", mPListEntryList);
        } else if (mSelectedMode == 9) {
            Preferences.setPreferences(mMainActivity, "urecord_plist_length", mPListEntryList.size());
            Preferences.storeComplexDataInPreference(mMainActivity, "urecord_plist", mPListEntryList);
        } else {
            // The folder list is read again from the global manager, so a folder mode stores under
            // its current name; with no matching folder, nothing is stored.
            mFolderEntryList = mBluzManager.getMusicFolderList();
            for (int i = 0; i < mFolderEntryList.size(); i++) {
                if (mSelectedMode == mFolderEntryList.get(i).value) {
                    Preferences.setPreferences(mMainActivity, mFolderEntryList.get(i).name + "_length", mPListEntryList.size());
                    Preferences.storeComplexDataInPreference(mMainActivity, mFolderEntryList.get(i).name, mPListEntryList);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        // Runs after the view exists, so the ready callback can use the list view and adapter set
        // up in onCreateView.
        initMusicManager();
        mMainActivity.showVolumeBar(true);
        mMainActivity.getToolBar().setNavigationIcon(R.drawable.top_back_bt_bg);
        mMainActivity.getToolBar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMainActivity.onBackPressed();
            }
        });
        if (mMainActivity.getCurrentMode() == 1) {
            mMainActivity.setTitle(R.string.card_music_title);
        } else if (mMainActivity.getCurrentMode() == 10) {
            mMainActivity.setTitle(R.string.card_record_title);
        }
        mMainActivity.setSlideDirection(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "onResume!");
        // Only switches to the connect screen; the rest of this method still runs.
        if (mMainActivity.getBluzManager() == null) {
            mMainActivity.replaceFragment("connect", false);
        }
        // Null until the manager's ready callback has run, so the first resume skips this check.
        if (mBluzManager != null){
        	// After 1.5 s, re-checks whether the device content changed, then restarts the fetch
        	// loop either way.
        	mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isChanged = mBluzManager.isContentChanged();
                    Log.d(TAG, "isChanged :" + isChanged);
                    if (isChanged) {
                        if (!mProgressDialog.isShowing()) {
                            mProgressDialog.show();
                        }
                        Preferences.setPreferences(mMainActivity, "music_plist_length", 0);
                        Preferences.setPreferences(mMainActivity, "uhost_plist_length", 0);
                        Preferences.setPreferences(mMainActivity, "crecord_plist_length", 0);
                        Preferences.setPreferences(mMainActivity, "urecord_plist_length", 0);
                        // All cached lengths are zeroed and the local list is cleared, so the
                        // fetch loop starts again from index 1 and stores a fresh list.
                        for (int i = 0; i < mFolderEntryList.size(); i++) {
                            Preferences.setPreferences(mMainActivity, mFolderEntryList.get(i).name + "_length", 0);
                        }
                        mPListEntryList.clear();
                    }
                    mHandler.sendEmptyMessage(MESSAGE_GET_PLISTENTRY);
                }
            } , 1500);
        }

        // A placeholder entry with every text set to the unknown string lets the UI and the lyric
        // lookup run before the device reports a track; its index keeps the default value.
        if (mCurrentMusicEntry == null) {
            String unknown = mMainActivity.getResources().getString(R.string.unknown);
            mCurrentMusicEntry = new MusicEntry();
            mCurrentMusicEntry.title = unknown;
            mCurrentMusicEntry.album = unknown;
            mCurrentMusicEntry.artist = unknown;
            mCurrentMusicEntry.genre = unknown;
            mCurrentMusicEntry.name = unknown;
        }
        refreshUIWidget(mCurrentMusicEntry);
        // Starts the 300 ms progress loop again; onPause removes it.
        mHandler.sendEmptyMessage(MESSAGE_REFRESH_UI);
        initLyric();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(TAG, "onPause!");
        // Stops only the lyric and progress loops; the fetch loop and delayed check are handled in
        // onDestroyView.
        mHandler.removeMessages(MESSAGE_SET_LYRIC);
        mHandler.removeMessages(MESSAGE_REFRESH_LYRIC);
        mHandler.removeMessages(MESSAGE_REFRESH_UI);
    }

    @Override
    public void onDestroyView() {
        Log.v(TAG, "onDestroyView!");
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Play list fetching and the delayed content check are stopped only here. They may still be
        // running while the fragment is paused. The listener stays for the next view's requests.
        mHandler.removeCallbacksAndMessages(null);
        enableHandleMessage = false;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        // The EQ dialog can outlive the view, so it is closed when the fragment is destroyed.
        dismissEQSettings();
        super.onDestroy();
    }

    /**
     * Maps the device loop value to the button image: 0 all, 1 single, 3 shuffle.
     */
    private void updateLoopChanged(int loop) {
        if (loop == 0) {
            mLoopModeButton.setImageResource(R.drawable.selector_loop_all_button);
        } else if (loop == 1) {
            mLoopModeButton.setImageResource(R.drawable.selector_loop_single_button);
        } else if (loop == 3) {
            mLoopModeButton.setImageResource(R.drawable.selector_loop_shuffle_button);
        } else {
            // Any other value makes the device switch to mode 0 and shows the all image; the
            // device is then expected to report the new mode through onLoopChanged.
            mMusicManager.setLoopMode(0);
            mLoopModeButton.setImageResource(R.drawable.selector_loop_all_button);
        }
    }

    /**
     * Only state 1 shows the pause image; every other state, including -1, shows play.
     */
    private void updateStateChanged(int state) {
        if (state == 1) {
            mPlayPauseButton.setImageResource(R.drawable.selector_pause_button);
        } else {
            mPlayPauseButton.setImageResource(R.drawable.selector_play_button);
        }
    }

    /**
     * Fills the info page and the bottom bar from the entry, and the times and seek bar max from
     * the manager; before the manager exists, nothing changes.
     */
    private void refreshUIWidget(MusicEntry entry) {
        if (mMusicManager != null) {
            String unknown = mMainActivity.getResources().getString(R.string.unknown);
            // When isContainChinese is true for the title and the current language string contains
            // "ko", the title is shown only if isContainKorea is also true, otherwise the unknown
            // string; the same rule is applied to artist, album and the bottom bar.
            if (Utils.isContainChinese(entry.title) && Utils.currentLanguate().contains("ko")) {
                if (!Utils.isContainKorea(entry.title)) {
                    mMusicTitleText.setText(unknown);
                } else {
                    mMusicTitleText.setText(entry.title);
                }
            } else {
                mMusicTitleText.setText(entry.title);
            }
            if (Utils.isContainChinese(entry.artist) && Utils.currentLanguate().contains("ko")) {
                if (!Utils.isContainKorea(entry.artist)) {
                    mMusicArtistText.setText(unknown);
                } else {
                    mMusicArtistText.setText(entry.artist);
                }
            } else {
                mMusicArtistText.setText(entry.artist);
            }
            if (Utils.isContainChinese(entry.album) && Utils.currentLanguate().contains("ko")) {
                if (!Utils.isContainKorea(entry.album)) {
                    mMusicAblumText.setText(unknown);
                } else {
                    mMusicAblumText.setText(entry.album);
                }
            } else {
                mMusicAblumText.setText(entry.album);
            }
            // Genre and MIME type are shown as given, with no language check.
            mMusicGenreText.setText(entry.genre);
            mMusicMimeTypeText.setText(entry.mimeType);
            if (Utils.isContainChinese(entry.title) && Utils.currentLanguate().contains("ko")) {
                if (!Utils.isContainKorea(entry.title)) {
                    mMusicNameText.setText(unknown);
                } else {
                    mMusicNameText.setText(entry.title);
                }
            } else {
                mMusicNameText.setText(entry.title);
            }
            if (Utils.isContainChinese(entry.artist) && Utils.currentLanguate().contains("ko")) {
                if (!Utils.isContainKorea(entry.artist)) {
                    mArtistNameText.setText(unknown);
                } else {
                    mArtistNameText.setText(entry.artist);
                }
            } else {
                mArtistNameText.setText(entry.artist);
            }
            mCurrentText.setText(Utils.showTime(mMusicManager.getCurrentPosition()));
            Log.d(TAG, "duration:" + mMusicManager.getDuration());
            mDurationText.setText(Utils.showTime(mMusicManager.getDuration()));
            // Sets the seek bar range to the duration, so polled positions map onto it directly.
            mSeekBar.setMax(mMusicManager.getDuration());
        }
    }

    /**
     * Closes any dialog already showing, so at most one EQ dialog is open.
     */
    private void showEQSettings() {
        dismissEQSettings();
        mEQDialog = new EQDialog(getActivity(), mMainActivity.getBluzManager());
        mEQDialog.show();
    }

    /**
     * The reference is cleared only when the dialog is showing; otherwise the old dialog object is
     * kept.
     */
    private void dismissEQSettings() {
        if (mEQDialog != null && mEQDialog.isShowing()) {
            mEQDialog.dismiss();
            mEQDialog = null;
        }
    }

    /**
     * Clears pending lyric messages for the previous track, then loads the lyric in one of three
     * ways.
     */
    private void initLyric() {
        mHandler.removeMessages(MESSAGE_SET_LYRIC);
        mHandler.removeMessages(MESSAGE_REFRESH_LYRIC);
        // A lyric file saved earlier for this title is used directly, with no device request.
        if (Utils.hasExternalStoragePrivateFile(lyricFileName(mCurrentMusicEntry.title), mMainActivity)) {
            mHandler.sendEmptyMessage(MESSAGE_SET_LYRIC);
            mHandler.sendEmptyMessage(MESSAGE_REFRESH_LYRIC);
        } else if (mCurrentMusicEntry.lyric) {
            // The array from Utils has at least two flags; if either is false, a warning is shown
            // once, but the lyric is still requested.
            if (!Utils.checkExternalStorageAvailable()[0] || !Utils.checkExternalStorageAvailable()[1]) {
                if (isESSShowed) {
                    isESSShowed = false;
                    Utils.displayToast(R.string.notice_lyric_warn, mMainActivity);
                }
            }
            mMusicManager.getLyric(mOnLyricEntryReadyListener);
        } else {
            // With no saved file and no device lyric, the view is still given this title's path,
            // so it no longer shows the previous track's lyric.
            mHandler.sendEmptyMessage(MESSAGE_SET_LYRIC);
        }
    }

    /**
     * Maps the title to a file name by replacing '/', '\' and NUL with '_' and adding ".lrc":
     * "a/b" becomes "a_b.lrc", and a null title becomes "null.lrc" through String.valueOf.
     */
    private static String lyricFileName(String title) {
        return String.valueOf(title).replace('/', '_').replace('\\', '_').replace('\0', '_') + ".lrc";
    }

    private void sortMusicPList() {
        List<PListEntry> mTempPListList = new ArrayList<PListEntry>();
        SortName Compar = new SortName();
        Collections.sort(mPListEntryList, Compar);

        short[] list = new short[mPListEntryList.size()];
        for (int i = 0; i < mPListEntryList.size(); i++) {
            list[i] = (short) mPListEntryList.get(i).index;
        }
        mMusicManager.setPList(list);
        for (short i : list) {
            for (PListEntry e : mPListEntryList) {
                if (i == (short) e.index) {
                    mTempPListList.add(e);
                }
            }
        }
        mPListEntryList.clear();
        for (PListEntry e : mTempPListList) {
            mPListEntryList.add(e);
            mMusicListAdapter.notifyDataSetChanged();
        }
        storeMusicPList();
        mListView.setSelectionFromTop(mCurrentMusicEntry.index - 1, 200);
    }

    private class SortName implements Comparator<PListEntry> {
        Collator cmp = Collator.getInstance(Locale.CHINA);

        @Override
        public int compare(PListEntry o1, PListEntry o2) {
            return cmp.compare(o1.name, o2.name) > 0 ? 1 :
                    (cmp.compare(o1.name, o2.name) < 0 ? -1 : 0);
        }
    }

    /**
     * Pager adapter over a fixed list of views; each page's object is its own view.
     */
    public class MusicPagerAdapter extends PagerAdapter {
        private List<View> mListViews;

        public MusicPagerAdapter(List<View> mListViews) {
            this.mListViews = mListViews;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(mListViews.get(position));
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The stored view is added and returned, so isViewFromObject can compare by identity;
            // each view has no other parent when it is added.
            container.addView(mListViews.get(position), 0);
            return mListViews.get(position);
        }

        @Override
        public int getCount() {
            return mListViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the view itself, so identity is the match.
            return arg0 == arg1;
        }
    }

    /**
     * Rows show each entry's name and highlight the row whose 0-based position equals the playing
     * entry's 1-based index minus one.
     */
    private class MusicListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<PListEntry> mList;

        private MusicListAdapter(Context context, List<PListEntry> list) {
            mList = list;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            Log.i(TAG, "getCount :" + mList.size());
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            // Item and id are not used; the click listener works from the position alone.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cardmusiclist_item, null);
                holder = new ViewHolder();
                holder.sName = (TextView) convertView.findViewById(R.id.musicName);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.sName.setText(mList.get(position).name);
            // highlight and scroll the currently playing entry
            if (mCurrentMusicEntry.index - 1 == position) {
                holder.sName.setSingleLine(true);
                holder.sName.setSelected(true);
                holder.sName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                convertView.setBackgroundColor(getResources().getColor(R.color.grey_700_96p));
            } else {
                // Recycled rows may still carry the highlight, so the ellipsis and background are
                // reset for every other row.
                holder.sName.setEllipsize(TextUtils.TruncateAt.END);
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }
            return convertView;
        }

        private final class ViewHolder {
            public TextView sName = null;
            public TextView sArtist = null;
        }
    }
}
