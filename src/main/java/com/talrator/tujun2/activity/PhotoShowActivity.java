/*
 * Shows captured photos full screen in one of two modes, picked from the launching intent: a
 * single ImageView loaded from a "url" extra, or a swipeable ViewFlow over a serialized "list" of
 * MediaBean opened at a "position" extra. onCreate calls getIntentParams, which sets isFromFTP
 * and, in list mode, fills photosMap. It then calls initView, which shows the matching view and
 * loads images through the shared imageLoader. Both views stay disabled until initView has set
 * them up. initImageLoader builds an image loader configuration whose disk cache names files from
 * photosMap entries.
 */
package com.talrator.tujun2.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.adapter.HomeImageAdapter;
import com.talrator.tujun2.base.BaseActivity;
import com.talrator.tujun2.util.C;
import com.talrator.tujun2.util.FileUtil;
import com.talrator.tujun2.util.LogUtil;
import com.talrator.tujun2.view.ViewFlow;
import com.fennovel.anbeisi.R;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 拍照展示
 */
public class PhotoShowActivity extends BaseActivity {

    @ViewInject(R.id.image)
    ImageView image;
    @ViewInject(R.id.viewflow)
    ViewFlow viewFlow;
    private String url = null;

    //是否从FTP缓存读取的
    boolean isFromFTP = false;
    int position = -1;
    private List<ATParams.MediaBean> mList = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, and image and viewFlow are used only after it.
        // They are disabled so that no touch reaches them before initView finishes, which enables
        // them again.
        setContentView(R.layout.activity_photo_show);
        super.onCreate(savedInstanceState);
        image.setEnabled(false);
        viewFlow.setEnabled(false);
        getIntentParams();
        initView();
    }

    /**
     * Keyed by MediaBean.url. The disk cache name generator looks image URIs up here, so only URLs
     * that came in the intent list get a real cache file name.
     */
    private Map<String,ATParams.MediaBean> photosMap = new HashMap<>();
    private void initImageLoader() {

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = 2; //设置图片缩小的倍数
        File cacheDir = new File(C.invariant.PICTURE_DIR);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        // Each cached file is named from the matching bean's createAt and url through
        // FileUtil.getCacheFileName. A URI missing from photosMap is logged and gets an empty
        // name.
        Md5FileNameGenerator mFileNameGenerator =new Md5FileNameGenerator(){
            @Override
            public String generate(String imageUri) {
                String newPath = "";
                ATParams.MediaBean vMediaBean = photosMap.get(imageUri);
                if (vMediaBean==null){
                    log("----------:"+imageUri);
                }else {
                    newPath = FileUtil.getCacheFileName(vMediaBean.createAt,vMediaBean.url);
                }
                return newPath;
            }
        };


        LogUtil.log("cachePath=" + cacheDir.getAbsolutePath());

        // 2 * 1024 * 1024 gives a 2 MiB memory cache and 50 * 1024 * 1024 a 50 MiB disk cache.
        // Downloads use a 5000 ms connect timeout and a 30000 ms read timeout, and LIFO serves the
        // most recently requested image first.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(480, 800) // maxwidth, max height，即保存的每个缓存文件的最大长宽
                .threadPoolSize(3)//线程池内加载的数量
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .diskCacheSize(50 * 1024 * 1024)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .diskCacheFileCount(100)
                .diskCache(new UnlimitedDiscCache(cacheDir, null, mFileNameGenerator))
                .defaultDisplayImageOptions(options)
                .imageDownloader(new BaseImageDownloader(this, 5 * 1000, 30 * 1000))
                .writeDebugLogs()
                .build();

        // Universal Image Loader ignores a second init while it is already initialised, so the
        // running instance is destroyed first for this configuration to take effect.
        if (imageLoader.isInited()) {
            imageLoader.destroy();
        }
        imageLoader.init(config);

    }

    private void getIntentParams() {
        Intent intent = getIntent();
        Bundle vB = intent.getExtras();//得到传过来的bundle
        if (vB != null) {
            url = vB.getString("url");
            LogUtil.log("url================>" + url);
        }

        // A non-empty url selects single-image mode. A null or "" value falls through to list
        // mode.
        if (url != null && !url.equals("")) {
            LogUtil.log("url================>equals");
            isFromFTP = true;
        } else {
            mList = (List<ATParams.MediaBean>) intent.getSerializableExtra("list");
            position = intent.getIntExtra("position", -1);
            isFromFTP = false;
            LogUtil.log("url================>else");

            // When urls repeat, the first bean is kept, because containsKey skips the later ones.
            for (ATParams.MediaBean vMediaBean : mList){
                if (!photosMap.containsKey(vMediaBean.url)){
                    photosMap.put(vMediaBean.url,vMediaBean);
                }
            }
        }
    }

    private void initView() {
        if (isFromFTP) {
            image.setVisibility(View.VISIBLE);
            viewFlow.setVisibility(View.GONE);
            // Tapping the single image closes the screen.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PhotoShowActivity.this.finish();
                }
            });
            imageLoader.displayImage(url, image);
        } else {
            image.setVisibility(View.GONE);
            viewFlow.setVisibility(View.VISIBLE);

            viewFlow.setAdapter(new HomeImageAdapter(this, mList, imageLoader));
            // An empty or null list skips the side-buffer call, and a position of -1 (no extra
            // given) keeps ViewFlow's initial selection.
            if (mList != null && !mList.isEmpty()) {
                viewFlow.setmSideBuffer(mList.size());
            }
            if (position != -1) {
                viewFlow.setSelection(position);
            }
        }

        image.setEnabled(true);
        viewFlow.setEnabled(true);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
