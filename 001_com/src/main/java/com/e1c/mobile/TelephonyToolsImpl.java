/*
 * Bridges phone calls and SMS to native code. Static helpers dial a number, send SMS or open a
 * chooser, and write binary data to a file. Each instance, created with a native handle, registers
 * receivers that report incoming SMS and call state changes through the two native callbacks.
 * Calls are tracked as CallRecord entries in one static list shared by all instances: broadcasts
 * add records and change their state, and a one-second poll on the main looper finishes a record
 * once the call log holds a matching entry. SMS to several numbers is sent one number at a time,
 * each step started by the sent broadcast of the previous one.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;

import androidx.annotation.Keep;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

class TelephonyToolsImpl {

    private BroadcastReceiver smsSentReceiver;
    private BroadcastReceiver smsReceivedReceiver;

    private Handler handler;
    private long nativeHandle;
    private BroadcastReceiver callStateReceiver;

    /**
     * Instances that still hold a native handle. unregisterAllReceivers walks this backwards
     * because unregisterReceivers removes the entry it is called on.
     */
    private static Vector<TelephonyToolsImpl> instances = new Vector<>();

    /**
     * Open calls for all instances. Records leave through finishCallRecord, or all at once when
     * unregisterCallStateListeners clears the list.
     */
    private static ArrayList<CallRecord> callRecords = new ArrayList<>();

    static void unregisterAllReceivers() {
        for (int i = instances.size()-1; i >= 0; --i ) {
            instances.get(i).unregisterReceivers();
        }
    }

    @Keep
    TelephonyToolsImpl(long nativeHandle) {
        this.nativeHandle = nativeHandle;
        instances.add(this);
    }

    /**
     * A tracked call. endTime starts equal to startTime and is moved by answer and end events. A
     * zero nativeHandle marks the record as closed, and then dispatchState sends nothing.
     */
    public class CallRecord {
        public String number;
        public long startTime;
        public long endTime;
        public int state;
        public int type;
        private long nativeHandle;

        public CallRecord(long nativeHandle, String number, long startTime, int state, int type) {
            this.number = number;
            this.startTime = startTime;
            this.endTime = startTime;
            this.state = state;
            this.type = type;
            this.nativeHandle = nativeHandle;
        }

        public void dispatchState() {
            if (this.nativeHandle != 0) {
                NativePhoneStateChanged(this.nativeHandle, number, endTime, state, type);
            }
        }

        /**
         * Sends the current state once more. With unregister true it also drops the record from
         * the list and zeroes its handle, so pending timeout tasks and later dispatches do
         * nothing.
         */
        public void close(boolean unregister) {
            dispatchState();
            if (unregister) {
                callRecords.remove(this);
                nativeHandle = 0;
            }
        }

        /**
         * new Handler() binds to the calling thread's looper. Here it is called from the call
         * receiver, which runs on the main thread.
         */
        public void scheduleCheck(int time) {
            new Handler().postDelayed(new CallTimeoutTask(this), time);
        }

        public boolean isActive() {
            return nativeHandle != 0;
        }
    }

    /**
     * Deferred answer step used when several calls are tracked: after the delay it sets a
     * still-open record to 1 and dispatches it, unless it is already 1 or was closed meanwhile.
     */
    private class CallTimeoutTask implements Runnable {
        private CallRecord record;

        CallTimeoutTask(CallRecord record) {
            this.record = record;
        }

        @Override
        public void run() {
            if (record.isActive()) {
                if (record.state != 1) {
                    record.state = 1;
                    record.dispatchState();
                }
            }
            record = null;
        }
    }

    /**
     * Reposts itself every second on the main looper until the handler's callbacks are removed.
     * Each pass finishes at most one record, the first one with a matching call log entry; the
     * break also stops the loop right after the list has lost that entry.
     */
    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            //Поиск вызова, запись которого готова для формирования события
            for (CallRecord r : callRecords) {
                int duration = getCallDuration(r.number, r.startTime);
                if (duration != -1) {
                    r.endTime = new Date().getTime();
                    finishCallRecord(r);
                    break;
                }
            }
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Returns the duration of the newest call log entry for number, but only if its date lies
     * within 400 ms of time on either side; otherwise -1. For a record started at 10000, a logged
     * date of 10300 (delta 300) matches, but 10500 does not.
     */
    private int getCallDuration(String number, long time) {

        Cursor cursor;
        String[] fields = new String[]{
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION,
        };
        // From Android 11 the filter, sort order and one-row limit are passed as query arguments.
        // The older branch puts LIMIT into the sort clause and, on Samsung devices, also requires
        // logtype 100.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Bundle queryArgs = new Bundle();
            queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, CallLog.Calls.NUMBER + "=?");
            queryArgs.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, new String[]{ number });
            queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{ CallLog.Calls.DATE });
            queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
            queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);
            // Uses App.sActivity, so a poll that runs without an activity cannot query.
            cursor = App.sActivity.getContentResolver()
                    .query(
                            CallLog.Calls.CONTENT_URI,
                            fields,
                            queryArgs,
                            null
                    );
        } else {
            String selection = "(" + CallLog.Calls.NUMBER + "=?)";
            String manufacturer = android.os.Build.MANUFACTURER;
            if (manufacturer.contains("samsung") || manufacturer.contains("Samsung")) {
                selection += " AND logtype='100'";
            }
            cursor = App.sActivity.getContentResolver()
                    .query(
                            CallLog.Calls.CONTENT_URI,
                            fields,
                            selection,
                            new String[]{ String.valueOf(number) },
                            CallLog.Calls.DATE + " DESC LIMIT 1"
                    );
        }
        int duration = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the newest row for the number is checked, so an older call log entry can
                // never finish the record.
                long new_call_time = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                duration = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION));
                long delta = new_call_time - time;
                if (Math.abs(delta) > 400)
                    duration = -1;
            }
            cursor.close();
        }
        return duration;
    }

    /**
     * False when there is no activity, no telephony service, or the phone type is PHONE_TYPE_NONE.
     */
    @Keep
    public static boolean supportTelephony() {
        if (App.sActivity != null) {
            TelephonyManager tm = (TelephonyManager) App.sActivity.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
            }
        }
        return false;
    }

    /**
     * ACTION_CALL places the call and ACTION_DIAL only opens the dialer. encodedPath puts number
     * into the tel URI unescaped, and nothing happens without telephony support.
     */
    @Keep
    public static void dialNumber(String number, boolean call) {
        if (supportTelephony()) {
            String action = call ? Intent.ACTION_CALL : Intent.ACTION_DIAL;
            Intent callIntent = new Intent(action);
            callIntent.setData(new Uri.Builder().scheme("tel").encodedPath(number).build());
            App.sActivity.startActivity(callIntent);
        }
    }

    /**
     * With byEmail false the text goes by SMS starting at the first number, and the result covers
     * only that first send. With byEmail true the numbers are joined as "a;b" for {"a","b"}, a
     * chooser is shown, and the result stays true.
     */
    @Keep
    public static boolean sendMessage(String[] numbers, String text, String[] attachments, boolean byEmail) {
        boolean result = true;
        boolean hasAttachments = attachments != null && attachments.length != 0;

        if (byEmail) {
            String emails = "";
            for (int i = 0; i < numbers.length; i++) {
                emails += numbers[i];
                if (i != numbers.length - 1)
                    emails += ";";
            }

            Intent mailIntent;
            if (hasAttachments) {
                mailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                mailIntent.putExtra("address", emails);
                mailIntent.putExtra("sms_body", text);
                ArrayList<Uri> files = new ArrayList<>();
                // attachments holds path and MIME type pairs, so 4 entries give 2 files and an odd
                // last entry is ignored. Missing or unreadable paths are skipped, and the intent
                // type ends as the type of the last file added.
                for (int i = 0; i < attachments.length / 2; i++) {
                    String file_name = attachments[i * 2];
                    if (file_name != null) {
                        File file = new File(file_name);
                        if (file.exists() && file.canRead()) {
                            // A file: URI may not leave the app from API 24; the app's provider serves it.
                            Uri uri = ExFileProvider.getUriForPath(App.sActivity, file.getAbsolutePath());
                            files.add(uri);
                            mailIntent.setType(attachments[(i * 2) + 1]);
                        }
                    }
                }
                mailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
                // Lets the chosen app read the provider URIs passed in EXTRA_STREAM.
                mailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                // Without attachments the joined addresses go into a smsto: URI, with the text as
                // sms_body.
                mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + emails));
                mailIntent.putExtra("sms_body", text);
            }

            Intent chooser = Intent.createChooser(mailIntent, null);
            try {
                App.sActivity.startActivity(chooser);
            } catch (android.content.ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        } else {
           result = sendSmsPart(numbers, text, 0);
        }
        return result;
    }

    /**
     * part indexes numbers, not message pieces: the whole text is split by divideMessage and sent
     * to numbers[part]. For every number but the last, an SMS_SENT broadcast carrying the next
     * index is attached, and the sent receiver continues the chain on success. With three numbers,
     * parts 0 and 1 carry indexes 1 and 2, and part 2 carries none. Any Throwable gives false.
     */
    public static boolean sendSmsPart(String[] numbers, String text, int part) {
        try {
            SmsManager smsManager = SmsManager.getDefault();
            ArrayList<String> parts = smsManager.divideMessage(text);
            if (part != numbers.length - 1) {
                Intent sentIntent = new Intent("SMS_SENT");
                sentIntent.putExtra("SMS_NUMBERS", numbers);
                sentIntent.putExtra("SMS_TEXT", text);
                sentIntent.putExtra("SMS_INDEX", part + 1);
                // The one request code is reused for each recipient, so the extras are updated.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    flags |= PendingIntent.FLAG_IMMUTABLE;
                }
                PendingIntent sentPI = PendingIntent.getBroadcast(App.sActivity, 0, sentIntent, flags);
                ArrayList<PendingIntent> sentPIs = new ArrayList<>();
                // Only the last piece gets the pending intent, so each recipient yields one
                // broadcast, tied to its last piece.
                for (int i = 0; i < parts.size(); i++) {
                    if (i == parts.size() - 1) {
                        sentPIs.add(sentPI);
                    } else {
                        sentPIs.add(null);
                    }
                }
                smsManager.sendMultipartTextMessage(numbers[part], null, parts, sentPIs, null);
            } else {
                smsManager.sendMultipartTextMessage(numbers[part], null, parts, null, null);
            }
            return true;
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * Writes the bytes to the exchange directory's attachments folder under the current time in
     * milliseconds, adding the extension the MIME map gives for contentType (for example .png for
     * image/png). Returns the absolute path, or null on an I/O error.
     */
    @Keep
    public static String createFileFromBinaryData(byte[] binaryData, String contentType) {
        String fileName = null;
        try {
            String tmpdir = Utils.getExchangeDirectory() + "/attachments/";
            File folder = new File(tmpdir);
            folder.mkdirs();

            fileName = tmpdir + new Date().getTime();
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            String fileExt = mimeTypeMap.getExtensionFromMimeType(contentType);
            if (fileExt != null && !fileExt.isEmpty()) {
                fileName += "." + fileExt;
            }
            File temp = new File(fileName);
            if (!temp.exists()) {
                temp.createNewFile();
            }
            try (FileOutputStream writer = new FileOutputStream(temp)) {
                writer.write(binaryData);
            }
            fileName = temp.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            fileName = null;
        } catch (IOException e) {
            e.printStackTrace();
            fileName = null;
        }
        return fileName;
    }

    /**
     * Removes both listener sets. Only while the handle is nonzero does it zero the handle and
     * drop this instance from instances, so a second call does not touch the list.
     */
    @Keep
    void unregisterReceivers() {
        unregisterSMSListeners();
        unregisterCallStateListeners();
        if (nativeHandle != 0) {
            nativeHandle = 0;
            instances.remove(this);
        }
    }

    /**
     * Guarded by smsSentReceiver, so repeat calls register nothing. Both receivers are registered
     * on the current App.sActivity, which must be non-null.
     */
    @Keep
    void registerSMSListeners() {
        if (smsSentReceiver == null) {
            final Activity activity = App.sActivity;
            smsSentReceiver = new BroadcastReceiver(){
                public void onReceive(Context context, Intent intent) {
                    // Any result code other than RESULT_OK ends the chain, and the remaining
                    // numbers are not sent.
                    if (getResultCode() == Activity.RESULT_OK) {
                        sendSmsPart(
                            intent.getStringArrayExtra("SMS_NUMBERS"),
                            intent.getStringExtra("SMS_TEXT"),
                            intent.getIntExtra("SMS_INDEX", 0)
                        );
                    }
                }
            };
            IntentFilter sentFilter = new IntentFilter("SMS_SENT");
            sentFilter.setPriority(999);
            // The broadcast carries the numbers and text to send next, so only this app may send it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                activity.registerReceiver(smsSentReceiver, sentFilter, Context.RECEIVER_NOT_EXPORTED);
            else
                activity.registerReceiver(smsSentReceiver, sentFilter, activity.getPackageName() + ".permission.SMS_SENT", null);

            // Joins the bodies of all PDUs in one broadcast into a single text, takes the sender
            // from the first PDU, and reports it with the current time. Nothing is reported once
            // the handle is zero.
            smsReceivedReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (supportTelephony()) {
                        Bundle bundle = intent.getExtras();
                        if (bundle != null) {
                            Object[] pdus = (Object[]) bundle.get("pdus");
                            if (pdus == null || pdus.length == 0) {
                                return;
                            }
                            SmsMessage[] msgs = new SmsMessage[pdus.length];
                            StringBuilder fullText = new StringBuilder();
                            for (int i = 0; i < pdus.length; ++i) {
                                msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                                fullText.append(msgs[i].getMessageBody());
                            }
                            String number = msgs[0].getOriginatingAddress();
                            String text = fullText.toString();
                            if (nativeHandle != 0) {
                                long time = new Date().getTime();
                                NativeOnSmsReceive(nativeHandle, number, text, time);
                            }
                        }
                    }
                }
            };
            IntentFilter receivedFilter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
            receivedFilter.setPriority(999);
            activity.registerReceiver(smsReceivedReceiver, receivedFilter);
        }
    }

    /**
     * Unregister errors are ignored, such as a receiver that is already gone. Both fields are
     * cleared so registerSMSListeners can register again.
     */
    @Keep
    void unregisterSMSListeners() {
        if (smsSentReceiver != null) {
            Activity activity = App.sActivity;
            try {
                activity.unregisterReceiver(smsSentReceiver);
            } catch (Exception e) { }
            smsSentReceiver = null;
            try {
                activity.unregisterReceiver(smsReceivedReceiver);
            } catch (Exception e) { }
            smsReceivedReceiver = null;
        }
    }

    /**
     * The call receiver and the one-second poll are each started once, guarded by their own
     * fields. The poll first runs a second after this call.
     */
    @Keep
    void registerCallStateListeners() {
        final Activity activity = App.sActivity;
        if (callStateReceiver == null) {
            callStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    long now = new Date().getTime();
                    String action = intent.getAction();
                    Bundle bundle = intent.getExtras();
                    if (action == null || bundle == null)
                        return;

                    // An outgoing call always gets a new record in state 2, which is dispatched at
                    // once.
                    if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {

                        String phoneNumber = bundle.getString(Intent.EXTRA_PHONE_NUMBER);
                        CallRecord record = new CallRecord(
                            nativeHandle,
                            phoneNumber,
                            now,
                            2,
                            CallLogImpl.callType(2)
                        );
                        callRecords.add(record);
                        record.dispatchState();
                    } else if (supportTelephony()) {
                        if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {

                            String state = bundle.getString(TelephonyManager.EXTRA_STATE);
                            String number = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

                            if (state == null)
                                return;
                            // Ringing with a known number adds a state 0 record unless a record
                            // with that number already exists; a ringing broadcast without a
                            // number is ignored.
                            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                                if (number != null && !number.isEmpty()) {
                                    for (CallRecord r : callRecords) {
                                        if (r.number.equals(number)) {
                                            //Уже есть запись об этом звонке
                                            return;
                                        }
                                    }
                                    CallRecord record = new CallRecord(
                                        nativeHandle,
                                        number,
                                        now,
                                        0,
                                        CallLogImpl.callType(1)
                                    );
                                    callRecords.add(record);
                                    record.dispatchState();
                                }
                            } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                                if (number != null && !number.isEmpty()) {
                                    for (CallRecord r : callRecords) {
                                        if (r.number.equals(number) && r.state == 0) {
                                            markCallAnswered(r, now);
                                            return;
                                        }
                                    }
                                } else {
                                    for (CallRecord r : callRecords) {
                                        if (r.state == 0) {
                                            markCallAnswered(r, now);
                                            return;
                                        }
                                    }
                                }
                            } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                                if (number != null && !number.isEmpty()) {
                                    for (CallRecord r : callRecords) {
                                        if (r.number.equals(number)) {
                                            r.endTime = now;
                                            finishCallRecord(r);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            };

            IntentFilter filter = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
            filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            filter.setPriority(999);
            activity.registerReceiver(callStateReceiver, filter);
        }
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(pollTask, 1000);
        }
    }

    @Keep
    void unregisterCallStateListeners() {
        final Activity activity = App.sActivity;
        if (callStateReceiver != null) {
            try {
                activity.unregisterReceiver(callStateReceiver);
            } catch (Exception e) { }
            callStateReceiver = null;
        }
        if (handler != null) {
            // Removing all callbacks stops pollTask, which would otherwise keep reposting itself.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // callRecords is static, so this drops the calls tracked for every instance.
        callRecords.clear();
    }

    /**
     * With more than one tracked call, the change to 1 waits 200 ms through CallTimeoutTask and is
     * dropped if the record is finished first. With one call it is applied and dispatched at once,
     * unless the state is already 1.
     */
    public void markCallAnswered(CallRecord record, long now) {
        record.endTime = now;
        if (callRecords.size() > 1) {
            record.scheduleCheck(200);
        } else {
            if (record.state == 1)
                return;
            record.state = 1;
            record.dispatchState();
        }
    }

    /**
     * Maps 0 to 3 and recomputes the type with callType(3), maps 1 to 3 and 2 to 4, and leaves
     * other states as they are. close then sends the final state and removes the record. A record
     * still at 0 when it ends goes 0 to 3 with its type changed.
     */
    public void finishCallRecord(CallRecord record) {
        if (record.state == 0) {
            record.state = 3;
            record.type = CallLogImpl.callType(3);
        } else if (record.state == 1) {
            record.state = 3;
        } else if (record.state == 2) {
            record.state = 4;
        }
        //Вызов событий и удаление из очереди
        record.close(true);
    }

    /**
     * NativePhoneStateChanged receives the record's endTime as its time argument, which equals
     * startTime until an answer or end event moves it.
     */
    private static native void NativePhoneStateChanged(long nativeHandle, String number, long time, int state, int type);
    private static native void NativeOnSmsReceive(long nativeHandle, String number, String text, long time);
}
