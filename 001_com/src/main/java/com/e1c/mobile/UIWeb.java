/*
 * Wraps an Android WebView as a view driven by a native peer identified by nativePtr. Native code
 * creates it through create, pushes geometry, colors, border and animation state through doSync,
 * and starts loads and scripts. Static native methods report load start and completion, focus
 * changes, script results and touches back. Page-initiated navigation is never followed directly:
 * it is reported and cancelled, so every load begins in loadUrl, loadHTMLString, loadData or
 * loadFile, which set the loading flag that the error handler and onPageLoaded rely on. Touch
 * handling follows one active pointer to decide when a drag becomes a page scroll, forwarding the
 * other touches in screen coordinates and sending native code a cancel when scrolling takes over.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Keep;

import com.e1c.mobile.anim.AnimationSet;

import java.io.FileReader;
import java.io.IOException;

@SuppressLint("ViewConstructor")
class UIWeb extends WebView implements IView {
    /**
     * Handle passed to every native callback; detachNative sets it to zero, and the touch and
     * focus paths skip their native calls while it is zero.
     */
    long nativePtr;

    /**
     * Content scroll origin last given to setBounds; getBounds reports it as left and top.
     */
    float boundsLeft, boundsTop;
    /**
     * width and height are the view size, positionX and positionY its centre, so the top-left
     * corner is position minus half the size, e.g. positionX 200 with width 100 gives x 150.
     */
    float width, height, positionX, positionY;

    /**
     * Id of the pointer whose movement decides scrolling, or INVALID_POINTER_ID when no gesture is
     * tracked.
     */
    int activePointerId = MotionEvent.INVALID_POINTER_ID;
    boolean touchScrollEnabled = true;
    /**
     * isScrolling is set once a drag passes touchSlop on an axis the page can still scroll;
     * scrollIntercepted marks that native code is still owed a cancel for the gesture it had been
     * receiving.
     */
    boolean isScrolling, scrollIntercepted;
    /**
     * Reference point that drag distances are measured from; moved along with the finger while the
     * page cannot scroll in the drag direction.
     */
    float touchDownX, touchDownY;
    int touchSlop;
    /**
     * True from the start of a load until onPageLoaded; the error page replaces content only while
     * this is set.
     */
    boolean loading;

    /**
     * Changed only through doSync; while false, dispatchTouchEvent rejects all touches and
     * isEnabledRecursive reports false.
     */
    boolean enabled;

    /**
     * Stops the error page from being written twice in one load and keeps the pre-M progress path
     * from reporting the error page as a loaded page.
     */
    boolean errorShown;

    @Keep
    public static IView create(long nativePtr) {
        return new UIWeb(nativePtr);
    }

    // Background support //
    int backgroundColor, borderWidth, borderColor;
    float cornerRadius;

    /**
     * Set when the view has moved on screen during a gesture, after which onTouchEvent stops
     * passing that gesture to WebView.
     */
    boolean touchCancelled;
    /**
     * Screen position recorded at ACTION_DOWN, compared in onTouchEvent with the current one to
     * detect that the view moved under the finger.
     */
    int[] screenLocation = new int[2];

    /**
     * Installs a transparent GradientDrawable as background; setBackgroundColor and
     * applyCornerRadius cast getBackground to GradientDrawable, so this must run before either.
     */
    private void configureView() {
        setPadding(0, 0, 0, 0);
        GradientDrawable bk = new GradientDrawable();
        bk.setShape(GradientDrawable.RECTANGLE);
        bk.setColor(Color.TRANSPARENT);
        setBackgroundDrawable(bk);
        setEnabled(true);
        setClipChildren(false);
        setClipToPadding(false);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setVisibility(View.VISIBLE);
        setOverScrollMode(WebView.OVER_SCROLL_ALWAYS);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureSettings() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
    }

    private void setupClients() {
        setWebViewClient(new WebViewClient() {
            // Returning true cancels the navigation the page asked for; native code is told the
            // URL and decides whether to call loadUrl. Clearing errorShown lets a later failure
            // show the error page again.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                errorShown = false;
                NativeOnLoadStarting(nativePtr, url);
                return true;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            public void onPageFinished(WebView view, String url) {
                errorShown = false;
            }

            // Load completion is reported when the new page first becomes visible; this callback
            // exists from API M, and the chrome client covers older platforms.
            public void onPageCommitVisible(WebView view, String url) {
                onPageLoaded(url);
            }

            // Shows an error page with a retry button for connection errors while loading
            private boolean handleLoadError(WebView view, int errorCode, String failingUrl) {
                // The built-in page is used only while a load is in progress and only for these
                // three codes; false tells the caller to skip default handling, true sends it on
                // to super.
                if (loading && (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT
                        || errorCode == ERROR_TIMEOUT)) {
                    if (!errorShown) {
                        // All page texts come from native string resources by key, so the page
                        // follows the app's language.
                        String retryBtn = Utils.NativeLoadString("IDS_WEBVIEW_BTN_RETRY");
                        String connErr = Utils.NativeLoadString("IDS_WEBVIEW_CONNECTION_ERROR");
                        String details = Utils.NativeLoadString("IDS_WEBVIEW_ERROR_DETAILS");
                        String failedUrl = Utils.NativeLoadString("IDS_WEBVIEW_FAILED_URL");

                        // Percent-encode characters that would break out of the HTML/JS strings below
                        String safeUrl = failingUrl == null ? null : failingUrl.replace("\\", "%5C").replace("'", "%27")
                                .replace("\"", "%22").replace("<", "%3C").replace(">", "%3E");

                        // The details link hides itself and reveals the block with the failing
                        // URL; the retry button, once the document is complete, disables itself
                        // and navigates to safeUrl, which goes through shouldOverrideUrlLoading
                        // like any other page navigation.
                        String html =
                                "<html><head><meta content=\"width=device-width, minimum-scale=1.0\" name=\"viewport\" />" +
                                        "<style>.btn-link {background:none!important;border:none;padding:0!important;color:#069;text-decoration:underline;} .btn-primary {background-color: #fce851;border-color: #fce851;color: black;}" +
                                        " .btn-primary:active {color: #fff;background-color: #007bff;border-color: #007bff;} .btn {display: inline-block;font-weight: 400;text-align: center;white-space: nowrap;vertical-align: middle;user-select: none;border: 1px solid transparent;" +
                                        "padding: .375rem .75rem;font-size: 1rem;line-height: 1.5;border-radius: .25rem;transition: color .15s ease-in-out,background-color .15s ease-in-out,border-color .15s ease-in-out,box-shadow .15s ease-in-out;text-decoration: none !important;}</style>" +
                                        "<script language=\"javascript\">" +
                                        "function toggle_visibility() {var failed_url=document.getElementById(\"failed_url\");failed_url.style.display=\"block\";var details=document.getElementById(\"details\");details.style.display=\"none\";} " +
                                        "function reload_page() {if (document.readyState == \"complete\") {var reload_btn=document.getElementById(\"reload_btn\");reload_btn.disabled=true;window.location.href=\"" +
                                        safeUrl + "\";}}" +
                                        "</script></head><body><div align=\"center\" style=\"color:black;overflow-wrap:break-word;font-size:1rem;font-family: -apple-system,BlinkMacSystemFont,&quot;Segoe UI&quot;,Roboto,&quot;Helvetica Neue&quot;,Arial,sans-serif,&quot;Apple Color Emoji&quot;,&quot;Segoe UI Emoji&quot;,&quot;Segoe UI Symbol&quot;;\">" +
                                        "<br>" + connErr + "<br><br><input type=\"button\" class=\"btn-link\" style=\"display:block\" id=\"details\" onclick=\"toggle_visibility()\" value=\"" +
                                        details + "\" /><div id=\"failed_url\" style=\"display:none\">" + failedUrl + " <br><b>" + safeUrl +
                                        "</b></div><br><br><input id=\"reload_btn\" type=\"button\" class=\"btn btn-primary\" onclick=\"reload_page()\" value=\"" + retryBtn +
                                        "\"/></div></body></html>";
                        // Set before writing, so further error callbacks during the same load do
                        // nothing until a new load clears it.
                        errorShown = true;
                        // The page is written into the current document by script with no result
                        // requested; html sits inside a single-quoted JavaScript literal, so single
                        // quotes in the URL were encoded and those of the texts are escaped.
                        runJSScript("document.open();document.write('" + html.replace("\\", "\\\\").replace("'", "\\'") + "');document.close();", false);
                    }
                    return false;
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (handleLoadError(view, errorCode, failingUrl)) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            // From API M this overload supplies the code and URL through the request and error
            // objects, and is called for subresources too; a main-frame error shares the older
            // overload's handling.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (!request.isForMainFrame() || handleLoadError(view, error.getErrorCode(), request.getUrl().toString())) {
                    super.onReceivedError(view, request, error);
                }
            }
        });

        setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // Before M, onPageCommitVisible never fires, so reaching 100 percent progress
                // serves as completion, unless the error page is what finished loading.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !errorShown && progress == 100) {
                    onPageLoaded(view.getUrl());
                }
            }
        });
    }

    /**
     * Object exposed to page scripts as jsResults; the pre-KitKat path of runJSScript calls
     * returnResult with the script's value, which is passed to native code on whatever thread
     * WebView uses for bridge calls.
     */
    private class JsResultBridge {

        @JavascriptInterface
        public void returnResult(String value) {
            NativeOnJSResult(nativePtr, value);
        }

    }

    @SuppressLint("AddJavascriptInterface")
    void addJsInterface() {
        // Registered only below KitKat, where evaluateJavascript is not available to return
        // results.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            addJavascriptInterface(new JsResultBridge(), "jsResults");
        }
    }

    private void initLayoutHook() {
    }

    /**
     * Clearing loading first means errors arriving after completion no longer replace the page.
     */
    void onPageLoaded(String url) {
        loading = false;
        NativeOnLoadComplete(nativePtr, url);

        // Below KitKat the view is laid out once with its bottom one pixel lower and then at its
        // real size, so the bounds really change and a fresh layout pass runs. Example: centre
        // (200,300) and size 100x50 give (150,275)-(250,325), first with bottom 326.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            int x = (int) (positionX - width / 2f);
            int y = (int) (positionY - height / 2f);
            int xw = x + Math.round(width);
            int yh = y + Math.round(height);
            layout(x, y, xw, yh + 1);
            layout(x, y, xw, yh);
        }
    }

    /**
     * Created in the app's current activity; touchSlop is read before any touch can arrive, and
     * the clients are installed last, after the view and settings are configured.
     */
    public UIWeb(long nv) {
        super(App.sActivity);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        nativePtr = nv;
        configureView();
        configureSettings();
        // Zero leaves the initial scale to WebView's default behaviour.
        setInitialScale(0);
        addJsInterface();
        initLayoutHook();
        setupClients();
    }

    @Override
    public long getNativeView() {
        return nativePtr;
    }

    @Keep
    public String getUserAgent() {
        return getSettings().getUserAgentString();
    }

    @Keep
    public void loadHTMLString(String html) {
        // Marks a load in progress and clears errorShown so a failure of this load can show the
        // error page. Scroll bars are switched off around the call and on again afterwards, so
        // after any load both bars are enabled although configureView disabled them.
        loading = true;
        errorShown = false;
        super.setVerticalScrollBarEnabled(false);
        super.setHorizontalScrollBarEnabled(false);
        super.loadDataWithBaseURL(null, html, "text/html", null, null);
        super.setVerticalScrollBarEnabled(true);
        super.setHorizontalScrollBarEnabled(true);
    }

    @Keep
    public void loadData(String data, String extension) {
        loading = true;
        errorShown = false;
        super.setVerticalScrollBarEnabled(false);
        super.setHorizontalScrollBarEnabled(false);
        super.loadDataWithBaseURL(null, data, getMimeTypeFromExtension(extension), "utf-8", null);
        super.setVerticalScrollBarEnabled(true);
        super.setHorizontalScrollBarEnabled(true);
    }

    @Keep
    static String getMimeTypeFromExtension(String extension) {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        // Fall back to text/html for unknown extensions
        if (mimeType == null || mimeType.length() == 0) {
            mimeType = "text/html";
        }

        return mimeType;
    }

    /**
     * One buffer shared by all loadFile calls; each read fills at most 10000 chars.
     */
    static char[] readBuffer = new char[10000];

    @Keep
    public boolean loadFile(String filename, String extension) {
        FileReader inputStream = null;
        try {
            inputStream = new FileReader(filename);

            StringBuilder builder = new StringBuilder();

            int readed;
            while ((readed = inputStream.read(readBuffer)) != -1) {
                builder.append(readBuffer, 0, readed);
            }

            inputStream.close(); // Close stream before loadData

            loadData(builder.toString(), extension);
            return true;
        } catch (Exception e) {
            // no-op
        }
        // Reached only after an exception; closes the reader if it was opened, ignoring a failure
        // to close.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                // no-op
            }
        }
        return false;
    }

    @SuppressLint("NewApi")
    @Keep
    public void runJSScript(String script, boolean wantResult) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                ValueCallback<String> cb = wantResult ? value -> NativeOnJSResult(nativePtr, value) : null;
                WebView.class.getMethod("evaluateJavascript", String.class, ValueCallback.class)
                        .invoke(this, script, cb);
            } else {
                // A javascript: URL is percent-decoded before it runs, so percent signs go encoded.
                if (wantResult) {
                    // super.loadUrl bypasses this class's loadUrl, so running a script never marks
                    // a page load or resets errorShown.
                    super.loadUrl("javascript:stAndroidResult=" + script.replace("%", "%25") + ";jsResults.returnResult(stAndroidResult)");
                } else {
                    super.loadUrl("javascript:" + script.replace("%", "%25"));
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            NativeOnJSResult(nativePtr, "false");
        }
    }

    @Override
    @Keep
    public void loadUrl(String url) {
        // loading and errorShown are set before navigation starts, so connection errors for this
        // URL produce the error page.
        Utils.trace(this + ".loadUrl( " + url + " )");
        loading = true;
        errorShown = false;
        super.loadUrl(url);
    }

    @Keep
    public void setUserAgent(String userAgent) {
        Utils.trace(this + ".setUserAgent( " + userAgent + " )");
        getSettings().setUserAgentString(userAgent);
    }

    @Keep
    public void setStorageEnabled(boolean storageEnabled) {
        Utils.trace(this + ".setStorageEnabled( " + storageEnabled + " )");
        getSettings().setDomStorageEnabled(storageEnabled);
        // DOM storage follows the argument, while the application cache is switched on in every
        // case.
        getSettings().setAppCacheEnabled(true);
    }

    @Override
    public void setVisible(boolean visible) {
        // INVISIBLE rather than GONE, so the view keeps its layout space while hidden.
        setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void traceViews(int level) {
        StringBuilder tag = new StringBuilder();
        for (int i = 0; i < level; ++i) {
            tag.append('|');
        }
        tag.append(level);
        tag.append(": ");
        tag.append(this);
        Utils.trace(tag.toString());
    }

    /**
     * Animation that was running when the view left its window, restored by onAttachedToWindow.
     */
    Animation pendingAnimation;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (pendingAnimation != null) {
            setAnimation(pendingAnimation);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        Animation currentAnimation = getAnimation();
        // The assignment also sets pendingAnimation to null when nothing is running, so a stale
        // animation is not restored on the next attach.
        if ((pendingAnimation = currentAnimation) != null) {
            currentAnimation.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void removeFromParent() {
        // The parent is cast to ViewGroup, so this assumes the view only ever sits in a ViewGroup.
        ViewParent p = getParent();
        if (p != null) {
            ((ViewGroup) p).removeView(this);
        }
    }

    @Override
    public void detachNative() {
        // Cleared before removal, so a focus loss triggered by removeView is not reported to
        // native code.
        nativePtr = 0;
        removeFromParent();
    }

    @Override
    public boolean isEnabledRecursive() {
        // Return true if safe to query native view
        if (!enabled || (getVisibility() != View.VISIBLE) || (!UIView.isPreLollipop && getAlpha() < 0.1f)) {
            return false;
        }
        ViewParent p = getParent();
        return (p instanceof IView) && ((IView) p).isEnabledRecursive();
    }

    /**
     * Shared by all instances; switched off permanently the first time canvas.clipPath throws,
     * after which corner radii are no longer applied.
     */
    static boolean clipPathSupported = true;

    void applyCornerRadius(float newCornerRadius) {
        // Changes nothing when the radius is unchanged or path clipping is off; otherwise the
        // background drawable gets the same rounded corners that draw clips to.
        if (clipPathSupported && (cornerRadius != newCornerRadius)) {
            cornerRadius = newCornerRadius;
            GradientDrawable bk = ((GradientDrawable) getBackground());
            bk.setCornerRadius(newCornerRadius);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        GradientDrawable bk = ((GradientDrawable) getBackground());
        // Kept in a field so getBackgroundColor does not need to read the drawable back.
        backgroundColor = color;
        bk.setColor(color);
    }

    @Override
    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * The paint and rect are static and shared; the paint is created by the first setBorderColor
     * that changes the color, and draw resets its width and color every time it strokes.
     */
    static Paint borderPaint = null;
    static RectF borderRect = new RectF();
    /**
     * When true, draw clips contents to the view rectangle, rounded if a radius is set, inset by
     * half the border width.
     */
    boolean clipEnabled = true;

    @Override
    public void setBorderColor(int c) {
        if (borderColor != c) {
            if (borderPaint == null) {
                borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                borderPaint.setStyle(Paint.Style.STROKE);
            }
            borderColor = c;
            // A border change affects only drawing, not size, so no layout pass is requested.
            invalidate(); // Only border, so invalidate is sufficient
        }
    }

    @Override
    public int getBorderColor() {
        return borderColor;
    }

    /**
     * One shared instance, so setLayoutParams can detect it by identity.
     */
    static final ViewGroup.LayoutParams FILL_PARENT_PARAMS =
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // The passed params are always ignored in favour of the shared match-parent params, which
        // are applied only when not already set, so repeated calls from setBounds and setPosition
        // do not reapply them.
        if (getLayoutParams() != FILL_PARENT_PARAMS) {
            super.setLayoutParams(FILL_PARENT_PARAMS);
        }
    }

    @Override
    public void applyLayout() {
        // The view is laid out at the origin with its rounded size and moved by translation so its
        // centre lands on position, e.g. positionX 200 and width 100 give translationX 150.
        int w = Math.round(width);
        int h = Math.round(height);
        layout(0, 0, w, h);
        setTranslationX(positionX - width / 2f);
        setTranslationY(positionY - height / 2f);
    }

    @Override
    public void setBounds(float newOrigX, float newOrigY, float newWidth, float newHeight) {
        // newOrigX and newOrigY are a content scroll offset, not a location. A size change
        // relayouts: before Lollipop by laying out around the centre directly, otherwise by
        // requesting a layout pass. The scroll is applied on every call, even when the size is
        // unchanged.
        if ((width != newWidth) || (height != newHeight)) {
            width = newWidth;
            height = newHeight;

            if (UIView.isPreLollipop) {
                // The integer cast truncates while the size is rounded, e.g. positionX 200 and
                // width 101 give x 149 and right edge 250.
                int x = (int) (positionX - newWidth / 2f);
                int y = (int) (positionY - newHeight / 2f);
                layout(x, y, x + Math.round(newWidth), y + Math.round(newHeight));
            } else {
                setLayoutParams(FILL_PARENT_PARAMS);
                requestLayout();
            }
        }
        boundsLeft = newOrigX;
        int scrollX = Math.round(newOrigX);
        boundsTop = newOrigY;
        scrollTo(scrollX, Math.round(newOrigY));
    }

    @Override
    public void setPosition(float newX, float newY) {
        // Changing the centre moves the view the same way setBounds does, with width and height
        // left as they are.
        if ((positionX != newX) || (positionY != newY)) {
            positionX = newX;
            positionY = newY;

            if (UIView.isPreLollipop) {
                int x = (int) (newX - width / 2f);
                int y = (int) (newY - height / 2f);
                layout(x, y, x + Math.round(width), y + Math.round(height));
            } else {
                setLayoutParams(FILL_PARENT_PARAMS);
                requestLayout();
            }
        }
    }

    @Override
    public void getBounds(RectF v) {
        // right and bottom carry width and height, not edge coordinates.
        v.left = boundsLeft;
        v.top = boundsTop;
        v.right = width;
        v.bottom = height;
    }

    @Override
    public void getPosition(PointF v) {
        v.x = positionX;
        v.y = positionY;
    }

    @Override
    public void getPivot(PointF v) {
        // Before Lollipop it is the centre in the view's own coordinates, width/2 and height/2;
        // otherwise the stored centre position is returned.
        if (UIView.isPreLollipop) {
            v.x = width / 2f;
            v.y = height / 2f;
        } else {
            v.x = positionX;
            v.y = positionY;
        }
    }

    @Override

    public void draw(Canvas canvas) {
        // Clip and border shapes are shifted by the scroll offsets because WebView scrolls by
        // moving the canvas contents. Example: borderWidth 4 on an unscrolled 300x200 view clips
        // to (2,2)-(298,198), the same rectangle the border stroke is centred on.
        int sc = 0;
        if (clipEnabled) {
            int scrollX = getScrollX();
            int scrollY = getScrollY();

            float halfBorder = borderWidth / 2f;
            if ((borderWidth > 0) && (Color.alpha(borderColor) != 0)) {
                // The canvas state is saved only when a border will be drawn, so the clip can be
                // dropped before stroking and the outer half of the stroke is not cut off.
                sc = canvas.save();
            }

            if (cornerRadius > 0f) {
                try {
                    canvas.clipPath(Utils.roundRectPath(halfBorder + scrollX, halfBorder + scrollY, scrollX +
                            getWidth() - halfBorder, scrollY + getHeight() - halfBorder, cornerRadius));
                } catch (java.lang.UnsupportedOperationException e) {
                    // clipPath is not supported here - turn off rounded clipping
                    applyCornerRadius(0f);
                    // Set after applyCornerRadius(0f), because that method does nothing once this
                    // flag is false and the radius would stay at its old value.
                    clipPathSupported = false;
                    canvas.clipRect(halfBorder + scrollX, halfBorder + scrollY, scrollX + getWidth() -
                            halfBorder, scrollY + getHeight() - halfBorder);
                }
            } else {
                canvas.clipRect(halfBorder + scrollX, halfBorder + scrollY, scrollX +
                        getWidth() - halfBorder, scrollY + getHeight() - halfBorder);
            }
        }

        super.draw(canvas);

        /* Draw border */
        if (borderWidth > 0 && Color.alpha(borderColor) != 0) {
            if (clipEnabled) {
                canvas.restoreToCount(sc);
            }
            borderPaint.setStrokeWidth(borderWidth);
            borderPaint.setColor(borderColor);

            int scrollX = getScrollX();
            int scrollY = getScrollY();
            float halfBorder = borderWidth / 2f;
            borderRect.set(halfBorder + scrollX, halfBorder + scrollY, scrollX + getWidth() - halfBorder,
                    scrollY + getHeight() - halfBorder);
            if (cornerRadius > 0f) {
                canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint);
            } else {
                canvas.drawRect(borderRect, borderPaint);
            }
        }
    }

    @Keep
    public boolean resetFocus() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if ((imm != null) && imm.isActive(this)) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            if (hasFocus()) {
                App.clearFocusForView(this);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean handled = super.onKeyPreIme(keyCode, event);
        // Releasing the back key closes the keyboard and drops focus; the result combines
        // WebView's handling with resetFocus.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
            handled |= resetFocus();
        }
        return handled;
    }

    @Keep
    public void setSupportZoom(boolean value) {
        getSettings().setSupportZoom(value);
    }

    @Keep
    public void setBarMode(boolean value) {
        // no-op
    }

    public void resetTouchState() {
        // Ends scroll tracking; touchDown coordinates and scrollIntercepted are left as they are.
        isScrolling = false;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
    }

    /**
     * onTouchEvent sets this on every call, and dispatchTouchEvent clears it beforehand to learn
     * whether onTouchEvent ran during dispatch.
     */
    boolean touchConsumed;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (enabled && (getVisibility() == View.VISIBLE)) {
            MotionEvent cancelEvent = MotionEvent.obtain(event);
            int actionMask = event.getActionMasked();
            touchConsumed = false;
            boolean handled = super.dispatchTouchEvent(event);
            if (!touchConsumed && isScrolling && touchScrollEnabled &&
                    (actionMask == MotionEvent.ACTION_UP || actionMask == MotionEvent.ACTION_MOVE)) {
                // Children did not handle the event while scrolling - handle the copy here
                handled = onTouchEvent(cancelEvent);
            }
            cancelEvent.recycle();
            return handled;
        } else {
            return false;
        }
    }

    protected void handlePointerUp(MotionEvent event) {
        // The pointer index is taken from the action bits. When the active pointer lifts, index 1
        // takes over if index 0 lifted, otherwise index 0 does, and the reference point moves to
        // it so the next delta does not jump.
        int actionIndex = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;

        if (event.getPointerId(actionIndex) == activePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            int newPointerIndex = (actionIndex == 0) ? 1 : 0;
            touchDownX = event.getX(newPointerIndex);
            touchDownY = event.getY(newPointerIndex);
            activePointerId = event.getPointerId(newPointerIndex);
        }
    }


    /**
     * Decides whether a drag becomes a page scroll. On each axis with scroll range, a move beyond
     * touchSlop toward content that can still scroll sets isScrolling and scrollIntercepted.
     * Example: vrange 500, scrollY 0, slop 16: a 30 px drag down cannot scroll, so touchDownY
     * follows the finger; a 30 px drag up gives deltaY -30 with 0 < 499, so scrolling starts.
     */
    void handleScrollMove(MotionEvent event) {
        if (!touchScrollEnabled) {
            return;
        }

        if ((activePointerId != MotionEvent.INVALID_POINTER_ID) && (!isScrolling)) {
            final int pointerIndex = event.findPointerIndex(activePointerId);
            final float x = event.getX(pointerIndex);
            final float y = event.getY(pointerIndex);

            final int hrange = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
            final int vrange = computeVerticalScrollRange() - computeVerticalScrollExtent();

            if (vrange > 0) {
                final int scrollY = computeVerticalScrollOffset();
                final int deltaY = (int) (y - touchDownY);
                if (deltaY != 0) {
                    if ((deltaY > 0 && scrollY > 0) || (deltaY < 0 && scrollY < vrange - 1)) {
                        if (Math.abs(deltaY) > touchSlop) {
                            scrollIntercepted = true;
                            isScrolling = true;
                        }
                    } else {
                        // Because the reference follows the finger at an edge, only motion made
                        // after the page can scroll that way counts toward the slop.
                        touchDownY = y;
                    }
                }
            }

            if (hrange > 0) {
                final int scrollX = computeHorizontalScrollOffset();
                final int deltaX = (int) (x - touchDownX);
                if (deltaX != 0) {
                    if ((deltaX > 0 && scrollX > 0) || (deltaX < 0 && scrollX < hrange - 1)) {
                        if (Math.abs(deltaX) > touchSlop) {
                            scrollIntercepted = true;
                            isScrolling = true;
                        }
                    } else {
                        touchDownX = x;
                    }
                }
            }
        }

        // If it looks like get scroll event - disable parent interception
        if (isScrolling) {
            final ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final boolean wereScrolling = isScrolling;
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && wereScrolling) {
            return super.onInterceptTouchEvent(event);
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                touchDownX = event.getX();
                touchDownY = event.getY();
                activePointerId = event.getPointerId(0);
                event.getEventTime();
                isScrolling = false;
                touchCancelled = false;
                getLocationOnScreen(screenLocation);
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                resetTouchState();
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                handlePointerUp(event);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE: {
                handleScrollMove(event);
                break;
            }
        }
        return super.onInterceptTouchEvent(event) || wereScrolling && (action == MotionEvent.ACTION_UP);
    }

    /**
     * Shared scratch arrays for handing pointer data to native code, sized for ten pointers.
     */
    static int pointerIds[] = new int[10];
    static float pointerXs[] = new float[10];
    static float pointerYs[] = new float[10];

    @Override
    @SuppressLint({"ClickableViewAccessibility", "Recycle"})
    public boolean onTouchEvent(MotionEvent event) {
        final int pointersCount = event.getPointerCount();
        int eventAction = event.getActionMasked();
        int eventActionIdx = event.getActionIndex();
        float dx = event.getRawX() - event.getX(), dy = event.getRawY() - event.getY() - Utils.getStatusBarHeight();
        touchConsumed = true;

        switch (eventAction) {
            case MotionEvent.ACTION_DOWN: {
                touchDownX = event.getX();
                touchDownY = event.getY();
                activePointerId = event.getPointerId(0);
                event.getEventTime();
                touchCancelled = false;
                getLocationOnScreen(screenLocation);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Tracking is reset only after a scroll; for a tap the state stays until the next
                // ACTION_DOWN.
                if (isScrolling)
                    resetTouchState();
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                handlePointerUp(event);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                handleScrollMove(event);
                break;
            }
        }

        if (nativePtr != 0 && (!isScrolling || !touchScrollEnabled || scrollIntercepted)) {
            for (int p = 0; p < pointersCount; ++p) {
                pointerIds[p] = event.getPointerId(p);
                pointerXs[p] = event.getX(p) + dx;
                pointerYs[p] = event.getY(p) + dy;
            }

            if (scrollIntercepted) {
                scrollIntercepted = false;
                eventAction = MotionEvent.ACTION_CANCEL;
            }

            // pointerIds[eventActionIdx] identifies the pointer whose change produced this event.
            UIView.NativeOnTouchEvent(nativePtr, eventAction, event.getEventTime(), pointerIds[eventActionIdx], pointersCount, pointerIds, pointerXs, pointerYs, true);
        }

        if (!touchCancelled) {
            int[] currentScreenLocation = new int[2];
            getLocationOnScreen(currentScreenLocation);
            try {
                if (screenLocation[0] == currentScreenLocation[0] && screenLocation[1] == currentScreenLocation[1]) {
                    return super.onTouchEvent(event);
                } else {
                    // Once the view has moved under the finger, WebView gets a synthetic cancel
                    // with zero time and coordinates, and touchCancelled keeps the rest of the
                    // gesture away from it.
                    resetTouchState();
                    touchCancelled = true;
                    MotionEvent cancelEvent = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    super.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
            } catch (Throwable ignore) {
            }
        }
        return false;
    }

    @Override
    public void doSyncChildren(IView[] children) {
    }

    @SuppressLint("NewApi")
    @Override
    public void doSync(boolean syncInteractive, boolean interactive, boolean syncEnabled, boolean enabled,
                       boolean syncBorderColor, int borderColor, int borderWidth,
                       boolean syncCornerRadius, float cornerRadius,
                       boolean syncBackgroundColor, int backgroundColor,
                       boolean syncBounds, float left, float top, float right, float bottom,
                       boolean syncPosition, float x, float y,
                       boolean syncRotation, float rotation,
                       boolean syncScale, float scaleX, float scaleY,
                       boolean syncAlpha, float alpha,
                       boolean syncAnimatedBounds, boolean startAnimation, float dx, float dy,
                       float scaleX2, float scaleY2, boolean syncImage,
                       Object image,
                       int[] frameNumbers, boolean syncTintColor,
                       int tintColor, int srcLeft, int srcTop, int srcRight, int srcBottom, boolean syncPadding,
                       int padLeft, int padTop, int padRight, int padBottom, boolean syncNativeFlags, int nativeFlags,
                       boolean syncClipToBounds, boolean clipToBounds,
                       boolean syncShadowRadius, float shadowRadius, int shadowColor,
                       boolean syncClipChildren, boolean clipChildren) {
        if (syncInteractive) {
            this.enabled = interactive;
        }

        // Android's own enabled state is separate from this.enabled, which is what gates touch
        // dispatch.
        if (syncEnabled) {
            setEnabled(enabled);
        }

        if (syncClipToBounds) {
            this.clipEnabled = clipToBounds;
            invalidate();
        }

        if (syncBorderColor) {
            // The width is stored before the color helper runs, so the repaint it leads to uses
            // the new width.
            this.borderWidth = borderWidth;
            AnimationSet.setBorderColor2(this, borderColor);
        }

        if (syncCornerRadius) {
            applyCornerRadius(cornerRadius);
        }

        if (syncBackgroundColor) {
            AnimationSet.setBackgroundColor2(this, backgroundColor);
        }

        if (syncBounds) {
            AnimationSet.setBounds2(this, left, top, right, bottom);
        }

        if (syncPosition) {
            AnimationSet.setPosition2(this, x, y);
        }

        if (syncRotation) {
            AnimationSet.setRotation2(this, rotation);
        }

        if (syncScale) {
            AnimationSet.setScale(this, scaleX, scaleY);
        }

        if (syncAlpha) {
            AnimationSet.setAlpha2(this, alpha);
        }

        Animation currentAnimation = getAnimation();
        if (currentAnimation != null) {
            if (!currentAnimation.hasStarted()) {
                startAnimation(currentAnimation);
            } else if (((AnimationSet) currentAnimation).isIdle()) {
                clearAnimation();
            }
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (nativePtr != 0) { // Not dispatched after detachNative()
            NativeOnFocusChanged(nativePtr, gainFocus);
        }
    }

    /**
     * Implemented by the native side; each call passes nativePtr so native code can find the peer
     * object.
     */
    private static native void NativeOnLoadStarting(long nv, String url);

    private static native void NativeOnLoadComplete(long nv, String url);

    private static native void NativeOnFocusChanged(long nv, boolean v);

    private static native void NativeOnJSResult(long nv, String result);
}
