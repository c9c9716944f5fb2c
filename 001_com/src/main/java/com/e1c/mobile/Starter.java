/*
 * Receives broadcasts that ask the app to run a command line, built from a template path and
 * debugger URL or passed whole in a cmd extra. When the activity exists and has its content view,
 * the command goes straight to native code. Otherwise it stays in sCmdLine, and below Android 10
 * the app's launch activity is started. For an ordered broadcast, a command that was found also
 * sets a result code and stops later receivers.
 */
package com.e1c.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;

public class Starter extends BroadcastReceiver {

    /**
     * Pending command line; null means nothing to run, and it is cleared once handed to startCmd.
     */
    static String sCmdLine;
    static String savedAction;
    static Bundle savedExtras;
    public static native void startWithDeepLink(String uri, boolean hasClient, Bundle extras);
    private static native void startCmd(String cmd);

    public void onReceive(Context context, Intent intent) {
        Utils.log("" + this + ".onReceive( " + context + ", " + intent + " )");
        Utils.log("context.getPackageName() = " + context.getPackageName());
        
        if (Utils.checkContext(context)) {
            String action;
            Utils.log("intent.getAction() = " + (action = intent.getAction()));
            Utils.log("App.sActivity = " + App.sActivity);
            // Reset so that an action other than the two handled below leaves nothing to run.
            sCmdLine = null;
            if (action.equals("com.e1c.mobile.START_TEMPLATE")) {
                String path = intent.getStringExtra("templatepath");
                String dbgUrl = intent.getStringExtra("debugUrl");
                Utils.log("templatePath = " + path);
                Utils.log("debugUrl = " + dbgUrl);
                
                // On Android 7 and later an existing template file is opened and one byte read
                // before the command is built; any failure is only printed and does not stop the
                // launch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (path != null) {
                        try {
                            File file = new File(path);
                            if (file.exists()) {
                                FileInputStream inputStream = new FileInputStream(file);
                                inputStream.read();
                                inputStream.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                sCmdLine = "";
                if (path != null) {
                    sCmdLine = "/Ufile://" + path;
                }

                if (dbgUrl != null) {
                    sCmdLine = sCmdLine + " /DEBUGGERURL" + dbgUrl;
                }
            } else if (action.equals("com.e1c.mobile.START_CMD")) {
                sCmdLine = intent.getStringExtra("cmd");
                Utils.log("sCmdLine = " + sCmdLine);
            }

            if (sCmdLine != null) {
                // Result code for an ordered broadcast: 12345 by default, or 123456 when, on
                // Android 10 or later, no activity exists and none is started here.
                int codeCmdSet = 12345;

                if (App.sActivity != null) {
                    if (App.sActivity.contentView != null) {
                        startCmd(sCmdLine);
                        sCmdLine = null;
                    }

                } else {
                    // FLAG_ACTIVITY_SINGLE_TOP reuses the launch activity if it is already on top
                    // instead of stacking a new one.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        context.startActivity(i);

                    } else {
                        codeCmdSet = 123456;
                    }
                }

                if (isOrderedBroadcast()) {
                    setResultCode(codeCmdSet);
                    abortBroadcast();
                }
            }
        }
    }
}
