/*
 * Part of the native engine's stand-in (see Engine): answers UIText's native methods by recording
 * each call; NativeOnDraw draws the text the engine keeps for the view, in white, centred.
 */
package stubs.engine;

import android.graphics.Color;
import android.graphics.Paint;

import com.e1c.mobile.GraphicsImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.e1c.mobile.UIText", isInAndroidSdk = false)
public class ShadowUIText extends ShadowUIView {
	private static final String CLS = "UIText";

	@Implementation
	protected static void NativeOnDraw(long nativeView, GraphicsImpl gfx, int width, int height) {
		Engine.record(CLS, "NativeOnDraw", nativeView, gfx, width, height);
		String text = Engine.texts.get(nativeView);
		if (text != null) {
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.WHITE);
			paint.setTextSize(height * 0.6f);
			paint.setTextAlign(Paint.Align.CENTER);
			gfx.getCanvas().drawText(text, width / 2f, height * 0.75f, paint);
		}
	}
}
