/*
 * Title bar with a title and a left and a right slot, each showing either an image button or a
 * text view. It inflates layout_titlebar straight into itself and keeps references to the views.
 * Each image setter hides its slot's text, and each text setter hides its slot's image button, so
 * the last call for a slot decides what shows. The only constructor takes an AttributeSet, as XML
 * inflation supplies.
 */
package com.talrator.tujun2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennovel.anbeisi.R;

public class TitleBarView extends LinearLayout
{
	private ImageButton imgBtnLeft, imgBtnRight;
	private TextView tvTitle,tvLeft,tvRight;

	public TitleBarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		View view = LayoutInflater.from(context).inflate(R.layout.layout_titlebar, this, true);
		imgBtnLeft = (ImageButton) view.findViewById(R.id.imgbtn_left);
		imgBtnRight = (ImageButton) view.findViewById(R.id.imgbtn_right);
		tvTitle = (TextView) view.findViewById(R.id.tv_titlebar_title);
		tvLeft = (TextView)view.findViewById(R.id.tv_left);
		tvRight = (TextView)view.findViewById(R.id.tv_right);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setLeftBtnClickListener(OnClickListener listener)
	{
		imgBtnLeft.setOnClickListener(listener);
	}

	public void setLeftBtnImage(int resId)
	{
		tvLeft.setVisibility(GONE);
		imgBtnLeft.setVisibility(VISIBLE);
		imgBtnLeft.setImageResource(resId);
	}
	
	/**
	 * Clears the image but leaves the button visible and keeps its listener.
	 */
	public void setEmptyLeftBtnImage()
	{
		imgBtnLeft.setImageDrawable(null);
	}

	public void setRightBtnClickListener(OnClickListener listener)
	{
		imgBtnRight.setOnClickListener(listener);
	}

	public void setRightBtnImage(int resId)
	{
		tvRight.setVisibility(GONE);
		// A resId of 0 or less leaves the right slot empty, since the text view was already
		// hidden.
		if(resId > 0){
			imgBtnRight.setVisibility(VISIBLE);
			imgBtnRight.setImageResource(resId);
		}else{
			imgBtnRight.setVisibility(GONE);
		}
	}
	
	public void setEmptyRightBtnImage()
	{
		imgBtnRight.setImageDrawable(null);
	}

	public void setTitleText(String title)
	{
		tvTitle.setText(title);
	}

	public void setTitleText(int resId)
	{
		tvTitle.setText(resId);
	}
	
	public void setLeftText(String title){
		imgBtnLeft.setVisibility(GONE);
		// A null title hides both left views, leaving the slot empty.
		if(title != null){
			tvLeft.setVisibility(VISIBLE);
			tvLeft.setText(title);
		}else{
			tvLeft.setVisibility(GONE);
		}
	}
	
	public void setLeftText(int resId){
		imgBtnLeft.setVisibility(GONE);
		// Unlike the String overload, this always shows the text view; an unknown resId makes
		// setText throw Resources.NotFoundException.
		tvLeft.setVisibility(VISIBLE);
		tvLeft.setText(resId);
	}
	
	/**
	 * This listener is separate from the image button's, so set both if the slot switches between
	 * image and text.
	 */
	public void setLeftTextClickListener(OnClickListener listener){
		tvLeft.setOnClickListener(listener);
	}
	
	public void setRightText(String title){
		imgBtnRight.setVisibility(GONE);
		if(title != null){
			tvRight.setVisibility(VISIBLE);
			tvRight.setText(title);
		}else{
			tvRight.setVisibility(GONE);
		}
	}
	
	public void setRightText(int resId){
		imgBtnRight.setVisibility(GONE);
		tvRight.setVisibility(VISIBLE);
		tvRight.setText(resId);
	}
	
	/**
	 * Same as on the left: the image button keeps its own listener, so set both if the right slot
	 * switches between image and text.
	 */
	public void setRightTextClickListener(OnClickListener listener){
		tvRight.setOnClickListener(listener);
	}

}
