/*
 * Polls every 200 ms whether the app's process is still in the foreground and leaves full screen
 * as soon as it is not. It is started after a redirect that should close the ad, and it gives up
 * after a fixed number of checks.
 */
package com.elvovia.ad;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Polls whether the app's process is in the foreground and exits full screen once it is not.
 */
final class FullScreenExitChecker implements Runnable {
    final FullScreenAdController controller;
    private final int timeoutMillis;
    private int attempts;

    FullScreenExitChecker(FullScreenAdController controller) {
        this.controller = controller;
        // 5000 ms at one check per 200 ms allows 25 intervals.
        timeoutMillis = 200 * 25;
        attempts = 0;
    }

    @Override
    public void run() {
        // The check is done before the increment: attempts 0 through 25 run, and the 27th call
        // stops, so there are 26 checks in all.
        if (attempts++ > (timeoutMillis / 200)) {
            return;
        }
        ActivityManager activityManager = (ActivityManager)controller.activity.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procs = activityManager.getRunningAppProcesses();
        boolean appIsRunning = false;
        // A null process list leaves appIsRunning false, which leads to an exit.
        if (procs != null) {
            String pkg = controller.activity.getPackageName();
            for (ActivityManager.RunningAppProcessInfo proc : procs) {
                if (proc.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                        proc.processName.equals(pkg)) {
                    appIsRunning = true;
                    break;
                }
            }
        }
        if (!appIsRunning) {
            controller.exitFullScreen();
        } else {
            controller.handler.postDelayed(this, 200);
        }
    }
}
