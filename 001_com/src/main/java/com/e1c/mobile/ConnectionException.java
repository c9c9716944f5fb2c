/*
 * Checked exception that carries a numeric error code alongside its message.
 */
package com.e1c.mobile;

class ConnectionException extends Exception {

    private int errorCode;

    public ConnectionException(String detailMessage, int errorCode) {
        super(detailMessage);
        this.errorCode = errorCode;
    }

    public final int getErrorCode() {
        return errorCode;
    }

}
