/*
 * Stand-in for WebRTC's AudioSource: the microphone, which carries no sound here.
 */
package org.webrtc;

public class AudioSource {
}
