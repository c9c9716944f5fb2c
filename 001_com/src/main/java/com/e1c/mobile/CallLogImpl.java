/*
 * The phone's call log as the engine sees it: callType turns a CallLog.Calls type into the
 * engine's call type code (0 incoming, 1 outgoing, 2 missed).
 */
package com.e1c.mobile;

import android.provider.CallLog;

class CallLogImpl {
	static int callType(int type) {
		switch (type) {
			case CallLog.Calls.OUTGOING_TYPE:
				return 1;
			case CallLog.Calls.MISSED_TYPE:
				return 2;
			default:
				return 0;
		}
	}
}
