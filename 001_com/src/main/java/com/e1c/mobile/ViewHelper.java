/*
 * Manages ConnectionListener registration and notification, and receives onResume and onPause
 * calls.
 */
package com.e1c.mobile;

interface ViewHelper {

    void addListener(ConnectionListener listener);

    void removeListener(ConnectionListener listener);

    void notifyListener(ConnectionListener listener);

    void onResume();

    void onPause();
}
