/*
 * Part of the native engine's stand-in (see Engine): answers MobilePrintDocumentAdapter's native methods by recording
 * each call.
 */
package stubs.engine;

import com.e1c.mobile.GraphicsImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.MobilePrintDocumentAdapter", isInAndroidSdk = false)
public class ShadowMobilePrintDocumentAdapter {
	private static final String CLS = "MobilePrintDocumentAdapter";

	@Implementation
	protected static void nativeOnComplete(long nativeHandle) {
		Engine.record(CLS, "nativeOnComplete", nativeHandle);
	}

	@Implementation
	protected static int nativeOnPaginatePage(int W, int H, int x1, int y1, int x2, long nativeHandler) {
		Engine.record(CLS, "nativeOnPaginatePage", W, H, x1, y1, x2, nativeHandler);
		return 0;
	}

	@Implementation
	protected static void nativeOnDrawPage(GraphicsImpl G, int page, long nativeHandler) {
		Engine.record(CLS, "nativeOnDrawPage", G, page, nativeHandler);
	}
}
