package com.talrator.tujun2.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class TrackWheelViewAdapter extends NumericWheelAdapter {
    // Index of current item
    int currentItem;
    // Current item value
    int currentValue;
    private String typeText = "";
    //text size
    private static final int TEXTSIZE_DP = 24;

    public TrackWheelViewAdapter(Context context, int minValue, int maxValue, int current) {
        super(context, minValue, maxValue);
        this.currentValue = current;
        setTextSize(TEXTSIZE_DP);
    }

    @Override
    protected void configureTextView(TextView view) {
        super.configureTextView(view);
        // The label already holds getItemText's text, typeText included.
        view.setTypeface(Typeface.SANS_SERIF);
    }

    @Override
    public CharSequence getItemText(int index) {
        // Holds the last index whose text was requested, which is not necessarily the selected
        // item.
        currentItem = index;
        return super.getItemText(index) + typeText;
    }

    public String getTypeText() {
        return typeText;
    }

    /**
     * Call before the wheel draws items, since getItemText appends this suffix.
     */
    public void setTypeText(String type) {
        this.typeText = type;
    }
}
