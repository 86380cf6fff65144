/*
 * Shows and edits the user's profile (sex, height, weight, step width and avatar picture) and lets
 * the user delete stored sports records. The four profile rows come from PersonalViewAdapter, and
 * each row's position equals one of the DIALOG_TYPE constants. Tapping a row opens a number picker
 * in metric mode or an option picker in imperial mode. The choice is written into the shared User
 * object, saved through saveUserInfo, and that row alone is redrawn. The avatar flow runs from the
 * popup to the camera or gallery, then to the crop activity and setPicToView, with runtime
 * permission results routed by the request codes 222 to 224. The options menu opens the
 * record-deletion dialog and the unit dialog, and both share checkIndex.
 */
package com.lanratec.smartsports.fragment;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actions.ibluz.manager.BluzManager;
import com.bigkoo.pickerview.OptionsPickerView;
import com.lanratec.smartsports.R;
import com.lanratec.smartsports.app.MainActivity;
import com.lanratec.smartsports.controls.CircleImage;
import com.lanratec.smartsports.controls.SelectPicPopupWindow;
import com.lanratec.smartsports.data.Preferences;
import com.lanratec.smartsports.data.User;
import com.lanratec.smartsports.data.history.GetDataRequest;
import com.lanratec.smartsports.data.history.HistorySportsData;
import com.lanratec.smartsports.data.history.SportsDataDao;
import com.lanratec.smartsports.data.history.StatisticalDataHelper;
import com.lanratec.smartsports.utils.FileUtil;
import com.lanratec.smartsports.utils.Utils;
import com.lanratec.smartsports.widget.PickerDialog;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * 个人信息
 *
 * @ClassName: PersonalFragment
 * @Description: PersonalFragment
 */
public class PersonalFragment extends FirstBaseFragment {
    private static final String TAG = PersonalFragment.class.getSimpleName();
    private static final int STEP_PICKER = 3;
    private static final int WEIGHT_PICKER = 2;
    private static final int HEIGHT_PICKER = 1;
    /**
     * These values double as adapter row positions. showDataPicker and the sheet methods pass them
     * to notifyItemChanged, so renumbering them would redraw the wrong row.
     */
    private static final int DIALOG_TYPE_STEP_WIDTH = 3;
    private static final int DIALOG_TYPE_WEIGHT = 2;
    private static final int DIALOG_TYPE_HEIGHT = 1;
    private static final int DIALOG_TYPE_SEX = 0;
    /**
     * Centimetres per foot. Height and step width are divided by this when switching to imperial
     * units and multiplied by it when switching back.
     */
    public static final double UNIT_FT = 30.48;
    /**
     * Kilograms per pound, used in both directions for weight with the result rounded to a whole
     * number.
     */
    public static final double UNIT_LB = 0.45;
    private static final int REQUESTCODE_PICK = 0; // 相册选图标记
    private static final int REQUESTCODE_TAKE = 1; // 相机拍照标记
    private static final int REQUESTCODE_CUTTING = 2; // 图片裁切标记
    private static final int MONTHS_OF_QUARTER = 3;//月
    private static final long DAY_UNITS = 24 * 3600 * 1000L;//天
    private static final long HOUR_UNITS = 60 * 60 * 1000L;//时
    private static final String IMAGE_FILE_NAME = "avatarImage.jpg";//头像名称
    private RecyclerView personalList;
    private SharedPreferences mySharedPreferences;
    private PersonalViewAdapter viewAdapter;
    private User mUserInfo;
    private Button nextButton;
    private MainActivity mMainActivity;
    private SportsDataDao mSportsDataDao;
    /**
     * Path of the most recently cropped avatar saved by FileUtil. It is copied into
     * mUserInfo.imagePath right away, or after write permission is granted under request code 224.
     */
    private String urlpath = "";
    private String cameraPicturePath;
    private File mCameraFile;
    /**
     * Shared by the delete dialog and the unit dialog. showDeleteToast reads it later, so it must
     * still hold the delete choice when that runs.
     */
    private int checkIndex = 0;
    /**
     * Read by getDataBaseRequest to choose the deletion window. setTimeRange sets it just before
     * each ranged delete.
     */
    private PersonalFragment.TimeRange timeRange = PersonalFragment.TimeRange.DAY;//当前选择时间
    private int labelNum = 24;//时间标签的个数
    private long units = HOUR_UNITS;//每个时间单元段内数据点的采样周期，以毫秒为单位
    private int[] monthdays = new int[12];//一年中每个月的天数
    private Uri imageUri;
    /**
     * 单位 true cm kg false ft lb
     */
    private Boolean isCmUnit = true;
    private StatisticalDataHelper mStatisticalDataHelper;
    Bundle recvBundle;
    private float height;
    private float weight;
    private float stepWidth;
    private CircleImage headerImageBtn;
    /**
     * A new popup is created on every avatar tap. itemsOnClick dismisses it before acting on the
     * chosen button.
     */
    private SelectPicPopupWindow menuWindow; // 自定义的弹出框类
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        mMainActivity = (MainActivity) getActivity();
        mUserInfo = User.getInstance(mMainActivity);
        mSportsDataDao = new SportsDataDao(mMainActivity);

    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mMainActivity.setTitle(R.string.fragment_personal_title);
        mMainActivity.setSlideDirection(-1);
        Boolean firstPersonal = (Boolean) Preferences.getPreferences(mMainActivity, "key_init_personal_info", false);
        if (firstPersonal) {
            mMainActivity.getToolBar().setNavigationIcon(R.drawable.top_back_bt_bg);
        } else {
            mMainActivity.getToolBar().setNavigationIcon(null);
        }
            /*
              ToolBar Navigation按钮响应回调接口
             */
        mMainActivity.getToolBar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "NavigationOnClickListener");
                mMainActivity.onBackPressed();
            }
        });
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The Next button is visible only before setup is finished. On Android M and later, the
        // avatar is loaded only once read-storage permission is held.
        final View rootView = inflater.inflate(R.layout.fragment_personal, container, false);
        setHasOptionsMenu(true);
        personalList = (RecyclerView) rootView.findViewById(R.id.personalView);
        headerImageBtn = (CircleImage) rootView.findViewById(R.id.headerImageBtn);
        headerImageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 实例化SelectPicPopupWindow
                menuWindow = new SelectPicPopupWindow(getContext(), itemsOnClick);
                // 显示窗口
                menuWindow.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
            }
        });
        nextButton = (Button) rootView.findViewById(R.id.nextButton);
        personalList.setLayoutManager(new LinearLayoutManager(getActivity()));
        viewAdapter = new PersonalViewAdapter(getActivity());
        personalList.setAdapter(viewAdapter);
        personalList.setItemAnimator(new DefaultItemAnimator());
        //获取标记位，判断是否初始化用户资料
        Boolean firstPersonal = (Boolean) Preferences.getPreferences(mMainActivity, "key_init_personal_info", false);
        if (firstPersonal) {
            nextButton.setVisibility(View.GONE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
        }
        // The setup flag is set before saving and before switching to the "connect" fragment.
        // Because of this, the next time this fragment is created it shows the back arrow and
        // hides this button.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Preferences.setPreferences(mMainActivity, "key_init_personal_info", true);
                saveUserInfo();
                ((MainActivity) getActivity()).replaceFragment("connect", false);
            }
        });
        // Before Android M, storage permission is granted at install time, so the image is read
        // directly. On M and later, a denied check asks for permission, and
        // onRequestPermissionsResult loads the image under code 223.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            // 没有获取到权限，从新请求，且后面传入监听
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 223);
            } else {
                getHeaderImage();
            }
        }else {
            getHeaderImage();
        }
        return rootView;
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
    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
    }
    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_person_setting, menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.action_delete:
                showDeleteRecordDialog();
                break;
            case R.id.action_unit:
                showUnitAlertDialog();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
    /**
     * @Title: showDeleteRecordDialog
     * @Description: 选择删除记录
     */
    public void showDeleteRecordDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.deleteSportsRecord);
        String[] times = getActivity().getResources().getStringArray(R.array.deleteHistory_items);
        //通过设置默认选择0，来设置先前选择的项；
        checkIndex = 0;
        builder.setSingleChoiceItems(times, checkIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //当用户选择时，则记录其标记；
                checkIndex = which;
            }
        });
        // Option 0 deletes today's records, 1 this month's and 2 all records. Any other index does
        // nothing. All three paths go through showDeleteToast, which reads checkIndex again.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (checkIndex) {
                    case 0:
                        deleteCurrentDay();
                        break;
                    case 1:
                        deleteCurrentMonth();
                        break;
                    case 2:
                        deleteAll();
                        break;
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }
    /**
     * 显示个人头像
     */
    private void getHeaderImage(){
        Bitmap bitmap = BitmapFactory.decodeFile(mUserInfo.imagePath);
        headerImageBtn.setImageBitmap(bitmap);
    }
    /**
     * @Title: openCamra
     * @Description: 打开相机
     */
    private void openCamra() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment
                .getExternalStorageDirectory(), IMAGE_FILE_NAME)));
        startActivityForResult(intent, REQUESTCODE_TAKE);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // An interrupted request, or one made while another is open, comes back with no results.
        if (grantResults.length == 0) {
            return;
        }
        // The codes match the requests made here: 222 is the camera (from itemsOnClick), 223 is
        // reading storage (from onCreateView) and 224 is writing storage (from setPicToView). Only
        // the first result entry is checked, because each request asks for a single permission.
        switch (requestCode) {
            case 222:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamra();
                } else {
                    Toast.makeText(getActivity(), R.string.enable_camer, Toast.LENGTH_SHORT).show();
                }
                break;
            case 223:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getHeaderImage();
                } else {
                    Toast.makeText(getActivity(), R.string.read_store, Toast.LENGTH_SHORT).show();
                }
                break;
            case 224:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Only the in-memory User is updated here. The path reaches the preferences on
                    // the next saveUserInfo call.
                    mUserInfo.imagePath = urlpath;
                } else {
                    Toast.makeText(getActivity(), R.string.write_store, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
    private void setCameraPicturePath(String cameraPicturePath) {
        this.cameraPicturePath = cameraPicturePath;
    }
    public void setCameraFile(File cameraFile) {
        mCameraFile = cameraFile;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUESTCODE_PICK:// 直接从相册获取
                // A cancelled gallery pick gives a null data intent. The NullPointerException from
                // data.getData() is caught, so no crop is started.
                try {
                    startPhotoZoom(data.getData());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                break;
            case REQUESTCODE_TAKE:// 调用相机拍照
                // This is the same path openCamra passed to the camera. A cancelled camera took no
                // photo to crop.
                File temp = new File(Environment.getExternalStorageDirectory() + "/" + IMAGE_FILE_NAME);
                if (resultCode == android.app.Activity.RESULT_OK) {
                    startPhotoZoom(Uri.fromFile(temp));
                }
                break;
            case REQUESTCODE_CUTTING:// 取得裁剪后的图片
                // A cancelled crop returns no intent, and in that case the current avatar is kept.
                if (data != null) {
                    setPicToView(data);
                }
                break;
            default:
                break;
        }
        // The superclass is called for every request code, whether or not it was handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Starts the system crop activity on the given image with a 1:1 aspect ratio and a 300×300
     * output size.
     */
    public void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // 设置裁剪
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        // With "return-data" set, the cropped bitmap comes back inside the result intent's extras
        // under "data", which is where setPicToView reads it.
        intent.putExtra("return-data", true);
        startActivityForResult(intent, REQUESTCODE_CUTTING);
    }
    /**
     * Shows the cropped bitmap at once and saves it to a file. The file path is recorded in
     * mUserInfo only when write permission is already held or is granted later.
     */
    private void setPicToView(Intent picdata) {
        Bundle extras = picdata.getExtras();
        if (extras != null) {
            // This is the "data" extra requested by startPhotoZoom.
            Bitmap photo = extras.getParcelable("data");
            Drawable drawable = new BitmapDrawable(null, photo);
            // The saved file is always named temphead.jpg, so each new crop takes the place of the
            // previous one.
            urlpath = FileUtil.saveFile(getContext(), "temphead.jpg", photo);
            headerImageBtn.setImageDrawable(drawable);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // 没有获取到权限，从新请求，且后面传入监听
                if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 224);
                } else {
                    mUserInfo.imagePath = urlpath;
                }
            }else {
                mUserInfo.imagePath = urlpath;
            }
            
        }
    }
    /**
     * Opens a bottom number picker limited to min..max and preset from the current profile value.
     * The selected value is stored in the metric units the picker works in. Callers pass sex 0–1,
     * height 100–220, weight 20–220 and step width 20–200.
     */
    private void showDataPicker(final int dialogType, int min, int max) {
        final PickerDialog pickerDialog = new PickerDialog(getActivity(), dialogType);
        pickerDialog.setTitle(R.string.fragment_personal_title);
        pickerDialog.setPickerRange(min, max);
        switch (dialogType) {
            case DIALOG_TYPE_SEX:
                // Sex is shown as index 0 for male and 1 for female, the same coding saveUserInfo
                // writes.
                if (mUserInfo.sex.equals(User.Sex.MALE)) {
                    pickerDialog.setPickValue(0);
                } else {
                    pickerDialog.setPickValue(1);
                }
                break;
            case DIALOG_TYPE_HEIGHT:
                // Height is truncated to a whole number for the preset, so 172.6 starts the picker
                // at 172.
                pickerDialog.setPickValue((int) mUserInfo.height);
                break;
            case DIALOG_TYPE_WEIGHT:
                pickerDialog.setPickValue(mUserInfo.weight);
                break;
            case DIALOG_TYPE_STEP_WIDTH:
                pickerDialog.setPickValue((int) mUserInfo.stepWidth);
                break;
            default:
                break;
        }
        pickerDialog.setOnNumberSelectedListener(new PickerDialog.OnNumberSelectedListener() {
            @Override
            public void onNumberSelected(int value) {
                // dialogType is final so this callback can tell which profile field to write.
                switch (dialogType) {
                    case DIALOG_TYPE_SEX:
                        if (value == 0) {
                            mUserInfo.sex = User.Sex.MALE;
                        } else {
                            mUserInfo.sex = User.Sex.FEMALE;
                        }
                        break;
                    case DIALOG_TYPE_HEIGHT:
                        mUserInfo.height = value;
                        break;
                    case DIALOG_TYPE_WEIGHT:
                        mUserInfo.weight = value;
                        break;
                    case DIALOG_TYPE_STEP_WIDTH:
                        mUserInfo.stepWidth = value;
                        break;
                    default:
                        break;
                }
                // Only the edited row is redrawn, and the whole profile is saved again.
                viewAdapter.notifyItemChanged(dialogType);
                saveUserInfo();
            }
        });
        // The dialog sits at the bottom of the screen with no dimming behind it.
        Window dialogWindow = pickerDialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.dimAmount = 0.0f;
        dialogWindow.setGravity(Gravity.BOTTOM);//设置对话框置底部显示
        dialogWindow.setAttributes(lp);
        pickerDialog.show();
    }
    /**
     * Writes the whole profile on every call, with sex coded as 0 for male and 1 for female.
     * Height, weight and step width are stored in whichever unit is currently chosen, because the
     * unit dialog converts them in place.
     */
    private void saveUserInfo() {
        int sex = 0;
        if (mUserInfo.sex.equals(User.Sex.MALE)) {
            sex = 0;
        } else {
            sex = 1;
        }
        Preferences.setPreferences(getActivity(), "key_user_sex", sex);
        // After a switch to imperial, these keys hold feet and pounds, for example 5.58 and 156
        // instead of 170 and 70.
        Preferences.setPreferences(getActivity(), "key_user_height", mUserInfo.height);
        Preferences.setPreferences(getActivity(), "key_user_weight", mUserInfo.weight);
        Preferences.setPreferences(getActivity(), "key_user_step_width", mUserInfo.stepWidth);
        Preferences.setPreferences(getActivity(), "key_user_header", mUserInfo.imagePath);
    }
    /**
     * Selects the deletion window built by getDataBaseRequest.
     */
    public enum TimeRange {
        DAY, MONTH, YEAR, MOREYEAR    // MOREYEAR：跨两个年份及两个年份以上
    }
    /**
     * @Title: deleteCurrentDay
     * @Description: 删除当前天的数据
     */
    public void deleteCurrentDay() {
        showDeleteToast();
        deleteDeviceRecord();
    }
    
    public void deleteCurrentMonth() {
        showDeleteToast();
        deleteDeviceRecord();
    }
    public void deleteAll() {
        showDeleteToast();
        deleteDeviceRecord();
    }
    /**
     * Builds a half-open window [beginTime, endTime) around the current time for the DAO delete.
     * For DAY, any moment on a given day gives that day's midnight through the next midnight. For
     * MONTH, the 15th gives the 1st at 00:00 through the 1st of the next month.
     */
    private GetDataRequest getDataBaseRequest() {
        GetDataRequest request = new GetDataRequest();
        GregorianCalendar calendar = new GregorianCalendar();
        // 设置时分秒为0
        switch (timeRange) {
            //清除最早开始日期时的所有记录；
            case YEAR:
                HistorySportsData beginData_year = mSportsDataDao.queryForFirst();
                if (beginData_year != null) {
                    calendar.setTimeInMillis(beginData_year.beginTime);
                }
            case MONTH:
                calendar.set(Calendar.DAY_OF_MONTH, 1);
            case DAY:
                calendar.set(Calendar.HOUR_OF_DAY, 0);
                // 设置分秒为0
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                break;
        }
        request.beginTime = calendar.getTimeInMillis();
        // The end is the aligned begin time plus one unit of the chosen range, so it is always
        // later than beginTime.
        switch (timeRange) {
            case MOREYEAR:
            case YEAR:
                calendar.add(Calendar.YEAR, 1);
                break;
            case MONTH:
                calendar.add(Calendar.MONTH, 1);
                break;
            case DAY:
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                break;
        }
        request.endTime = calendar.getTimeInMillis();
        // This format is used only for the debug log line.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒", Locale.getDefault());
        Log.d(TAG, "request:beginTime:" + sdf.format(request.beginTime) + "  endTime:" + sdf.format(request.endTime));
        return request;
    }
    /**
     * Stores the range that getDataBaseRequest reads. The label-count and sampling-unit branches
     * compare against StatisticalDataHelper.TimeRange values.
     */
    public void setTimeRange(PersonalFragment.TimeRange range) {
        // 设置时间范围、和周期
        timeRange = range;
        //根据绘图日期范围确定units
        if (timeRange.equals(StatisticalDataHelper.TimeRange.DAY)) {
            labelNum = 24;
            units = HOUR_UNITS;
        } else if (timeRange.equals(StatisticalDataHelper.TimeRange.MONTH)) {
            final GregorianCalendar calendar = new GregorianCalendar();
            labelNum = monthdays[calendar.get(Calendar.MONTH)];
            units = DAY_UNITS;
        } else if (timeRange.equals(StatisticalDataHelper.TimeRange.YEAR)) {
            labelNum = 12;
        }
    }
    
    /**
     * Shows a non-cancelable progress dialog. After 500 ms on the main thread, it deletes the
     * range chosen by checkIndex and shows a centred success toast with an icon.
     */
    public void showDeleteToast() {
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setCancelable(false);
        dialog.show();
        Handler handler = new Handler(getActivity().getMainLooper());
        // checkIndex is read now, while the dialog choice is still current. The posted runnables
        // capture the behaviour, not the index.
        switch (checkIndex) {
            case 0:
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.cancel();
                        setTimeRange(TimeRange.DAY);
                        GetDataRequest request = getDataBaseRequest();
                        // Deletes the window built from the range set on the line above. For day
                        // and month, the order setTimeRange, then getDataBaseRequest, then delete
                        // is required.
                        mSportsDataDao.deleteForTimeRange(request.beginTime, request.endTime);
                        Toast toast = Toast.makeText(getContext(), R.string.deleteDaySuccess, Toast
                                .LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        // The default toast view is assumed to be a LinearLayout. The icon goes in
                        // at index 0, so it appears before the message text.
                        LinearLayout toastView = (LinearLayout) toast.getView();
                        ImageView deleteIcon = new ImageView(getActivity()
                                .getApplicationContext());
                        deleteIcon.setImageResource(R.drawable.delete_success);
                        toastView.addView(deleteIcon, 0);
                        toast.show();
                    }
                }, 500);
                break;
            case 1:
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.cancel();
                        setTimeRange(TimeRange.MONTH);
                        GetDataRequest request = getDataBaseRequest();
                        mSportsDataDao.deleteForTimeRange(request.beginTime, request.endTime);
                        Toast toast = Toast.makeText(getContext(), R.string.deleteMonthSuccess, Toast
                                .LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        LinearLayout toastView = (LinearLayout) toast.getView();
                        ImageView deleteIcon = new ImageView(getActivity()
                                .getApplicationContext());
                        deleteIcon.setImageResource(R.drawable.delete_success);
                        toastView.addView(deleteIcon, 0);
                        toast.show();
                    }
                }, 500);
                break;
            case 2:
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.cancel();
                        // "All" bypasses the time window and clears the whole table.
                        mSportsDataDao.deleteForAll();
                        Toast toast = Toast.makeText(getContext(), R.string.deleteYearSuccess,
                                Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        LinearLayout toastView = (LinearLayout) toast.getView();
                        ImageView deleteIcon = new ImageView(getActivity()
                                .getApplicationContext());
                        deleteIcon.setImageResource(R.drawable.delete_success);
                        toastView.addView(deleteIcon, 0);
                        toast.show();
                    }
                }, 500);
                break;
        }
    }
    /**
     * Picks YEAR or MOREYEAR from the span of stored data. The span runs from the 1st of the first
     * record's month to the end time of the last record.
     */
    private void getAllDataTimeRange() {
        HistorySportsData beginData = mSportsDataDao.queryForFirst();
        HistorySportsData endData = mSportsDataDao.queryForLast();
        // With no records, the one-year range is used.
        if (beginData == null) {
            setTimeRange(TimeRange.YEAR);
            return;
        }
        //设置开始日期为月初
        Calendar beginDate = Calendar.getInstance();
        beginDate.setTimeInMillis(beginData.beginTime);
        beginDate.set(Calendar.DAY_OF_MONTH, 1);
        Calendar endDate = Calendar.getInstance();
        endDate.setTimeInMillis(endData.endTime);
        // The span is measured in whole days. For example, a first record on the 20th and a last
        // record 400 days later give a span of at least 400 days, which is more than 365 and so
        // selects MOREYEAR.
        long day = (endDate.getTimeInMillis() - beginDate.getTimeInMillis()) / DAY_UNITS;
        if (day <= 365) {
            Log.d(TAG, "TimeRange.YEAR");
            setTimeRange(TimeRange.YEAR);
        } else {
            Log.d(TAG, "TimeRange.MOREYEAR");
            setTimeRange(TimeRange.MOREYEAR);
        }
    }
    
    /**
     * Sends the device a delete command as well as the local delete. When no BluzManager is
     * connected, only the local records are removed.
     */
    private void deleteDeviceRecord() {
        int deleteKey = BluzManager.buildKey(0x04, 0x85);
        if (mMainActivity.getBluzManager() != null) {
            mMainActivity.getBluzManager().sendCustomCommand(deleteKey, 0, 0, null);
        }
    }
    
    /**
     * Returns true for metric and false for imperial. An unset preference counts as metric.
     */
    public Boolean selectUnit() {
        return (Boolean) Preferences.getPreferences(mMainActivity, "key_init_unit_set", true);
    }
    
    /**
     * Used in imperial mode. The selected label is compared with the "man" string, ignoring case,
     * and any other label sets female.
     */
    private void showSexSheet(final List<String> items, int item) {
        OptionsPickerView pvOptions = new OptionsPickerView.Builder(mMainActivity, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                String select = items.get(options1);
                if (select.equalsIgnoreCase(getContext().getString(R.string.fragment_person_info_sex_info_man))) {
                    mUserInfo.sex = User.Sex.MALE;
                } else {
                    mUserInfo.sex = User.Sex.FEMALE;
                }
                viewAdapter.notifyItemChanged(DIALOG_TYPE_SEX);
                saveUserInfo();
            }
        }).build();
        pvOptions.setPicker(items);
        pvOptions.show();
    }
    
    /**
     * Height in imperial mode is stored as decimal feet. The picker shows feet and whole inches,
     * so both directions convert between the two.
     */
    private void showHeightSheet(final List items1, final List items2, int item) {
        OptionsPickerView pvOptions = new OptionsPickerView.Builder(mMainActivity, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                String num1Str = Utils.getNumForString(items1.get(options1).toString());
                String num2Str = Utils.getNumForString(items2.get(option2).toString());
                int num1 = Integer.parseInt(num1Str);
                double num2 = Double.parseDouble(num2Str);
                // Inches become a fraction of a foot rounded half-up to two places. For example,
                // 5ft 7in gives 7 / 12 = 0.583, which rounds to 0.58, for a height of 5.58.
                num2 = Utils.round(num2 / 12f, 2, BigDecimal.ROUND_HALF_UP);
                mUserInfo.height = num1 + num2;
                viewAdapter.notifyItemChanged(DIALOG_TYPE_HEIGHT);
                saveUserInfo();
            }
        }).build();
        // The reverse conversion for the preset: 5.58 gives 5 ft and 0.58 × 12 = 6.96, which
        // rounds to 7 in. A value with no matching label gets an index of −1 from indexOf.
        int feet = (int) mUserInfo.height;
        double fraction = mUserInfo.height - feet;
        int opt1 = items1.indexOf(feet + "ft");
        int opt2 = items2.indexOf(Utils.roundInt(fraction * 12, 0, BigDecimal.ROUND_HALF_UP) + "in");
        pvOptions.setNPicker(items1, items2, null);
        pvOptions.setSelectOptions(opt1, opt2);
        pvOptions.show();
    }
    
    /**
     * Weight is a whole number of pounds chosen from labels such as "156lb". The digits are parsed
     * back out of the selected label.
     */
    private void showWeightSheet(final List items, int item) {
        OptionsPickerView pvOptions = new OptionsPickerView.Builder(mMainActivity, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                String numStr = Utils.getNumForString(items.get(options1).toString());
                int value = Integer.parseInt(numStr);
                mUserInfo.weight = value;
                viewAdapter.notifyItemChanged(DIALOG_TYPE_WEIGHT);
                saveUserInfo();
            }
        }).build();
        pvOptions.setPicker(items);
        // The preset index comes from matching the current weight against the labels. Weights
        // outside 22–551 lb match nothing.
        pvOptions.setSelectOptions(items.indexOf(mUserInfo.weight + "lb"));
        pvOptions.show();
    }
    
    /**
     * Works the same way as showHeightSheet but for step width: feet plus inches are stored as
     * decimal feet rounded to two places.
     */
    private void showStepSheet(final List items1, final List items2, int item) {
        OptionsPickerView pvOptions = new OptionsPickerView.Builder(mMainActivity, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                String num1Str = Utils.getNumForString(items1.get(options1).toString());
                String num2Str = Utils.getNumForString(items2.get(option2).toString());
                int num1 = Integer.parseInt(num1Str);
                double num2 = Double.parseDouble(num2Str);
                num2 = Utils.round(num2 / 12f, 2, BigDecimal.ROUND_HALF_UP);
                mUserInfo.stepWidth = num1 + num2;
                viewAdapter.notifyItemChanged(DIALOG_TYPE_STEP_WIDTH);
                saveUserInfo();
            }
        }).build();
        
        int feet = (int) mUserInfo.stepWidth;
        double fraction = mUserInfo.stepWidth - feet;
        int opt1 = items1.indexOf(feet + "ft");
        int opt2 = items2.indexOf(Utils.roundInt(fraction * 12, 0, BigDecimal.ROUND_HALF_UP) + "in");
        pvOptions.setNPicker(items1, items2, null);
        pvOptions.setSelectOptions(opt1, opt2);
        pvOptions.show();
    }
    
    /**
     * The current unit is preselected from isCmUnit, which is set when row 1 is bound. The
     * preference is rewritten on OK even when the unit does not change.
     */
    public void showUnitAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final String[] times = getActivity().getResources().getStringArray(R.array.unit_item);
        //通过设置默认选择0，来设置先前选择的项；
        checkIndex = isCmUnit ? 0 : 1;
        builder.setSingleChoiceItems(times, checkIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //当用户选择时，则记录其标记；
                checkIndex = which;
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Values are converted only when the unit actually changes. Choosing the current
                // unit again just rewrites the preference. For example, 170 cm / 30.48 = 5.58 ft,
                // and 70 kg / 0.45 = 155.6, which rounds to 156 lb. Going back, 156 × 0.45 =
                // 70.2, which rounds to 70 kg.
                if (isCmUnit && checkIndex == 1) {
                    mUserInfo.height = Utils.round(mUserInfo.height / UNIT_FT, 2, BigDecimal.ROUND_HALF_UP);
                    mUserInfo.weight = (int) Math.round(mUserInfo.weight / UNIT_LB);
                    mUserInfo.stepWidth = Utils.round(mUserInfo.stepWidth / UNIT_FT, 2, BigDecimal.ROUND_HALF_UP);
                } else if (!isCmUnit && checkIndex == 0) {
                    mUserInfo.height = mUserInfo.height * UNIT_FT;
                    mUserInfo.weight = (int) Math.round(mUserInfo.weight * UNIT_LB);
                    mUserInfo.stepWidth = mUserInfo.stepWidth * UNIT_FT;
                }
                // Index 0 stores true (metric) and index 1 stores false (imperial), the same
                // meaning selectUnit reads.
                if (checkIndex == 0) {
                    Preferences.setPreferences(mMainActivity, "key_init_unit_set", true);
                } else {
                    Preferences.setPreferences(mMainActivity, "key_init_unit_set", false);
                }
                // The three measurement rows are redrawn after saving, so their next bind reads
                // the new unit preference and updates isCmUnit.
                saveUserInfo();
                viewAdapter.notifyItemChanged(DIALOG_TYPE_HEIGHT);
                viewAdapter.notifyItemChanged(DIALOG_TYPE_WEIGHT);
                viewAdapter.notifyItemChanged(DIALOG_TYPE_STEP_WIDTH);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.create().show();
    }

    /**
     * Handles the avatar popup's two buttons. The popup is dismissed first, whichever button was
     * pressed.
     */
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {
        public void onClick(View v) {
            menuWindow.dismiss();
            switch (v.getId()) {
                case R.id.takePhotoBtn:  //照相
                    // On M and later without camera permission, the request goes out under code
                    // 222, and onRequestPermissionsResult opens the camera if it is granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.CAMERA);
                        // 没有获取到权限，从新请求，且后面传入监听
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 222);
                        }else {
                            openCamra();
                        }
                    }else {
                        openCamra();
                    }
                    break;
                // Opens the gallery for images only. The result comes back under REQUESTCODE_PICK
                // and is passed to the crop step.
                case R.id.pickPhotoBtn:  //从相册
                    // 调用android的图库
                    Intent intent = new Intent(Intent.ACTION_PICK, null);
                    //为了直接获取图片
                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    // 启动一个带有返回值的 Activity
                    startActivityForResult(intent, REQUESTCODE_PICK);
                // The gallery case falls through to here, which only ends the switch.
                default:
                    break;
            }
        }
    };
    /**
     * Always shows four rows. Row position equals the DIALOG_TYPE constant of the field shown, and
     * values are read from the shared mUserInfo at bind time.
     */
    public class PersonalViewAdapter extends RecyclerView.Adapter<PersonalViewAdapter.itemViewHolder> {
        private LayoutInflater mLayoutInflater;
        private Context mContext;
        public PersonalViewAdapter(Context context) {
            mContext = context;
            mLayoutInflater = LayoutInflater.from(context);
        }
        
        @Override
        public itemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // 创建view并挂载到recyclerview的item中
            return new itemViewHolder(mLayoutInflater.inflate(R.layout.personal_item, parent, false));
        }
        
        @Override
        public void onBindViewHolder(itemViewHolder holder, int position) {
            switch (position) {
                case 0:
                    holder.itemTitle.setText(R.string.fragment_person_info_sex_title);
                    holder.itemInfo.setText(mUserInfo.sex.equals(User.Sex.MALE) ? mContext.getString(R.string.fragment_person_info_sex_info_man) : mContext.getString(R.string.fragment_person_info_sex_info_woman));
                    break;
                case 1:
                    holder.itemTitle.setText(R.string.fragment_person_info_stature_title);
                    // Binding this row also sets isCmUnit, which showUnitAlertDialog uses to know
                    // the current unit.
                    if (selectUnit()) {
                        holder.itemInfo.setText((int) mUserInfo.height + " cm");
                        isCmUnit = true;
                    } else {
                        holder.itemInfo.setText(mUserInfo.height + " ft");
                        isCmUnit = false;
                    }
                    break;
                case 2:
                    holder.itemTitle.setText(R.string.fragment_person_info_weight_title);
                    if (selectUnit()) {
                        holder.itemInfo.setText(mUserInfo.weight + " kg");
                    } else {
                        holder.itemInfo.setText(mUserInfo.weight + " lb");
                    }
                    break;
                case 3:
                    holder.itemTitle.setText(R.string.fragment_person_info_stepsize_title);
                    if (selectUnit()) {
                        holder.itemInfo.setText((int) mUserInfo.stepWidth + " cm");
                    } else {
                        holder.itemInfo.setText(mUserInfo.stepWidth + " ft");
                    }
                    break;
                default:
                    break;
            }
        }
        
        @Override
        public int getItemCount() {
            // The count is fixed because the rows map one-to-one onto the four DIALOG_TYPE
            // positions.
            return 4;
        }
        
        /**
         * Each row's click opens the editor for its field, and the choice of editor follows the
         * current unit preference.
         */
        class itemViewHolder extends RecyclerView.ViewHolder {
            private TextView itemTitle;
            private TextView itemInfo;
            
            public itemViewHolder(View view) {
                super(view);
                itemTitle = (TextView) view.findViewById(R.id.itemTitle);
                itemInfo = (TextView) view.findViewById(R.id.itemData);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time. If the holder is not bound, it is
                        // −1, which matches no case and does nothing.
                        int position = getAdapterPosition();
                        // Metric mode uses the ranged number picker. Imperial mode builds label
                        // lists for the option pickers.
                        if (selectUnit()) {
                            switch (position) {
                                case DIALOG_TYPE_SEX:
                                    showDataPicker(position, 0, 1);
                                    break;
                                case DIALOG_TYPE_HEIGHT:
                                    showDataPicker(position, 100, 220);
                                    break;
                                case DIALOG_TYPE_WEIGHT:
                                    showDataPicker(position, 20, 220);
                                    break;
                                case DIALOG_TYPE_STEP_WIDTH:
                                    showDataPicker(position, 20, 200);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            switch (position) {
                                case DIALOG_TYPE_SEX:
                                    List sexList = new ArrayList();
                                    sexList.add(getContext().getString(R.string.fragment_person_info_sex_info_man));
                                    sexList.add(getContext().getString(R.string.fragment_person_info_sex_info_woman));
                                    showSexSheet(sexList, 0);
                                    break;
                                case DIALOG_TYPE_HEIGHT:
                                    List items1 = new ArrayList();
                                    // Both feet lists run from 1 ft to 8 ft and both inch lists
                                    // from 0 in to 11 in.
                                    for (int i = 1; i < 9; i++) {
                                        items1.add(i + "ft");
                                    }
                                    List items2 = new ArrayList();
                                    for (int i = 0; i < 12; i++) {
                                        items2.add(i + "in");
                                    }
                                    showHeightSheet(items1, items2, 0);
                                    break;
                                case DIALOG_TYPE_WEIGHT:
                                    List items = new ArrayList();
                                    // Imperial weight labels run from 22 lb to 551 lb.
                                    for (int i = 22; i < 552; i++) {
                                        items.add(i + "lb");
                                    }
                                    showWeightSheet(items, 5);
                                    break;
                                case DIALOG_TYPE_STEP_WIDTH:
                                    List items3 = new ArrayList();
                                    for (int i = 1; i < 9; i++) {
                                        items3.add(i + "ft");
                                    }
                                    List items4 = new ArrayList();
                                    for (int i = 0; i < 12; i++) {
                                        items4.add(i + "in");
                                    }
                                    showStepSheet(items3, items4, 0);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });
            }
        }
    }
}
