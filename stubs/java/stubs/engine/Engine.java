/*
 * Stand-in for the native engine (the app's C++ libraries), which can't be had here. The shadows
 * beside it answer the Java code's `native` methods under Robolectric: each call is recorded here
 * with its class, method and arguments, and only what the Java code depends on is answered.
 */
package stubs.engine;

import android.util.DisplayMetrics;

import com.e1c.mobile.App;
import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

public final class Engine {
	/** One native call the Java code made. */
	public static final class Call {
		public final String cls;
		public final String method;
		public final List<Object> args;
		/** The thread the call came on. */
		public final Thread thread = Thread.currentThread();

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

	/** What NativeLoadLibs answers: false makes the app show its library error. */
	public static boolean loadLibs = true;
	/** The colour of the engine's first screen. */
	public static final int FIRST_SCREEN_COLOR = 0xff2e6da4;
	/** The engine's first screen, made at NativeAppInit. */
	public static IView firstScreen;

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
		loadLibs = true;
		firstScreen = null;
	}

	/** As a real engine's start: one view, shown as the app's content, filling the window in one colour. */
	static void showFirstScreen() {
		DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		firstScreen = UIView.create(1);
		App.show(firstScreen);
		sync(firstScreen, FIRST_SCREEN_COLOR, metrics.widthPixels, metrics.heightPixels);
	}

	/** The app reported the visible desktop area: the first screen takes all of it. */
	static void fillArea(int width, int height) {
		if (firstScreen != null)
			sync(firstScreen, FIRST_SCREEN_COLOR, width, height);
	}

	/** doSync with the background colour, the bounds and the centre position set, nothing else. */
	public static void sync(IView view, int color, float width, float height) {
		view.doSync(false, false, false, false, false, 0, 0, false, 0,
				true, color, true, 0, 0, width, height, true, width / 2, height / 2,
				false, 0, false, 1, 1, false, 1, false, false, 0, 0, 1, 1,
				false, null, null, false, 0, 0, 0, 0, 0,
				false, 0, 0, 0, 0, false, 0, false, false, false, 0, 0, false, false);
	}
}
