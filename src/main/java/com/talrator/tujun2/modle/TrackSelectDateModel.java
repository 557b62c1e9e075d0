/*
 * Holds one selectable date option for track queries: its label, time value and a flag.
 */
package com.talrator.tujun2.modle;

/**
 * @Description 轨迹查询查找时间modle
 */

public class TrackSelectDateModel {

    /**
     * 标题文本内容
     */
    public String text;
    /**
     * 时间
     */
    public long time = 0;
    public boolean flag = false;

    /**
     * 构造方法
     */
    public TrackSelectDateModel(String text, long time, boolean flag) {
        this.text = text;
        this.time = time;
        this.flag = flag;
    }

}
