/*
 * Stand-in for the native engine (the app's C++ libraries), which can't be had here. The shadows
 * beside it answer the Java code's `native` methods under Robolectric: each call is recorded here
 * with its class, method and arguments, and only what the Java code depends on is answered.
 */
package stubs.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Engine {
	/** One native call the Java code made. */
	public static final class Call {
		public final String cls;
		public final String method;
		public final List<Object> args;

		Call(String cls, String method, Object[] args) {
			this.cls = cls;
			this.method = method;
			this.args = Arrays.asList(args);
		}

		@Override
		public String toString() {
			return cls + "." + method + args;
		}
	}

	private static final List<Call> calls = new ArrayList<>();

	private Engine() {
	}

	public static void record(String cls, String method, Object... args) {
		synchronized (calls) {
			calls.add(new Call(cls, method, args));
			calls.notifyAll();
		}
	}

	/** The calls recorded so far, oldest first. */
	public static List<Call> calls() {
		synchronized (calls) {
			return new ArrayList<>(calls);
		}
	}

	/** The recorded calls of one native method, oldest first. */
	public static List<Call> calls(String method) {
		List<Call> found = new ArrayList<>();
		for (Call call : calls())
			if (call.method.equals(method))
				found.add(call);
		return found;
	}

	/** Waits until the method has been called count times in all, or the time is up; returns its calls. */
	public static List<Call> await(String method, int count, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		synchronized (calls) {
			while (calls(method).size() < count && System.currentTimeMillis() < end)
				calls.wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return calls(method);
	}

	public static void reset() {
		synchronized (calls) {
			calls.clear();
		}
	}
}
