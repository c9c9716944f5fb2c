/*
 * Connects the Android system clipboard to native code through @Keep static methods that use
 * App.sActivity as their context. Reads go through getClipData, which returns the primary clip
 * only when its description lists the requested MIME type. Each getter then returns the value from
 * the first item that has one. Writes go through setClip, which builds a one-item clip that
 * declares the given MIME type plus text/plain. Date and numeric values are carried as the last
 * path segment of a content URI. One static listener, added or removed by setClipboardListener,
 * reports clipboard changes to native code.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import androidx.annotation.Keep;

/**
 * Clipboard handling.
 */
class Clipboard
{
	/**
	 * Callback from java library to server library.
	 * Sent when clipboard has been changed.
	 */
	static public native void NativeOnClipboardChange();
	
	@Keep
	static public boolean hasType(int ctype)
	{
		Activity uiContext = App.sActivity;
	       
		if (uiContext == null)
			return false;
		
		ClipboardManager clipboard =
				(ClipboardManager)(uiContext.getSystemService(Context.CLIPBOARD_SERVICE));
		
		if (clipboard == null)
			return false;
		
		if (clipboard.hasPrimaryClip())
		{
			ClipDescription clipDescription = clipboard.getPrimaryClipDescription();
			
			// Type codes: 0 is text, 1 is date, 2 is numeric; any other code, or an empty
			// clipboard, yields false.
			switch (ctype)
			{
			case 0:
				boolean hasText = clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);
				// HTML counts as text only from Jelly Bean on, matching getHtml, which returns
				// null on older systems.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !hasText)
				{
					hasText = clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML);
				}
				return hasText;
			case 1:
				return clipDescription.hasMimeType("com.e1c.mobile/date");
			case 2:
				return clipDescription.hasMimeType("com.e1c.mobile/numeric");
			default:
				break;
			}
		}
	    return false;
	}
	
	private static ClipData getClipData(String clipMimeType)
	{
		Activity uiContext = App.sActivity;
	       
		if (uiContext == null)
			return null;
		
		ClipboardManager clipboard =
				(ClipboardManager)(uiContext.getSystemService(Context.CLIPBOARD_SERVICE));
		
		if (clipboard == null)
		{
			return null;
		}
		
		if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClipDescription().hasMimeType(clipMimeType))
		{
	        return clipboard.getPrimaryClip();
		}
		
		return null;
	}

	@Keep
	static public String getPlainText()
	{
		ClipData cd = getClipData(ClipDescription.MIMETYPE_TEXT_PLAIN);
		if (cd != null)
		{
			// Items without text are skipped; the first item with text wins.
			for (int i = 0; i < cd.getItemCount(); i++)
			{
				ClipData.Item item = cd.getItemAt(i);
				CharSequence textSeq = item.getText();
				if (textSeq != null)
				{
					return textSeq.toString();
				}
			}
		}
		// try to find text/html and convert it to plain text
		String html = null;
		// Falls back to HTML and strips the markup with Html.fromHtml; a conversion exception
		// gives null instead of propagating.
		if ((html = getHtml()) != null)
		{
			CharSequence converted;
			try
			{
				converted = Html.fromHtml(html);
			}
			catch (RuntimeException e)
			{
				return null;
			}
			return (converted != null ? converted.toString() : null);
		}
		return null;
	}
	
	@Keep
	static public String getDate()
	{
		ClipData cd = getClipData("com.e1c.mobile/date");
		if (cd != null)
		{
			for (int i = 0; i < cd.getItemCount(); i++)
			{
				ClipData.Item item = cd.getItemAt(i);
				Uri uri = item.getUri();
				if (uri != null)
				{
					return uri.getLastPathSegment();
				}
			}
		}
		return null;
	}
	
	@Keep
	static public String getNumeric()
	{
		ClipData cd = getClipData("com.e1c.mobile/numeric");
		if (cd != null)
		{
			for (int i = 0; i < cd.getItemCount(); i++)
			{
				ClipData.Item item = cd.getItemAt(i);
				Uri uri = item.getUri();
				if (uri != null)
				{
					return uri.getLastPathSegment();
				}
			}
		}
		return null;
	}
	
	@Keep
	static public String getHtml()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			ClipData cd = getClipData(ClipDescription.MIMETYPE_TEXT_HTML);
			if (cd != null)
			{
				for (int i = 0; i < cd.getItemCount(); i++)
				{
					ClipData.Item item = cd.getItemAt(i);
					String htmlStr = item.getHtmlText();
					if (htmlStr != null)
					{
						return htmlStr;
					}
				}
			}
		}
		return null;
	}
	
	@Keep
	static public String getRTF()
	{
		// RTF is read from the item text, which is where setRTF stores it.
		ClipData cd = getClipData("text/rtf");
		if (cd != null)
		{
			for (int i = 0; i < cd.getItemCount(); i++)
			{
				ClipData.Item item = cd.getItemAt(i);
				CharSequence textSeq = item.getText();
				if (textSeq != null)
				{
					return textSeq.toString();
				}
			}
		}
		return null;
	}

	private static void setClip(Context ctx, String label, String uriPath, String plainText, String mimeType, String html)
	{
		if (ctx == null)
		{
			return;
		}
		
		ClipboardManager clipboard =
				(ClipboardManager)(ctx.getSystemService(Context.CLIPBOARD_SERVICE));
		
		if (clipboard == null)
		{
			return;
		}
		
		ClipDescription clipDescr;
		// The custom type comes first and text/plain second, so readers that only accept plain
		// text can still paste the plainText part.
		if (mimeType != null)
		{
			String[] mimeTypes = new String[] { mimeType, ClipDescription.MIMETYPE_TEXT_PLAIN };
			clipDescr = new ClipDescription(label, mimeTypes);
		}
		else
		{
			String[] mimeTypes = new String[] { ClipDescription.MIMETYPE_TEXT_PLAIN };
			clipDescr = new ClipDescription(label, mimeTypes);
		}
		ClipData.Item clipItem;
		// Only HTML clips carry both plain and HTML text; that item constructor needs Jelly Bean.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
				&& mimeType != null && ClipDescription.MIMETYPE_TEXT_HTML.compareToIgnoreCase(mimeType) == 0)
		{
			Uri uri = null;
			if (uriPath != null)
			{
				uri = Uri.parse("content://" + mimeType + "/" + uriPath);
			}
			clipItem = new ClipData.Item(plainText, html, null, uri);
		}
		else
		{
			Uri uri = null;
			if (uriPath != null)
			{
				uri = Uri.parse("content://" + mimeType + "/" + uriPath);
			}
			clipItem = new ClipData.Item(plainText, null, uri);
		}
		
		// Create a new ClipData from the description and the item
		ClipData clip = new ClipData(clipDescr, clipItem);
		
		clipboard.setPrimaryClip(clip);
	}
	
	@Keep
	static public void setPlainText(String text)
	{
		Activity uiContext = App.sActivity;
		
		// A null mimeType produces a clip that declares only text/plain.
		setClip(uiContext, "text", null, text, null, null);
	}
	
	@Keep
	static public void setHtmlText(String html, String plainText)
	{
		Activity uiContext = App.sActivity;
		
		// The plain text goes with the HTML so that consumers reading only text/plain still get a
		// value.
		setClip(uiContext, "html", null, plainText, ClipDescription.MIMETYPE_TEXT_HTML, html);
	}
	
	@Keep
	static public void setDate(String uriPath, String text)
	{
		Activity uiContext = App.sActivity;
		
		setClip(uiContext, "date", uriPath, text, "com.e1c.mobile/date", null);
	}
	
	@Keep
	static public void setNumeric(String uriPath, String text)
	{
		Activity uiContext = App.sActivity;
		
		setClip(uiContext, "numeric", uriPath, text, "com.e1c.mobile/numeric", null);
		
	}
	
	@Keep
	static public void setRTF(String text)
	{
		Activity uiContext = App.sActivity;
		setClip(uiContext, "text", null, text, "text/rtf", null);
	}
	
	/**
	 * Uses a caller-supplied context instead of App.sActivity, so it also works when no activity
	 * is set.
	 */
	static public void setPlainTextWithContext(Context context, String text)
	{
		setClip(context, "text", null, text, null, null);
	}
	
	/**
	 * Non-null exactly while a listener is registered; it is shared by all enable and disable
	 * calls.
	 */
	private static ClipboardManager.OnPrimaryClipChangedListener primaryClipListener;
	
	@Keep
	public static void setClipboardListener(boolean state)
	{
		Activity uiContext = App.sActivity;
		if (uiContext == null)
			return;
		ClipboardManager clipboard =
				(ClipboardManager)(uiContext.getSystemService(Context.CLIPBOARD_SERVICE));
		if (state)
		{
			// A repeated enable call does nothing, so at most one listener is ever registered.
			if (primaryClipListener == null)
			{
				primaryClipListener = new ClipboardManager.OnPrimaryClipChangedListener()
				{
					@Override
					public void onPrimaryClipChanged()
					{
						// send callback to server library
						NativeOnClipboardChange();
					}
				};
				clipboard.addPrimaryClipChangedListener(primaryClipListener);
			}
		}
		else
		{
			if (primaryClipListener != null)
			{
				clipboard.removePrimaryClipChangedListener(primaryClipListener);
				// Cleared so that a later enable registers a new listener.
				primaryClipListener = null;
			}
		}
	}
}
