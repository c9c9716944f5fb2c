/*
 * Stand-in for WebRTC's MediaConstraints; the stand-in engine has no optional behaviour to tune.
 */
package org.webrtc;

public class MediaConstraints {
}
