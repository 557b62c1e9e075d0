package com.talrator.tujun2.util;

import android.content.Context;
import android.os.Handler;

/**
 * A countdown of total seconds in steps of step seconds. All callbacks run on the main thread:
 * start() calls startTask and then runTask(false, total); each step calls runTask(false, left)
 * until the count reaches 0, which calls runTask(true, 0). stop() cancels the count and calls
 * stopTask.
 */
public class TimerTasks {

    public interface ITimerTask {
        void startTask();

        void stopTask();

        void runTask(boolean bEnd, int left);
    }

    private final Handler handler;
    private final int total;
    private final int step;
    private final ITimerTask task;
    private int left;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            left -= step;
            if (left <= 0) {
                left = 0;
                task.runTask(true, 0);
            } else {
                task.runTask(false, left);
                handler.postDelayed(this, step * 1000L);
            }
        }
    };

    public TimerTasks(Context ctx, int total, int step, ITimerTask task) {
        this.handler = new Handler(ctx.getMainLooper());
        this.total = total;
        this.step = step > 0 ? step : 1;
        this.task = task;
    }

    public void start() {
        handler.removeCallbacks(tick);
        left = total;
        task.startTask();
        task.runTask(false, left);
        handler.postDelayed(tick, step * 1000L);
    }

    public void stop() {
        handler.removeCallbacks(tick);
        left = 0;
        task.stopTask();
    }
}
