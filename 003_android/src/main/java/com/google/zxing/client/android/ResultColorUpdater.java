/*
 * Runs 400 ms after showResultText. It turns the result text green on success; on failure it turns
 * the text red and starts a PeriodicRunner that toggles the text's visibility. The runner is
 * stored in CaptureActivity.periodicTask so that the next showResultText can stop it.
 */
package com.google.zxing.client.android;

import android.graphics.Color;
import android.view.View;

//延时更新扫描结果文字颜色
public class ResultColorUpdater implements Runnable {
    public final CaptureActivity activity;

    public ResultColorUpdater(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.resultSuccess) {
            activity.resultMessageView.setTextColor(Color.GREEN);
        } else {
            activity.resultMessageView.setTextColor(Color.RED);
            CaptureActivity.PeriodicRunner runner = activity.new PeriodicRunner(1000, new Runnable() {
                @Override
                public void run() {
                    activity.resultMessageView.setVisibility(activity.resultMessageView.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                }
            });
            CaptureActivity.periodicTask = runner;
            // The runner is new, so running is false; the first toggle comes after 1000 ms, and
            // later toggles alternate between 333 ms and 1000 ms.
            if (!runner.running) {
                runner.handler.postDelayed(runner.tickRunnable, 1000);
                runner.running = true;
            }
        }
    }
}
