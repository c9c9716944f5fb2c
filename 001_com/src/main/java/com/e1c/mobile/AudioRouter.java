/*
 * Routes call audio to a Bluetooth SCO headset, a wired headset, the earpiece or the speakerphone.
 * start() saves the current audio mode, microphone mute and speakerphone flags, requests
 * voice-call focus, switches to communication mode, starts the BluetoothScoManager and listens for
 * headset plug broadcasts. stop() undoes these steps and restores the saved values.
 * updateAudioDevice is the single place where a route is chosen; it is called from start, from the
 * plug receiver, from setPreferEarpiece and from BluetoothScoManager whenever Bluetooth state
 * changes.
 */
package com.e1c.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

@SuppressWarnings("WeakerAccess")
public class AudioRouter {
    private AudioManager audioManager;
    /**
     * Null until the first start, which resets it to NONE; setAudioDevice compares against it to
     * skip repeated selections.
     */
    private AudioDevice selectedDevice;

    private BroadcastReceiver headsetReceiver;

    private BluetoothScoManager bluetoothManager;

    private boolean started;
    /**
     * The saved* fields are captured in start before anything is changed, and are written back in
     * stop.
     */
    private boolean savedMicMute;
    private boolean savedSpeakerphoneOn;
    private int     savedAudioMode;
    /**
     * Set first by hasWiredHeadset in start, then kept current by ACTION_HEADSET_PLUG broadcasts.
     */
    private boolean wiredHeadsetConnected;
    private boolean preferEarpiece = false;

    public AudioRouter(){
        // App.sActivity must already be set when the router is built, or this call throws.
        audioManager = (AudioManager)App.sActivity.getSystemService(Context.AUDIO_SERVICE);

        started = false;
        selectedDevice = null;
        // The manager keeps a reference back to this router so it can call updateAudioDevice on
        // its own state changes.
        bluetoothManager = new BluetoothScoManager(this);
    }
    //region Headset listener
    private void registerHeadsetReceiver(){
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_HEADSET_PLUG);

        {
            headsetReceiver = new BroadcastReceiver(){
                @Override
                public void onReceive(Context context, Intent intent){
                    String action = intent.getAction();
                    if(action == null) return;
                    if(action.equals(Intent.ACTION_HEADSET_PLUG)){
                        // A state of 1 means plugged in; a missing extra defaults to 0 and is
                        // treated as unplugged.
                        int state = intent.getIntExtra("state", 0);
                        int microphone = intent.getIntExtra("microphone", 0);
                        String name = intent.getStringExtra("name");

                        wiredHeadsetConnected = state == 1;
                        updateAudioDevice();
                        Log.d("RTCAudioManager", "ACTION_HEADSET state:" + state + ", micro: " + microphone + ", name: " + name);
                    }
                }
            };
        }

        Context context = App.sActivity.getApplicationContext();
        // Registered on the application context; unregisterHeadsetReceiver fetches the same
        // context to undo it.
        context.registerReceiver(headsetReceiver, f);
    }

    private void unregisterHeadsetReceiver(){
        Context context = App.sActivity.getApplicationContext();
        // Valid only after registerHeadsetReceiver; stop reaches this only when started is true.
        context.unregisterReceiver(headsetReceiver);
        headsetReceiver = null;
    }
    //endregion
    //region Utils
    private void setSpeakerphone(boolean on){
        // Reading the flag first avoids a redundant AudioManager call when the state already
        // matches.
        if(audioManager.isSpeakerphoneOn() != on){
            audioManager.setSpeakerphoneOn(on);
        }
    }

    private void setMicrophoneMute(boolean on){
        if (audioManager.isMicrophoneMute() != on) {
            audioManager.setMicrophoneMute(on);
        }
    }
    //region Wired headset
    private boolean hasWiredHeadset(){
        // getDevices exists only from API 23 (M), so older devices fall back to the deprecated
        // isWiredHeadsetOn.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            @SuppressWarnings("deprecation")
            boolean headset = audioManager.isWiredHeadsetOn();
            return headset;
        }
        else{
            AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
            for(AudioDeviceInfo device : devices){
                final int type = device.getType();
                if(type == AudioDeviceInfo.TYPE_WIRED_HEADSET){
                    return true;
                }
                else if(type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES){
                    return true;
                }
                else if(type == AudioDeviceInfo.TYPE_USB_DEVICE){
                    return true;
                }
            }
            return false;
        }
    }
    //endregion
    private void setAudioDevice(AudioDevice device){
        Log.d("RTCAudioManager", "setAudioDevice device:" + device);
        // Re-selecting the current device is a no-op; because start resets selectedDevice to NONE,
        // the first update after start always applies.
        if(selectedDevice == device) return;

        switch(device){
            case SPEAKERPHONE:
                setSpeakerphone(true);
                break;
            // These three routes only turn the speakerphone off; which output then plays is left
            // to the platform.
            case EARPIECE:
            case WIRED_HEADSET:
            case BLUETOOTH_HEADSET:
                setSpeakerphone(false);
                break;
            // NONE only logs, yet it is still stored as the selected device below.
            case NONE:
                Log.d("RTCAudioManager", "setAudioDevice INVALID DEVICE");
        }

        selectedDevice = device;
    }
    //endregion
    //region Configuration
    public void start(){
        // Repeated start calls are ignored until stop runs.
        if(started){
            return;
        }

        savedAudioMode = audioManager.getMode();
        savedMicMute = audioManager.isMicrophoneMute();
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();

        wiredHeadsetConnected = hasWiredHeadset();

        // Focus is requested with a null listener; stop abandons it with null to match.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        setMicrophoneMute(false);

        selectedDevice = AudioDevice.NONE;

        // Bluetooth is started before the first routing decision so that decision sees its state;
        // the plug receiver is registered last.
        bluetoothManager.start();
        updateAudioDevice();

        registerHeadsetReceiver();

        started = true;
    }

    public void stop(){
        if(!started){
            return;
        }

        unregisterHeadsetReceiver();

        bluetoothManager.stop();
        // selectedDevice is left as it is here; the next start resets it to NONE.
        setSpeakerphone(savedSpeakerphoneOn);
        setMicrophoneMute(savedMicMute);
        audioManager.setMode(savedAudioMode);
        audioManager.abandonAudioFocus(null);

        started = false;
    }
    //endregion
    //region Devices
    enum AudioDevice{
        SPEAKERPHONE,
        WIRED_HEADSET,
        EARPIECE,
        BLUETOOTH_HEADSET,
        NONE,
    }
    //endregion

    public void setPreferEarpiece(boolean preferEarpiece) {
        this.preferEarpiece = preferEarpiece;

        // Signal a change by re-evaluating the audio device.
        updateAudioDevice();
    }

    /**
     * Availability is refreshed from the headset proxy only when no SCO link is connecting or
     * connected, so a pending attempt is not overwritten; an available headset then gets a connect
     * attempt. Priority is Bluetooth, wired, earpiece if preferred, then speaker. Example: a
     * Bluetooth headset is connected but two SCO attempts already failed, so startScoAudio
     * refuses, the state stays HEADSET_AVAILABLE, and a plugged-in wired headset wins.
     */
    void updateAudioDevice() {
        BluetoothScoManager.ScoState scoState = bluetoothManager.getState();

        Log.d("RTCAudioManager", "updateAudioDevice wired: " + wiredHeadsetConnected + ", state:" + scoState);

        if(scoState == BluetoothScoManager.ScoState.SCO_DISCONNECTING ||
            scoState == BluetoothScoManager.ScoState.HEADSET_AVAILABLE ||
            scoState == BluetoothScoManager.ScoState.HEADSET_UNAVAILABLE){

            bluetoothManager.updateDeviceState();
        }

        if(bluetoothManager.getState() == BluetoothScoManager.ScoState.HEADSET_AVAILABLE){
            bluetoothManager.startScoAudio();
        }

        if(bluetoothManager.getState() == BluetoothScoManager.ScoState.SCO_CONNECTED){
            setAudioDevice(AudioDevice.BLUETOOTH_HEADSET);
        }
        else if(wiredHeadsetConnected){
            setAudioDevice(AudioDevice.WIRED_HEADSET);
        }
        else if(preferEarpiece){
            setAudioDevice(AudioDevice.EARPIECE);
        }
        else {
            setAudioDevice(AudioDevice.SPEAKERPHONE);
        }
        Log.d("RTCAudioManager", "new selected device: " + selectedDevice);
    }
}
