/*
 * Stand-in for the native engine (the app's C++ libraries), which can't be had here. The shadows
 * beside it answer the Java code's `native` methods under Robolectric: each call is recorded here
 * with its class, method and arguments, and only what the Java code depends on is answered.
 */
package stubs.engine;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.DisplayMetrics;

import com.e1c.mobile.App;
import com.e1c.mobile.IView;
import com.e1c.mobile.R;
import com.e1c.mobile.UIView;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
			return cls + "." + method + Arrays.deepToString(args.toArray());
		}
	}

	private static final List<Call> calls = new ArrayList<>();

	/** What NativeLoadLibs answers: false makes the app show its library error. */
	public static boolean loadLibs = true;
	/** The colour of the engine's first screen. */
	public static final int FIRST_SCREEN_COLOR = 0xff2e6da4;
	/** The engine's first screen, made at NativeAppInit. */
	public static IView firstScreen;
	/** The texts the engine draws in its UIText views, by handle. */
	public static final Map<Long, String> texts = new HashMap<>();
	/** The engine's tokens (conversations, calls) whose notifications it no longer wants shown. */
	public static final Set<String> doneNotifications = new HashSet<>();
	/** The documents the engine can print, by handle: each one's height in points. */
	public static final Map<Long, Integer> documents = new HashMap<>();

	private Engine() {
	}

	public static void record(String cls, String method, Object... args) {
		// the Java code reuses some arrays (UIView's touch arrays), so each is kept as it was now
		for (int i = 0; i < args.length; i++)
			if (args[i] != null && args[i].getClass().isArray()) {
				int length = Array.getLength(args[i]);
				Object copy = Array.newInstance(args[i].getClass().getComponentType(), length);
				System.arraycopy(args[i], 0, copy, 0, length);
				args[i] = copy;
			}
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
		texts.clear();
		documents.clear();
		doneNotifications.clear();
	}

	/**
	 * As a real engine's start: one view, shown as the app's content and filling the window in one
	 * colour, with a small tree on it: a box with a border and rounded corners, a text the engine
	 * draws, an image and a spinner.
	 */
	static void showFirstScreen() {
		Context context = RuntimeEnvironment.getApplication();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		firstScreen = UIView.create(1);
		App.show(firstScreen);
		sync(firstScreen, FIRST_SCREEN_COLOR, metrics.widthPixels, metrics.heightPixels);

		IView box = UIView.create(2);
		box.doSync(false, false, false, false, true, 0xff1b2a3a, 4, true, 16,
				true, 0xfff58a1f, true, 0, 0, 160, 60, true, 100, 50,
				false, 0, false, 1, 1, false, 1, false, false, 0, 0, 1, 1,
				false, null, null, false, 0, 0, 0, 0, 0,
				false, 0, 0, 0, 0, false, 0, true, true, false, 0, 0, false, false);
		IView text = create("com.e1c.mobile.UIText", 3);
		texts.put(3L, "Mobile");
		sync(text, 0, 160, 40);
		text.setPosition(100, 110);
		IView image = UIView.create(4);
		image.doSync(false, false, false, false, false, 0, 0, false, 0,
				false, 0, true, 0, 0, 48, 48, true, 44, 170,
				false, 0, false, 1, 1, false, 1, false, false, 0, 0, 1, 1,
				true, BitmapFactory.decodeResource(context.getResources(), R.drawable.icon), null, false, 0, 0, 0, 0, 0,
				false, 0, 0, 0, 0, true, 13, false, false, false, 0, 0, false, false);
		IView spinner = create("com.e1c.mobile.UIActivityIndicator", 5);
		sync(spinner, 0, 48, 48);
		spinner.setPosition(124, 170);
		call(spinner, "doAISync", true, 4f, false, 0f, 1f, true, true, false, false, true, Color.WHITE);
		firstScreen.doSyncChildren(new IView[] {box, text, image, spinner});
	}

	/** Creates a view as the engine does, through the class's static create(handle). */
	public static IView create(String className, long handle) {
		return (IView) call(null, className, "create", handle);
	}

	/** Calls a method as the engine does through JNI, which Java's access rules don't bind. */
	public static Object call(Object target, String method, Object... args) {
		return call(target, target.getClass().getName(), method, args);
	}

	private static Object call(Object target, String className, String method, Object... args) {
		try {
			for (Class<?> cls = Class.forName(className); cls != null; cls = cls.getSuperclass())
				for (Method m : cls.getDeclaredMethods())
					if (m.getName().equals(method) && m.getParameterCount() == args.length) {
						m.setAccessible(true);
						return m.invoke(target, args);
					}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalArgumentException(className + "." + method);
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
