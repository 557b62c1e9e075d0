/*
 * Shows the brand, model and chexiName texts and the icon URL passed in the intent and, on send,
 * asks the server to set that car model for the IMEI also passed in. The icon is loaded with
 * Universal Image Loader using options built in onCreate, and result code 100 plus finish happen
 * only when the server confirms.
 */
package com.talrator.tujun2.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrator.tujun2.GlobalParams;
import com.talrator.tujun2.action.ATParams;
import com.talrator.tujun2.action.Request;
import com.talrator.tujun2.base.BaseActivity;
import com.talrator.tujun2.protocol.ObjectHttpResponseHandler;
import com.fennovel.anbeisi.R;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

@ContentView(R.layout.brand_verify_activity)
public class BrandVerifyActivity extends BaseActivity {
	
	@ViewInject(R.id.brand)TextView mBrand;
	@ViewInject(R.id.model)TextView mModel;
	@ViewInject(R.id.img)ImageView mImage;
	@ViewInject(R.id.chexi)TextView mCheXi;
	
	public DisplayImageOptions options;
	public ImageLoader imageLoader = ImageLoader.getInstance();
	
	String id;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 配置缓存
		options = new DisplayImageOptions.Builder()
				// 设置正在加载时显示的图片
				.showImageOnLoading(R.drawable.brand_default)
				// 设置Uri为空或是错误的时候显示的图片
				.showImageForEmptyUri(R.drawable.brand_default)
				//  设置无法解码此图片的资源.
				.showImageOnFail(R.drawable.brand_default)
				// 设置下载的图片是否缓存在内存中
				.cacheInMemory(true)
				// 设置下载的图片是否缓存在SD卡中
				.cacheOnDisk(true)
				// 设置是否考虑JPEG图像EXIF参数（旋转，翻转）
				.considerExifParams(true)
				//设置图片的解码类型
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		// Initialize ImageLoader with configuration
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));

		
		// The model id to send; submit does nothing when this extra is absent.
		id = getIntent().getStringExtra("id");
		
		// Runs after the options are built and the loader is initialised, since displayImage needs
		// both.
		initView();
	}
	
	private void initView() {
		Intent vIntent = getIntent();
		mBrand.setText(vIntent.getStringExtra("brandName"));
		
		mModel.setText(vIntent.getStringExtra("modelName"));
	
		// While loading, and for an empty URL or a failed decode, the brand_default drawable is
		// shown; loaded images are cached in memory and on disk and decoded as RGB_565.
		imageLoader.displayImage(vIntent.getStringExtra("icon"), mImage, options);
		
		mCheXi.setText(vIntent.getStringExtra("chexiName"));
		
		titleBarModle.setLeftText(R.string.back);
	}

	@OnClick({R.id.send_btn,R.id.tv_left})
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_left:
			doFinish();
			break;
		case R.id.send_btn:
			submit();
			break;
		}
	}

	private void submit() {
		if(id != null) {
			showProgressDialog(getString(R.string.operation_sending));
			Request.setCarModel(this,
					GlobalParams.instance.user.id, getIntent().getStringExtra("imei"), id, new ObjectHttpResponseHandler<ATParams.BaseBean<String>>() {
				@Override
				public void onSuccess(ATParams.BaseBean bean) {
					closeProgressDialog();
					// Only code 0 with data "255" closes the screen with result 100; any other
					// reply keeps it open, and the server message is toasted on every successful
					// reply.
					if(bean.code == 0) {
						if(bean.data.equals("255")) {
							setResult(100);
							doFinish();
						}						
					}
					toast(bean.msg);
				}
				
				@Override
				public void onFailure(int statusCode, String rsp, Throwable t) {
					// On failure only the dialog is closed; no message is shown.
					closeProgressDialog();
				}
			});
		}
		
	}

}
