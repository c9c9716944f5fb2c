/*
 * Part of the native engine's stand-in (see Engine): answers MobilePrintDocumentAdapter's native
 * methods by recording each call. The engine's printable documents are Engine.documents, each a
 * height in points: nativeOnPaginatePage answers how many pages of the given size (less its top
 * and bottom margins) that height fills, and nativeOnDrawPage writes the page's number on it.
 */
package stubs.engine;

import android.graphics.Color;
import android.graphics.Paint;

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
		Integer height = Engine.documents.get(nativeHandler);
		int pageHeight = H - 2 * y1;
		return height == null || pageHeight <= 0 ? 0 : (height + pageHeight - 1) / pageHeight;
	}

	@Implementation
	protected static void nativeOnDrawPage(GraphicsImpl G, int page, long nativeHandler) {
		Engine.record(CLS, "nativeOnDrawPage", G, page, nativeHandler);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(24);
		G.getCanvas().drawText("Page " + page, 72, 72, paint);
	}
}
