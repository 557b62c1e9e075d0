/*
 * Shows the photos stored for the default device as date-headed rows, each row a grid of
 * thumbnails, loaded page by page from the server. getData fetches a page and getMyList groups its
 * MediaBeans into PhotoBeans by date. getMyList also records each URL in photosMap, which the
 * image loader's disk-cache file-name generator reads. An ACTION_UPDATE_PHOTO_LIST broadcast
 * carrying camera 1 or 2 reaches sendCommand through handler; GetResultTimer then polls getResult
 * every 5 s while isStop stays set, for at most 60 s. Choose mode collects tapped thumbnails in
 * mDeletMediaBeans for deleteFiles, and both a finished shot and a delete reload from page 1.
 */
package com.talrator.tujun2.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.MainActivity;
import com.talrator.tujun2.TujunApp;
import com.talrator.tujun2.action.ATParams.BaseBean;
import com.talrator.tujun2.action.ATParams.MediaBean;
import com.talrator.tujun2.action.ATParams.MsgInfo;
import com.talrator.tujun2.action.ATParams.ResultBean;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.activity.PhotoShowActivity;
import com.talrator.tujun2.activity.SelectCameraActivity;
import com.talrator.tujun2.base.BaseFragment;
import com.talrator.tujun2.base.BaseListAdapter;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.talrator.tujun2.util.AppUtil;
import com.talrator.tujun2.util.C;
import com.talrator.tujun2.util.DateUtils;
import com.talrator.tujun2.util.FileUtil;
import com.talrator.tujun2.util.LogUtil;
import com.talrator.tujun2.util.NetUtil;
import com.talrator.tujun2.util.RetCode;
import com.talrator.tujun2.view.BgViewAware;
import com.talrator.tujun2.view.PullDownListView;
import com.talrator.tujun2.view.XListView;
import com.fennovel.anbeisi.R;
import com.fennovel.houshijing2.utils.Constant;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 照片列表fragment
 *
 */
public class PhotosFragment extends BaseFragment implements
        XListView.IXListViewListener, PullDownListView.OnRefreshListener {
    /**
     * Action matched by MyBroadcast; its int extra "camera" becomes the handler message code that
     * picks which camera sendCommand asks to shoot.
     */
    public static final String ACTION_UPDATE_PHOTO_LIST = "com.talrator.tujun2.ACTION_UPDATE_PHOTO_LIST";

    /**
     * Set in onAttach to the fragment most recently attached.
     */
    public static PhotosFragment instance;
    /**
     * Passed as the shoot-type argument of each sendCommand request issued from the handler.
     */
    public static final int SHOOT_TYPE = 1;
    /**
     * Screen pixel size, filled from the display metrics in initView.
     */
    int width = 0;
    int height = 0;
    /**
     * Set only when the host is a MainActivity, yet most methods use it without a null check, so
     * this fragment must be hosted by MainActivity.
     */
    MainActivity mainActivity = null;
    private MyListAdapter mAdapter = null;
    private MyBroadcast receiver = null;
    /**
     * 1-based page to request next: a successful non-empty page increments it, and onRefresh and a
     * device switch reset it to 1. Page 1 replaces the adapter rows, while any later page is
     * appended.
     */
    private int currentPage = 1;
    /**
     * A page shorter than this is taken as the last one and sets isLoadingDone.
     */
    private int pageSize = 20;
    /**
     * Photos keyed by URL, filled by getMyList and getResult. The disk-cache file-name generator
     * looks URLs up here, so a URL unknown to this map takes the generator's null branch.
     */
    private Map<String, MediaBean> photosMap = new HashMap<>();

    /**
     * Device IMEI and user id as read by the last getData; onHiddenChanged compares imei with the
     * current default to detect a device switch, and deleteFiles sends both.
     */
    private String imei = "";
    private String userId = "";

    /**
     * Total page count reported by the last successful page.
     */
    private int pageNum = 1;
    /**
     * Set when a page comes back shorter than pageSize, so binding the last row stops requesting
     * more; only onRefresh clears it.
     */
    private boolean isLoadingDone = false;
    /**
     * True while a page request is in flight, so binding the last row again does not ask for the
     * same page twice.
     */
    private boolean isLoading = false;

    /**
     * True while a shot command is pending: it keeps GetResultTimer looping and makes the shoot
     * button show a busy toast. It is cleared on a final status, an error or a timeout.
     */
    private boolean isStop = false;

    /**
     * Time the last command was accepted; the handler measures the polling window from it.
     */
    private long startTime = 0;

    /**
     * Polling window of 60 000 ms.
     */
    private final long TIMEOUT = 60 * 1000;

    /**
     * Date groups of the most recently loaded page only, kept as separate PhotoBean objects from
     * the adapter rows; getResult inserts a new shot at the head of its first group.
     */
    private List<PhotoBean> mbeans;
    @ViewInject(R.id.delet_btn)
    Button mDeletBtn;
    @ViewInject(R.id.choose_btn)
    Button mChooseBtn;
    @ViewInject(R.id.delet_dialog)
    ViewGroup mDeletDialog;
    @ViewInject(R.id.del)
    Button mDelBtn;
    /**
     * Set in onDestroy; getData and getResult return at once after that.
     */
    private boolean isDestroy;

    @ViewInject(R.id.photo_list)
    private PullDownListView photoListView;

    @ViewInject(R.id.tv_net_err)
    private TextView tv_net_err;

    @ViewInject(R.id.tv_none_pic)
    private TextView tv_none_pic;
    /**
     * URL of the last photo in the last non-empty page; the grid adapter only logs it.
     */
    private String mLastUrl;

    /**
     * One shared square size for all thumbnails, computed in onActivityCreated.
     */
    RelativeLayout.LayoutParams mImgLayoutParams;
    /**
     * animationIn slides the delete dialog's panel in; when animationOut ends, the dialog is
     * hidden.
     */
    Animation animationIn;
    Animation animationOut;
    /**
     * Hidden while offline so the network-error text can take its place.
     */
    @ViewInject(R.id.list_container)
    private View mListContainerView;

    @Override
    public void onAttach(Activity activity) {
        // Runs before onActivityCreated, which relies on mainActivity being set here.
        super.onAttach(activity);
        if (activity instanceof MainActivity) {
            mainActivity = (MainActivity) activity;
        }
        instance = this;
    }

    /**
     * Builds an image-loader configuration whose disk cache is C.invariant.PICTURE_DIR, then
     * applies it. It is called again on resume and on being shown, because hiding and onDestroy
     * put the loader back on a default configuration.
     */
    private void initImageLoader() {
        BitmapFactory.Options decodingOpt = new BitmapFactory.Options();
        decodingOpt.inSampleSize = 2;
        File cacheDir = new File(C.invariant.PICTURE_DIR);
        // Creates the cache directory so the disk cache has somewhere to write.
        if (!cacheDir.exists())
            cacheDir.mkdirs();
        // Replaces MD5 naming: the cache file name comes from FileUtil.getCacheFileName with the
        // photo's createAt and url, looked up by URI in photosMap.
        FileNameGenerator mFileNameGenerator = new Md5FileNameGenerator() {
            @Override
            public String generate(String imageUri) {
                MediaBean bean = photosMap.get(imageUri);
                String cacheFileName;
                if (bean == null) {
                    log("----------:" + imageUri);
                    cacheFileName = "";
                } else {
                    cacheFileName = FileUtil.getCacheFileName(bean.createAt, bean.url);

                }
                return cacheFileName;
            }
        };
        LogUtil.log("cachePath=" + cacheDir.getAbsolutePath());
        // Memory cache of 2 * 1024 * 1024 = 2 097 152 bytes and 3 loader threads. LIFO order
        // serves the most recently queued thumbnail first. The downloader times out after 5 000 ms
        // to connect and 30 000 ms to read; options comes from BaseFragment.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mainActivity)
                .memoryCacheExtraOptions(480, 800)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory().memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .diskCacheSize(50 * 1024 * 1024).tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCacheFileCount(100) // 可以缓存的文件数量
                .diskCache(new UnlimitedDiscCache(cacheDir, null, mFileNameGenerator))

                .defaultDisplayImageOptions(options).imageDownloader(new BaseImageDownloader(mainActivity, 5 * 1000, 30 * 1000)) // connectTimeout
                // (5
                // s),readTimeout
                // (30
                // s)超时时间
                .writeDebugLogs()
                .build();
        // The loader is destroyed first because init on an already initialised loader keeps its
        // old configuration.
        if (imageLoader.isInited()) {
            imageLoader.destroy();
        }
        imageLoader.init(config);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Title and receiver are set up first. The image loader must be configured before initView
        // builds the adapters and getData starts loading thumbnails.
        initTitle();
        registerReceiver();
        super.onActivityCreated(savedInstanceState);
        mainActivity.dl.addIgnoredView(getView());
        // Four thumbnails per row with three 2 dp gaps; for example, a 1080 px screen with dip2px
        // giving 6 px yields (1080 - 18) / 4 = 265 px squares.
        int imgW = (TujunApp.screenWidth - AppUtil.dip2px(activity, 2) * 3) / 4;
        mImgLayoutParams = new RelativeLayout.LayoutParams(imgW, imgW);
        initImageLoader();
        initView(getView());
        getData();
    }

    /**
     * 获得图片列表
     */
    private synchronized void getData() {
        // After onDestroy no request goes out, so a late tap on the error text or a last-row bind
        // does nothing.
        if (isDestroy) {
            return;
        }
        // The blocking progress dialog appears only for page 1; later pages load silently while
        // the user scrolls.
        if (currentPage == 1) {
            showProgressDialog(getString(R.string.loading_data), true);
        }
        // Offline: the error text replaces the list, and tapping it calls getData again.
        int networkState = NetUtil.getNetworkState(TujunApp.instance);
        // Offline: the error text replaces the list, and tapping it calls getData again.
        if (networkState == NetUtil.NETWORK_NONE) {
            toast(R.string.network_error);
            tv_net_err.setVisibility(View.VISIBLE);
            tv_none_pic.setVisibility(View.GONE);
            mListContainerView.setVisibility(View.GONE);
            closeProgressDialog();
            return;
        } else {
            tv_net_err.setVisibility(View.GONE);
            tv_none_pic.setVisibility(View.GONE);
            mListContainerView.setVisibility(View.VISIBLE);
        }

        // Read again on every call so a change of default device changes which list is fetched.
        imei = GlobalParams.instance.getDefCarIMEI();
        userId = GlobalParams.instance.user.id;
        isLoading = true;
        // Each callback clears isLoading and the pull-down spinner first, whatever the outcome, so
        // a failed page can be asked for again by rebinding the last row or by pulling down.
        Request.getFileList(mainActivity, imei, userId, 1, currentPage, pageSize,
                new ObjectHttpResponseHandler<BaseBean<MsgInfo<MediaBean>>>() {

                    @Override
                    public void onSuccess(BaseBean<MsgInfo<MediaBean>> bean) {
                        isLoading = false;
                        closeProgressDialog();
                        photoListView.onRefreshComplete();
                        // A non-zero code shows the server's message; on page 1 the choose button
                        // is also disabled.
                        if (bean.code != 0) {
                            toast(bean.msg);
                            if (currentPage == 1) {
                                mChooseBtn.setEnabled(false);
                            }
                        } else {
                            // 清楚'没有图像'标记
                            tv_none_pic.setVisibility(View.GONE);
                            if (currentPage == 1) { // 如果是第一页数据
                                // getMyList returns null for an empty page, and setInitData treats
                                // null as an empty list, so rows left from a previous device or
                                // refresh are cleared.
                                if (bean.data.result == null || bean.data.result.isEmpty()) {
                                    //图片为空
                                    tv_none_pic.setVisibility(View.VISIBLE);
                                    mAdapter.setInitData(getMyList(bean.data.result));
                                    mChooseBtn.setEnabled(false);
                                    return;
                                }
                                // Example: with pageSize 20, a first page of 13 items ends paging,
                                // and no further page is requested.
                                if (bean.data.result.size() < pageSize) {
                                    toast(R.string.after_loaded);
                                    isLoadingDone = true;
                                }

                                mChooseBtn.setEnabled(true);
                                try {
                                    // Inside the try block, an exception while grouping leaves
                                    // currentPage unchanged, so the same page is requested next
                                    // time.
                                    pageNum = bean.data.totalPage;
                                    mAdapter.setInitData(getMyList(bean.data.result));

                                    mbeans = getMyList(bean.data.result);
                                    currentPage++;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else { // 如果不是第一页数据
                                // An empty later page appends nothing and leaves currentPage and
                                // isLoadingDone as they were.
                                if (bean.data == null || bean.data.result == null
                                        || bean.data.result.size() <= 0) {
                                } else {
                                    if (bean.data.result.size() < pageSize) {
                                        toast(R.string.after_loaded);
                                        isLoadingDone = true;
                                    }
                                    List<PhotoBean> listT = getMyList(bean.data.result);

                                    mbeans = getMyList(bean.data.result);
                                    // 合并上一页的数据
                                    if (!mAdapter.isEmpty()) {
                                        int size = mAdapter.getList().size();
                                        if (listT.get(0).dateTime
                                                .equals(mAdapter.getList().get(size - 1).dateTime)) {
                                            mAdapter.getList().get(size - 1).list
                                                    .addAll(listT.get(0).list);
                                            listT.remove(0);
                                        }
                                    }

                                    pageNum = bean.data.totalPage;
                                    mAdapter.addData(listT);
                                    currentPage++;
                                }
                            }
                            if (bean.data.result != null && bean.data.result.size() > 0) {
                                mLastUrl = bean.data.result.get(bean.data.result.size() - 1).url;
                            }
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, String rsp, Throwable throwable) {
                        isLoading = false;
                        closeProgressDialog();
                        photoListView.onRefreshComplete();
                        if (mAdapter.isEmpty()) {
                            tv_none_pic.setVisibility(View.VISIBLE);
                        } else {
                            tv_none_pic.setVisibility(View.GONE);
                        }
                    }
                });

    }

    /**
     * 停止刷新
     */
    private void onLoad() {
        // Detaches the pull-down listener; initView attaches this fragment again once the adapter
        // exists.
        photoListView.setonRefreshListener(null);
    }

    /**
     * 初始化视图
     *
     * @param rootView
     */
    private void initView(View rootView) {
        onLoad();

        // 取得窗口属性DisplayMetrics
        DisplayMetrics dm = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        width = dm.widthPixels;
        height = dm.heightPixels;
        // 设置下拉刷新和下拉记载时的的监听
        photoListView.setonRefreshListener(null);
        // Tapping the network-error text retries the load.
        tv_net_err.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getData();

            }
        });
        // The adapter is created here, and getData's callbacks use it, so initView must run before
        // the first getData.
        mAdapter = new MyListAdapter(mainActivity);
        photoListView.setonRefreshListener(this);
        photoListView.setAdapter(mAdapter);
        animationIn = AnimationUtils.loadAnimation(activity, R.anim.in);
        animationOut = AnimationUtils.loadAnimation(activity, R.anim.out);
        // The dialog is hidden only when the slide-out finishes, so closeDeletDailog just starts
        // the animation.
        animationOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mDeletDialog.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onDestroyView() {

        // Undoes the addIgnoredView made on the same view in onActivityCreated.
        mainActivity.dl.removeIgnoredView(getView());
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops further loads and polls. The image loader is then reset to a default
        // configuration, which drops the file-name generator reading this fragment's photosMap.
        isDestroy = true;
        unregisterReceiver();

        imageLoader.destroy();
        imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
    }

    /**
     * Groups consecutive beans sharing the date string from DateUtils.subsplitDate, so server
     * order decides the rows. Example: dates D1, D1, D2, D1 give three groups of sizes 2, 1 and 1.
     * Returns null for null or empty input.
     */
    private List<PhotoBean> getMyList(List<MediaBean> list) {

        List<PhotoBean> mlist = null;
        if (list == null || list.size() < 1) {
            return mlist;
        }
        MediaBean bean = null;
        String timeFlag = "";
        mlist = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            bean = list.get(i);
            // For a repeated URL, the first bean seen stays in the map.
            if (!photosMap.containsKey(bean.url)) {
                photosMap.put(bean.url, bean);
            }
            String dt = DateUtils.subsplitDate(bean.createAt);
            if (timeFlag.equals(dt)) {
                mlist.get(mlist.size() - 1).list.add(bean);
            } else {
                timeFlag = dt;
                PhotoBean model = new PhotoBean();
                model.dateTime = dt;
                model.list.add(bean);
                mlist.add(model);
            }
        }
        return mlist;
    }

    private void initTitle() {
        // When Constant.MAP_TYPE is "baidu", the left title item is a back text that pops the back
        // stack; otherwise it shows the settings image.
        if (Constant.MAP_TYPE.equalsIgnoreCase("baidu")) {
            mainActivity.mTitleBar.setLeftText(R.string.back);
            mainActivity.mTitleBar.setLeftTextClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    FragmentManager fm = mainActivity.getFmgr();
                    fm.popBackStackImmediate();
                    // After popping, the fragment tagged with the name of the top remaining
                    // back-stack entry is told it is visible again. This needs at least one entry
                    // left after the pop and entries named by fragment tag.
                    fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName()).onHiddenChanged(false);
                }
            });
        } else {
            mainActivity.mTitleBar.setLeftBtnImage(R.drawable.new_main_setting);
        }
        mainActivity.mTitleBar.setTitleText(R.string.take_photos);
        mainActivity.mTitleBar.setRightBtnImage(R.drawable.take_photo_btn_selector);
        mainActivity.mTitleBar.setRightBtnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // While a shot is pending, a second one is refused with a toast.
                if (isStop) {
                    toast(R.string.recording_a_picture);
                } else {
                    Intent intent = new Intent(mainActivity, SelectCameraActivity.class);
                    mainActivity.startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The custom loader configuration is restored only while the fragment is showing, since a
        // hidden fragment leaves the default one in place.
        if (isVisible() && !isHidden()) {
            initImageLoader();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When shown, the title and loader are restored. If the default IMEI differs from the one
        // last loaded ("" before any load), the rows are cleared, choose mode is left and page 1
        // is fetched.
        if (hidden == false) {
            initTitle();
            initImageLoader();
            if (!imei.equals(GlobalParams.instance.getDefCarIMEI())) {
                if (mAdapter != null) {
                    mAdapter.mlist.clear();
                    mAdapter.notifyDataSetChanged();
                }
                currentPage = 1;
                isChooseModel = false;
                initDeletData();
                getData();
            }
        } else {
            // When hidden, the loader goes back to a default configuration.
            imageLoader.destroy();
            imageLoader.init(ImageLoaderConfiguration.createDefault(activity));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // ViewUtils.inject fills the @ViewInject fields from this view; they are used from
        // onActivityCreated on.
        View view = inflater.inflate(R.layout.take_photo_list, null);
        ViewUtils.inject(this, view);
        return view;
    }

    private void registerReceiver() {
        receiver = new MyBroadcast();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_UPDATE_PHOTO_LIST);
        // Registered on mainActivity in onActivityCreated and unregistered from the same activity
        // in onDestroy.
        mainActivity.registerReceiver(receiver, filter);
    }

    private void unregisterReceiver() {
        if (receiver != null) {
            mainActivity.unregisterReceiver(receiver);
        }
    }

    /**
     * Forwards the camera extra (-1 when missing) as the message code; the handler acts on a
     * camera number only when it is 1 or 2.
     */
    private class MyBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_UPDATE_PHOTO_LIST)) {
                int camera = intent.getIntExtra("camera", -1);
                Message message = handler.obtainMessage();
                message.what = camera;
                handler.sendMessage(message);
            }
        }
    }

    /**
     * One handler for three message kinds: camera numbers 1 and 2 send a shot command, 10001 is a
     * poll tick from GetResultTimer with the command id in obj, and 20001 reloads. GetResultTimer
     * posts from its own thread, but the handling runs on this handler's looper thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1 || msg.what == 2) {
                sendCommand(msg.what, SHOOT_TYPE);
            }
            if (msg.what == 10001) {

                long time = System.currentTimeMillis();
                // Example: a tick arriving 60 005 ms after acceptance exceeds 60 000, so polling
                // stops with a timeout toast; GetResultTimer sees isStop false after its next
                // sleep and exits.
                if (time - startTime > TIMEOUT) {
                    isStop = false;
                    toast(R.string.time_out);
                } else {
                    getResult((String) msg.obj);
                }
            }
            if (msg.what == 20001) {
                // getData runs with currentPage as it stands, so this fetches the next page rather
                // than restarting.
                getData();
            }
        }
    };

    /**
     * 发送拍照指令
     */
    private void sendCommand(int camera, int shootType) {
        // IMEI and user are read fresh here; the imei and userId fields are left untouched.
        String imei = GlobalParams.instance.getDefCarIMEI();
        String userId = GlobalParams.instance.user.id;
        showProgressDialog(getString(R.string.taking_photo));
        Request.sendCommand(mainActivity, imei, userId, camera, shootType, "",
                new ObjectHttpResponseHandler<BaseBean<String>>() {

                    @Override
                    public void onSuccess(BaseBean<String> bean) {
                        closeProgressDialog();
                        // On success, data holds the command id to poll. Otherwise data must parse
                        // as an int error code for RetCode, or Integer.parseInt throws
                        // NumberFormatException.
                        if (bean.code == 0) {
                            isStop = true;
                            startTime = System.currentTimeMillis();
                            // Each accepted command starts its own polling thread, which ends once
                            // isStop is cleared.
                            new Thread(new GetResultTimer(bean.data)).start();
                            toast(app.getString(R.string.refresh＿hint_pictrue));
                        } else {
                            bean.msg = RetCode.getCodeMsg(TujunApp.instance, Integer.parseInt(bean.data));
                            toast(bean.msg);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String rsp, Throwable throwable) {
                        closeProgressDialog();
                    }
                });
    }

    /**
     * Every 5 000 ms posts a 10001 tick carrying the command id. The check after the sleep keeps
     * it from posting once isStop was cleared during that sleep.
     */
    private class GetResultTimer implements Runnable {
        String id = "";

        public GetResultTimer(String Id) {
            id = Id;
        }

        @Override
        public void run() {
            while (isStop) {
                if (isStop) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!isStop) {
                        break;
                    } else {
                        Message msg = handler.obtainMessage();
                        msg.what = 10001;
                        msg.obj = id;
                        handler.sendMessage(msg);
                    }

                }
            }
        }
    }

    private void getResult(String id) {
        // Once destroyed, queued ticks are dropped and no request is sent.
        if (isDestroy) {
            handler.removeMessages(10001);
            return;
        }
        String imei = GlobalParams.instance.getDefCarIMEI();
        Request.getResult(mainActivity, imei, id, new ObjectHttpResponseHandler<BaseBean<ResultBean>>() {

            @Override
            public void onSuccess(BaseBean<ResultBean> bean) {
                // A non-zero code, missing data or status -1 ends polling with a message.
                if (bean.code != 0) {
                    toast(bean.msg);
                    isStop = false;
                } else {
                    if (bean.data == null) {
                        isStop = false;
                        toast(R.string.none_data_tips);
                        return;
                    }
                    if (bean.data.status == -1) {
                        toast(R.string.can_not_get_upload);
                        isStop = false;
                        return;
                    }
                    int status = bean.data.status;
                    LogUtil.log("status=" + status);
                    switch (status) {
                        // Status 1 leaves isStop set, so the next tick polls again.
                        case 1:

                            break;
                        case 2:
                            toast(R.string.uploading_pic_to_server_error);
                            isStop = false;
                            break;
                        // Status 0 with a URL is the finished shot: polling ends, the photo is
                        // opened in the viewer and the list is reloaded.
                        case 0:
                            if (bean.data != null && bean.data.url != null) {
                                isStop = false;
                                // 把这个图片添加到列表中
                                MediaBean media = new MediaBean();
                                media.url = bean.data.url;
                                media.createAt = bean.data.createAt;
                                // With no page loaded yet, a single empty group is made;
                                // singletonList fixes the outer list's size, but the group's own
                                // list is an ordinary ArrayList and can grow.
                                if (mbeans == null) {
                                    mbeans = Collections.singletonList(new PhotoBean());
                                }
                                // Inserted at index 0 so the viewer opens on it (position 0), and
                                // registered in photosMap so its cache file name can be generated.
                                mbeans.get(0).list.add(0, media);
                                photosMap.put(media.url, media);
                                //打开查看图
                                List<MediaBean> mediaList = new ArrayList<>();
                                mediaList.addAll(mbeans.get(0).list);
                                Intent intent = new Intent(mainActivity, PhotoShowActivity.class);
                                intent.putExtra("position", 0);
                                intent.putExtra("list", (Serializable) mediaList);
                                startActivity(intent);
                                // Reloads from page 1 so the new photo appears in its date row.
                                onRefresh();
                                toast(R.string.wrap);
                            } else {
                                toast(R.string.uploading_pic_to_server_error);
                                isStop = false;
                            }
                            break;
                        default:
                            isStop = false;
                            break;
                    }
                }
            }

            // No action on failure: isStop stays set, so later ticks retry until the timeout.
            @Override
            public void onFailure(int statusCode, String rsp, Throwable throwable) {

            }
        });
    }

    /**
     * Views of one date row: its header and its thumbnail grid.
     */
    class ViewHolder {
        TextView dateTime;
        GridView gridView;
    }

    /**
     * One row per PhotoBean date group. Each bind creates a fresh grid adapter for that row's
     * photos, so a recycled row never keeps the previous row's thumbnails.
     */
    private class MyListAdapter extends BaseAdapter {
        private Context mContext;

        private List<PhotoBean> mlist;

        public MyListAdapter(Context ctx) {
            mContext = ctx;
            mlist = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return mlist == null ? 0 : mlist.size();
        }

        @Override
        public PhotoBean getItem(int position) {
            return mlist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public List<PhotoBean> getList() {
            return mlist;
        }

        public void setInitData(List<PhotoBean> list) {
            // A null list just clears the rows.
            mlist.clear();
            if (list != null) {
                mlist.addAll(list);
            }
            notifyDataSetChanged();
        }

        /**
         * The list must not be null; getData passes listT only after checking that the page had
         * items.
         */
        public void addData(List<PhotoBean> list) {
            mlist.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.take_photo_list_item, null);
                holder = new ViewHolder();
                holder.dateTime = (TextView) convertView.findViewById(R.id.create_date_time);
                holder.gridView = (GridView) convertView.findViewById(R.id.photos_grid);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final PhotoBean bean = getItem(position);
            holder.dateTime.setText(bean.dateTime);

            MediaBeanBaseListAdapter mediaAdapter = new MediaBeanBaseListAdapter();
            // The grid adapter is given the row's whole photo list at once through setInitData
            // below.
            final BaseListAdapter<MediaBean> gridAdapter = new BaseListAdapter<>(activity, mediaAdapter, 100000, R.layout.remote_photo_gridview_item, R.layout.list_loading);
            holder.gridView.setAdapter(gridAdapter);
            holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long id) {
                    MediaBean media = (MediaBean) parent.getItemAtPosition(itemPosition);
                    BaseListAdapter<MediaBean> gridAdapter = (BaseListAdapter<MediaBean>) parent.getAdapter();
                    // In choose mode a tap toggles media.isChoose and adds the photo to or removes
                    // it from mDeletMediaBeans. Otherwise the viewer opens at the tapped index
                    // over this row's photos.
                    if (isChooseModel) {
                        media.isChoose = !media.isChoose;
                        if (media.isChoose) {
                            mDeletMediaBeans.add(media);
                        } else {
                            mDeletMediaBeans.remove(media);
                        }
                        // With nothing ticked the label reads delete_all, and deleteFiles then
                        // sends an empty ids string.
                        mDeletBtn.setText(mDeletMediaBeans.size() > 0 ? R.string.delete : R.string.delete_all);
                        gridAdapter.notifyDataSetChanged();
                    } else {
                        Intent intent = new Intent(mainActivity, PhotoShowActivity.class);
                        MediaBean mediaBean = bean.list.get(itemPosition);
                        intent.putExtra("position", itemPosition);
                        intent.putExtra("list", (Serializable) mlist.get(position).list);
                        startActivity(intent);
                    }

                }
            });
            try {
                gridAdapter.setInitData(bean.list);

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Binding the last row requests the next page until isLoadingDone is set, unless a
            // page is still on its way.
            if (!isLoadingDone && !isLoading && position == mAdapter.getCount() - 1) {
                getData();
            }
            return convertView;
        }
    }

    @Override
    public void onLoadMore() {
        getData();
    }

    @Override
    public void onRefresh() {
        isLoadingDone = false;
        currentPage = 1;
        getData();
    }

    /**
     * Binds one thumbnail. nextPage does nothing because each row's grid already holds all of that
     * row's photos.
     */
    class MediaBeanBaseListAdapter implements BaseListAdapter.IBaseListAdapter<MediaBean> {

        @Override
        public void nextPage(int start, int size) {

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent, MediaBean value) {

            log(position + mLastUrl);

            // The holder is built on a view's first bind and kept in its tag; ViewUtils fills img
            // and mClooseIv from the item layout.
            PhotoViewHolder holder = (PhotoViewHolder) convertView.getTag();
            if (holder == null) {
                holder = new PhotoViewHolder(value);
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
            }
            holder.update(value);
            return convertView;
        }

        class PhotoViewHolder {
            public PhotoViewHolder(MediaBean value) {
                this.value = value;
            }

            MediaBean value;
            @ViewInject(R.id.img)
            public ImageView img;
            @ViewInject(R.id.cloose_iv)
            public ImageView mClooseIv;

            public void update(MediaBean value) {
                this.value = value;
                // All thumbnails share the one LayoutParams instance from onActivityCreated.
                img.setLayoutParams(mImgLayoutParams);
                imageLoader.displayImage(this.value.url, new BgViewAware(img), options);
                // Outside choose mode each redraw clears isChoose, so leaving choose mode drops
                // the ticks as rows are rebound.
                if (isChooseModel) {
                    mClooseIv.setVisibility(value.isChoose ? View.VISIBLE : View.GONE);
                } else {
                    mClooseIv.setVisibility(View.GONE);
                    value.isChoose = false;

                }
            }
        }
    }

    /**
     * One date header with the photos from that date, in server order.
     */
    public static class PhotoBean {
        public String dateTime;
        public List<MediaBean> list = new ArrayList<>();
    }


    @OnClick({R.id.delet_btn, R.id.choose_btn, R.id.delet_dialog, R.id.del, R.id.delet_cancel})
    public void onClick(View v) {
        switch (v.getId()) {
            // The delete request is sent and the dialog closes at once, without waiting for the
            // reply.
            case R.id.del:
                deleteFiles();
                closeDeletDailog();
                break;
            case R.id.delet_dialog:
            case R.id.delet_cancel:
                closeDeletDailog();
                break;
            case R.id.delet_btn:
                showDeletDailog();
                break;
            case R.id.choose_btn:
                // Leaving choose mode clears the selection and restores the buttons through
                // initDeletData; notifyDataSetChanged redraws the tick marks.
                isChooseModel = !isChooseModel;
                if (isChooseModel) {
                    mDeletBtn.setVisibility(View.VISIBLE);
                    mChooseBtn.setText(R.string.cancel);
                    mDeletBtn.setText(R.string.delete_all);
                } else {

                    initDeletData();
                }
                mAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * While true, grid taps select photos instead of opening the viewer.
     */
    private boolean isChooseModel;
    /**
     * Photos ticked for deletion; initDeletData clears it.
     */
    private List<MediaBean> mDeletMediaBeans = new ArrayList<>();

    private void showDeletDailog() {
        // The label shows the tick count, e.g. three ticked photos give the delete string followed
        // by "(3)". The slide-in runs on the dialog's child at index 1.
        if (mDeletDialog.getVisibility() != View.VISIBLE) {
            int deleteSize = mDeletMediaBeans.size();
            mDelBtn.setText(deleteSize > 0 ? getString(R.string.delete) + "(" + deleteSize + ")" : getString(R.string.delete_all));
            mDeletDialog.setVisibility(View.VISIBLE);
            mDeletDialog.getChildAt(1).startAnimation(animationIn);
        }
    }

    private void closeDeletDailog() {
        if (mDeletDialog.getVisibility() != View.GONE) {
            mDeletDialog.getChildAt(1).startAnimation(animationOut);
        }
    }

    private void initDeletData() {
        // Resets the selection and buttons but not isChooseModel; callers set that themselves.
        mDeletMediaBeans.clear();
        mChooseBtn.setText(R.string.choose);
        mDeletBtn.setVisibility(View.GONE);
    }

    /**
     * Builds a comma-joined id list with a trailing comma, e.g. ids 7 and 9 give "7,9,". It sends
     * the imei and userId fields from the last getData. On success it reloads page 1 and leaves
     * choose mode.
     */
    private void deleteFiles() {
        showProgressDialog(R.string.sending_request, true);
        String ids = "";
        if (mDeletMediaBeans.size() > 0) {
            for (MediaBean b : mDeletMediaBeans) {
                ids += b.id + ",";
            }
            log(ids);
        }
        Request.deleteFiles(activity,userId, imei, ids, "1", "", new ObjectHttpResponseHandler<BaseBean>() {
            @Override
            public void onSuccess(BaseBean baseBean) {
                closeProgressDialog();
                if (baseBean.code == 0) {
                    toast(R.string.delete_successful);
                    onRefresh();
                    isChooseModel = false;
                    initDeletData();
                } else {
                    toast(baseBean.msg);
                }
            }

            @Override
            public void onFailure(int statusCode, String rsp, Throwable throwable) {
                closeProgressDialog();
            }
        });

    }
}
