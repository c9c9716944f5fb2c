/*
 * Runs the Bluetooth SCO link for AudioRouter as a small state machine. start gets the default
 * adapter, asks for the HEADSET profile proxy and registers for connection and audio-state
 * broadcasts, moving NONE to HEADSET_UNAVAILABLE; the proxy itself arrives later through
 * ProfileListener. updateDeviceState switches between HEADSET_UNAVAILABLE and HEADSET_AVAILABLE
 * based on the connected devices. startScoAudio moves to SCO_CONNECTING and arms a 4-second
 * timeout, and SCO_CONNECTED is reached from an audio-connected broadcast or from the timeout.
 * Almost every event ends by calling audioRouter.updateAudioDevice, which reads the state back and
 * may call updateDeviceState and startScoAudio again.
 */
package com.e1c.mobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

@SuppressWarnings("WeakerAccess")
class BluetoothScoManager{
    private AudioRouter audioRouter;
    private AudioManager audioManager;

    private BluetoothAdapter adapter;
    private BluetoothHeadset headset;
    private BluetoothScoManager.ProfileListener profileListener;
    private BroadcastReceiver profileReceiver;

    /**
     * Counts connect attempts since the last success, the last new headset connection or start;
     * startScoAudio refuses once it reaches 2.
     */
    private int scoAttempts = 0;

    /**
     * Bound to the main looper, so the timeout task runs on the main thread.
     */
    private Handler handler;

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            onBluetoothTimeout();
        }
    };
    //region Enum state
    enum ScoState{
        HEADSET_UNAVAILABLE,
        HEADSET_AVAILABLE,

        SCO_CONNECTING,
        SCO_DISCONNECTING,
        SCO_CONNECTED,
        /**
         * Not started, or stopped; the profile listener ignores callbacks in this state.
         */
        NONE,
    }
    private ScoState state;
    //endregion
    //region Initialization
    BluetoothScoManager(AudioRouter router){
        profileListener = new ProfileListener();
        handler = new Handler(Looper.getMainLooper());
        state = ScoState.NONE;

        audioRouter = router;
        audioManager = (AudioManager)App.sActivity.getSystemService(Context.AUDIO_SERVICE);
    }
    //endregion
    //region Listeners
    private class ProfileListener implements BluetoothProfile.ServiceListener{
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy){
            // Other profiles are ignored, as are callbacks that arrive while the state is NONE,
            // before start has finished or after stop.
            if(profile != BluetoothProfile.HEADSET || state == ScoState.NONE) return;

            Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceConnected");
            headset = (BluetoothHeadset) proxy;
            // With the proxy stored, the router's update can call updateDeviceState, which may
            // move the state to HEADSET_AVAILABLE and begin SCO.
            audioRouter.updateAudioDevice();

            Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceConnected DONE state: " + state);
        }

        @Override
        public void onServiceDisconnected(int profile){
            if(profile != BluetoothProfile.HEADSET || state == ScoState.NONE) return;

            Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceDisconnected");

            // stopScoAudio may set SCO_DISCONNECTING, but the line after it overwrites that with
            // HEADSET_UNAVAILABLE.
            stopScoAudio();
            headset = null;
            state = ScoState.HEADSET_UNAVAILABLE;

            audioRouter.updateAudioDevice();
            Log.d("RTCBluetoothManager", "BluetoothServiceListener.onServiceDisconnected DONE state: " + state);
        }
    }
    //endregion
    //region Helpers
    private void registerProfileReceiver(){
        IntentFilter f = new IntentFilter();
        f.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        f.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);

        {
            profileReceiver = new BroadcastReceiver(){
                @Override
                public void onReceive(Context context, Intent intent){
                    String action = intent.getAction();
                    if(action == null) return;

                    if(action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)){
                        // This local state shadows the field; the field is reached as
                        // BluetoothScoManager.this.state further down.
                        int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
                        int prevState = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, BluetoothHeadset.STATE_DISCONNECTED);
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                        if(state == BluetoothHeadset.STATE_CONNECTED){
                            // A newly connected headset gets a fresh set of two SCO attempts.
                            scoAttempts = 0;
                            audioRouter.updateAudioDevice();
                        }
                        else if(state == BluetoothHeadset.STATE_DISCONNECTED){
                            stopScoAudio();
                            audioRouter.updateAudioDevice();
                        }
                        Log.d("RTCBluetoothManager", "ACTION_HEADSET name:" + device.getName() + ", state: " +  state + ", prevState:" + prevState);
                    }
                    else if(action.equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)){
                        int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                        // Acted on only while a connect is pending. The timer is not cancelled
                        // here, but onBluetoothTimeout returns early once the state is no longer
                        // SCO_CONNECTING.
                        if(state == BluetoothHeadset.STATE_AUDIO_CONNECTED){
                            if(BluetoothScoManager.this.state == ScoState.SCO_CONNECTING){
                                Log.d("RTCBluetoothManager", "bluetooth audio is CONNECTED");
                                scoAttempts = 0;
                                BluetoothScoManager.this.state = ScoState.SCO_CONNECTED;

                                audioRouter.updateAudioDevice();
                            }
                        }
                        else if(state == BluetoothHeadset.STATE_AUDIO_CONNECTING){
                            Log.d("RTCBluetoothManager", "bluetooth audio is CONNECTING NOW");
                        }
                        else if(state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED){
                            Log.d("RTCBluetoothManager", "bluetooth audio is DISCONNECTED");
                            // The field state is not changed here; the router's update refreshes
                            // availability only if the state is SCO_DISCONNECTING,
                            // HEADSET_AVAILABLE or HEADSET_UNAVAILABLE.
                            audioRouter.updateAudioDevice();
                        }
                    }
                }
            };
        }
        Context context = App.sActivity.getApplicationContext();
        context.registerReceiver(profileReceiver, f);
    }

    private void unregisterProfileReceiver(){
        Context context = App.sActivity.getApplicationContext();
        context.unregisterReceiver(profileReceiver);
        profileReceiver = null;
    }

    private void stopScoAudio(){
        Log.d("RTCBluetoothManager", "stopScoAudio state: " + state + ", scoIsOn:" + audioManager.isBluetoothScoOn());
        // Does nothing unless SCO is connecting or connected.
        if(state != ScoState.SCO_CONNECTING && state != ScoState.SCO_CONNECTED){
            Log.d("RTCBluetoothManager", "startSco ISN'T DONE: Sco is not Connected/Connecting");
            return;
        }

        // Cancels the pending timeout so it cannot fire after the link is torn down.
        cancelTimer();
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        // SCO_DISCONNECTING makes the router's next update refresh availability from the proxy.
        state = ScoState.SCO_DISCONNECTING;

        Log.d("RTCBluetoothManager", "stopScoAudio is DONE, state: " + state + ", scoIsOn:" + audioManager.isBluetoothScoOn());
    }
    //endregion
    //region Timer
    private void onBluetoothTimeout(){
        Log.d("RTCBluetoothManager", "bluetoothTimeout state: " + state);
        if(state != ScoState.SCO_CONNECTING){
            return;
        }
        // Acts as a flag: 1 when the first connected device already has audio, otherwise 0.
        int scoConnectionAttempt = 0;
        List<BluetoothDevice> devices = headset.getConnectedDevices();
        if(!devices.isEmpty()){
            BluetoothDevice device = devices.get(0);
            if(headset.isAudioConnected(device)){
                Log.d("RTCBluetoothManager", "SCO is CONNECTED with " + device.getName());
                scoConnectionAttempt = 1;
            }
            else{
                Log.d("RTCBluetoothManager", "SCO is NOT CONNECTED with " + device.getName());
            }
        }
        if(scoConnectionAttempt == 1){
            state = ScoState.SCO_CONNECTED;
            scoAttempts = 0;
        }
        else{
            // On failure the state becomes SCO_DISCONNECTING. The router's update then refreshes
            // it to HEADSET_AVAILABLE and retries. Example: the first timeout leaves scoAttempts
            // at 1, so a retry starts; after a second timeout scoAttempts is 2, startScoAudio
            // refuses, and routing falls back to wired, earpiece or speaker.
            stopScoAudio();
        }

        audioRouter.updateAudioDevice();
        Log.d("RTCBluetoothManager", "bluetoothTimout DONE state: " + state);
    }

    private void startTimer(){
        Log.d("RTCBluetoothManager", "startTimer");
        // Waits 4000 ms for SCO audio to come up before onBluetoothTimeout checks it.
        handler.postDelayed(timeoutTask, 4000);
    }

    private void cancelTimer(){
        Log.d("RTCBluetoothManager", "cancelTimer");
        // removeCallbacks matches by Runnable instance, which is why timeoutTask is a single final
        // field.
        handler.removeCallbacks(timeoutTask);
    }
    //endregion
    //region Public API
    void start(){
        // start runs only from NONE; any other state means it has already started.
        if(state != ScoState.NONE){
            Log.w("RTCBluetoothManager", "Invalid BT state: " + state);
            return;
        }
        headset = null;
        adapter = BluetoothAdapter.getDefaultAdapter();
        scoAttempts = 0;

        // Without an adapter the state stays NONE, so stop returns at its adapter check and the
        // router never treats Bluetooth as available.
        if(adapter == null){
            Log.w("RTCBluetoothManager", "Bluetooth ISN'T SUPPORTED");
            return;
        }

        // This early return and the next one leave adapter set but the state at NONE; stop then
        // exits after a no-op stopScoAudio, without unregistering.
        if(!audioManager.isBluetoothScoAvailableOffCall()){
            Log.e("RTCBluetoothManager", "Bluetooth SCO is NOT AVAILABLE OFF CALL");
            return;
        }

        Context context = App.sActivity.getApplicationContext();
        if(!adapter.getProfileProxy(context, profileListener, BluetoothProfile.HEADSET)){
            Log.e("RTCBluetoothManager", "bluetooth.getAdapterProxy FAILED");
            return;
        }
        registerProfileReceiver();
        // The state leaves NONE only after the proxy request and the receiver registration both
        // succeed, so stop knows there is a receiver to unregister.
        state = ScoState.HEADSET_UNAVAILABLE;
    }

    void stop(){
        if(adapter == null) return;

        // Runs before the NONE check; it only acts when SCO is connecting or connected.
        stopScoAudio();
        if(state == ScoState.NONE) return;

        unregisterProfileReceiver();
        cancelTimer();

        if(headset != null){
            adapter.closeProfileProxy(BluetoothHeadset.HEADSET, headset);
            headset = null;
        }
        adapter = null;
        // Returning to NONE lets a later start run again.
        state = ScoState.NONE;
    }

    ScoState getState(){
        return state;
    }

    /**
     * Returns true only when a connect attempt actually began; AudioRouter ignores the result.
     */
    boolean startScoAudio(){
        Log.d("RTCBluetoothManager", "startScoAudio state: " + state + ", scoIsOn:" + audioManager.isBluetoothScoOn());
        if(scoAttempts >= 2){
            Log.d("RTCBluetoothManager", "TOO MANY ATTEMPS");
            return false;
        }

        if(state != ScoState.HEADSET_AVAILABLE){
            Log.d("RTCBluetoothManager", "startSco failed: Headset is unavailable");
            return false;
        }

        state = ScoState.SCO_CONNECTING;
        // startBluetoothSco completes asynchronously; the result comes through
        // ACTION_AUDIO_STATE_CHANGED or the timeout.
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        scoAttempts++;
        startTimer();
        Log.d("RTCBluetoothManager", "startScoAudio is DONE, state: " + state + ", scoIsOn:" + audioManager.isBluetoothScoOn());
        return true;
    }

    void updateDeviceState(){
        // Until the proxy arrives the state is left as it is.
        if(state == ScoState.NONE || headset == null) return;
        Log.d("RTCBluetoothManager", "bluetoothDeviceState UPDATING");
        List<BluetoothDevice> devices = headset.getConnectedDevices();
        // Any connected headset device counts as available.
        if(devices.isEmpty()){
            state = ScoState.HEADSET_UNAVAILABLE;
        }
        else{
            state = ScoState.HEADSET_AVAILABLE;
        }

        Log.d("RTCBluetoothManager", "bluetoothDeviceState UPDATED state: " + state);
    }
    //endregion
}
