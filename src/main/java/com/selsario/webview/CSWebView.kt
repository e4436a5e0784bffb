/*
 * Wraps a com.tencent.smtt WebView inside a FrameLayout, sets it up for script-driven pages, and
 * links it to native code in both directions. Every constructor applies the same settings, adds
 * the inner view, then builds webCallObject and registers it as a script interface. Native-to-page
 * calls go through callJavaScript, which loads a javascript: URL. CSWebChromeClient turns page
 * alerts, confirms and geolocation prompts into AlertDialogs and forwards console messages to
 * onConsoleLog. File chooser requests wait in uriCallback while imagePickWorker runs, and the host
 * completes them through dispatchUriResult.
 */
package com.selsario.webview

import android.annotation.TargetApi
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import app.webview.BridgeMessage
import app.webview.ConsoleMessageInfo
import app.webview.JsBridge
import com.selsario.foundation.runOnMainThread
import com.tencent.smtt.export.external.interfaces.ConsoleMessage
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback
import com.tencent.smtt.export.external.interfaces.JsResult
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import app.util.DebugUtils
import app.util.DebugUtils.logDebug
import java.io.File

class CSWebView : FrameLayout, JsBridge{

    /**
     * Receives each page console message wrapped in ConsoleMessageInfo; while null, messages are
     * dropped but onConsoleMessage still reports them as handled.
     */
    var onConsoleLog: ((ConsoleMessageInfo) -> Unit)? = null

    /**
     * Holds one pending file-chooser reply, set by the chrome client's chooser callbacks and used
     * once by dispatchUriResult; a new chooser request that arrives before a result replaces the
     * earlier reply.
     */
    private var uriCallback: ((Uri?) -> Unit)? = null

    /**
     * Created with the view's context during property initialization, which runs before any
     * constructor body, so every constructor can configure it directly.
     */
    internal val webView: WebView = WebView(context)

    /**
     * Every name registered through addJsInterface, kept as a set so a repeated name is stored
     * once; destroyWebView unregisters each one.
     */
    private val jsInterfaceNames = mutableSetOf<String>()

    /**
     * A val with no initializer, so each constructor must assign it exactly once, which each does
     * as its last assignment.
     */
    val webCallObject: CSWebCallObject

    /**
     * Host-supplied action that starts picking an image; chooser requests are deferred only while
     * this is set, and the host must then answer through dispatchUriResult.
     */
    var imagePickWorker: (() -> Unit)? = null

    /**
     * Runs when the user accepts a geolocation prompt, before the grant is passed back to the
     * page.
     */
    var locationPermissionRequestWorker: (() -> Unit)? = null

    constructor(context: Context) : super(context) {

        // The chrome client gets this view so its dialogs use this view's context and it can reach
        // the worker hooks and uriCallback.
        webView.setWebViewClient(CSWebViewClient())
        webView.setWebChromeClient(CSWebChromeClient(this))

        val webSetting = webView.settings

        // In debug builds the cache is bypassed, so every load fetches fresh content.
        if (DebugUtils.getDebugEnabled()) {
            webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The mixed-content mode is set only from Lollipop on; earlier versions keep the
            // engine default.
            webSetting.setMixedContentMode(MIXED_CONTENT_NEVER_ALLOW)
        }

        webSetting.setGeolocationEnabled(true)

        // Ensures a directory exists for the geolocation database: a plain file at this path is
        // deleted and replaced by a directory, an existing directory is kept, and a missing path
        // gets created (delete runs first but finds nothing).
        File(context.filesDir, "cs_js_geolocation_db").apply {
            if (!this.isDirectory) {
                this.delete()
            }
            if (!this.exists()) {
                this.mkdirs()
            }
            webSetting.setGeolocationDatabasePath(this.path)
        }

        webSetting.setDefaultTextEncodingName("utf-8")
        webSetting.setDisplayZoomControls(false)
        webSetting.setBuiltInZoomControls(false)
        // These two flags apply to the FrameLayout itself, not to the inner WebView.
        isHorizontalScrollBarEnabled = false
        isVerticalScrollBarEnabled = false
        // Turns on scripts, windows opened by script, DOM storage and the web database.
        webSetting.javaScriptEnabled = true
        webSetting.javaScriptCanOpenWindowsAutomatically = true
        webSetting.domStorageEnabled = true
        webSetting.databaseEnabled = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Pages loaded from file URLs may not read other files or content from other origins.
            webSetting.setAllowFileAccessFromFileURLs(false)
            webSetting.setAllowUniversalAccessFromFileURLs(false)
        }
        // With no layout params given, FrameLayout's defaults make the WebView match this view's
        // width and height.
        addView(webView)

        // webCallObject receives this view before construction finishes, so it is created only
        // after the WebView is configured and attached, and is then exposed to page scripts as
        // androidJsHandler.
        @Suppress("LeakingThis")
        webCallObject = CSWebCallObject(this)

        addJsInterface(webCallObject, "androidJsHandler")
    }

    /**
     * Inflation constructor; repeats the setup above, with attrs passed to FrameLayout.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

        webView.setWebViewClient(CSWebViewClient())
        webView.setWebChromeClient(CSWebChromeClient(this))

        val webSetting = webView.settings

        if (DebugUtils.getDebugEnabled()) {
            webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSetting.setMixedContentMode(MIXED_CONTENT_NEVER_ALLOW)
        }

        webSetting.setGeolocationEnabled(true)

        File(context.filesDir, "cs_js_geolocation_db").apply {
            if (!this.isDirectory) {
                this.delete()
            }
            if (!this.exists()) {
                this.mkdirs()
            }
            webSetting.setGeolocationDatabasePath(this.path)
        }

        webSetting.setDefaultTextEncodingName("utf-8")
        webSetting.setDisplayZoomControls(false)
        webSetting.setBuiltInZoomControls(false)
        isHorizontalScrollBarEnabled = false
        isVerticalScrollBarEnabled = false
        webSetting.javaScriptEnabled = true
        webSetting.javaScriptCanOpenWindowsAutomatically = true
        webSetting.domStorageEnabled = true
        webSetting.databaseEnabled = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSetting.setAllowFileAccessFromFileURLs(false)
            webSetting.setAllowUniversalAccessFromFileURLs(false)
        }
        addView(webView)

        @Suppress("LeakingThis")
        webCallObject = CSWebCallObject(this)

        addJsInterface(webCallObject, "androidJsHandler")
    }

    /**
     * Same setup, also passing a default style attribute.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {

        webView.setWebViewClient(CSWebViewClient())
        webView.setWebChromeClient(CSWebChromeClient(this))

        val webSetting = webView.settings

        if (DebugUtils.getDebugEnabled()) {
            webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSetting.setMixedContentMode(MIXED_CONTENT_NEVER_ALLOW)
        }

        webSetting.setGeolocationEnabled(true)

        File(context.filesDir, "cs_js_geolocation_db").apply {
            if (!this.isDirectory) {
                this.delete()
            }
            if (!this.exists()) {
                this.mkdirs()
            }
            webSetting.setGeolocationDatabasePath(this.path)
        }

        webSetting.setDefaultTextEncodingName("utf-8")
        webSetting.setDisplayZoomControls(false)
        webSetting.setBuiltInZoomControls(false)
        isHorizontalScrollBarEnabled = false
        isVerticalScrollBarEnabled = false
        webSetting.javaScriptEnabled = true
        webSetting.javaScriptCanOpenWindowsAutomatically = true
        webSetting.domStorageEnabled = true
        webSetting.databaseEnabled = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSetting.setAllowFileAccessFromFileURLs(false)
            webSetting.setAllowUniversalAccessFromFileURLs(false)
        }
        addView(webView)

        @Suppress("LeakingThis")
        webCallObject = CSWebCallObject(this)

        addJsInterface(webCallObject, "androidJsHandler")
    }

    /**
     * Four-argument form, which FrameLayout provides only from Lollipop; the body repeats the same
     * setup.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
        context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {

        webView.setWebViewClient(CSWebViewClient())
        webView.setWebChromeClient(CSWebChromeClient(this))

        val webSetting = webView.settings

        if (DebugUtils.getDebugEnabled()) {
            webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSetting.setMixedContentMode(MIXED_CONTENT_NEVER_ALLOW)
        }

        webSetting.setGeolocationEnabled(true)

        File(context.filesDir, "cs_js_geolocation_db").apply {
            if (!this.isDirectory) {
                this.delete()
            }
            if (!this.exists()) {
                this.mkdirs()
            }
            webSetting.setGeolocationDatabasePath(this.path)
        }

        webSetting.setDefaultTextEncodingName("utf-8")
        webSetting.setDisplayZoomControls(false)
        webSetting.setBuiltInZoomControls(false)
        isHorizontalScrollBarEnabled = false
        isVerticalScrollBarEnabled = false
        webSetting.javaScriptEnabled = true
        webSetting.javaScriptCanOpenWindowsAutomatically = true
        webSetting.domStorageEnabled = true
        webSetting.databaseEnabled = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSetting.setAllowFileAccessFromFileURLs(false)
            webSetting.setAllowUniversalAccessFromFileURLs(false)
        }
        addView(webView)

        @Suppress("LeakingThis")
        webCallObject = CSWebCallObject(this)

        addJsInterface(webCallObject, "androidJsHandler")
    }


    /**
     * Empty subclass, so navigation and load events keep the default WebViewClient behaviour.
     */
    class CSWebViewClient : WebViewClient() {
    }

    /**
     * Completes a page alert when its single button is pressed; a null result makes this and the
     * listeners below do nothing.
     */
    class JsAlertClickListener(private val result: JsResult?) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            result?.confirm()
        }
    }

    class JsConfirmPositiveListener(private val result: JsResult?) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            result?.confirm()
        }
    }

    /**
     * Resolves a confirm as false when the negative button is pressed.
     */
    class JsConfirmNegativeListener(private val result: JsResult?) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            result?.cancel()
        }
    }

    /**
     * Cancels the pending result when a dialog is dismissed without a button, for example with the
     * back key; alerts and confirms both use it, so the page's call always gets an answer.
     */
    class JsConfirmCancelListener(private val result: JsResult?) : DialogInterface.OnCancelListener {
        override fun onCancel(dialog: DialogInterface?) {
            result?.cancel()
        }
    }

    class CSWebChromeClient(private val owner: CSWebView) : WebChromeClient() {

        /**
         * Shows a dialog naming the requesting origin. Accepting runs
         * locationPermissionRequestWorker and then grants, while declining or cancelling denies.
         * The last argument, false, asks that the decision not be retained, so the prompt appears
         * again on the next request.
         */
        override fun onGeolocationPermissionsShowPrompt(
            origin: String?, callback: GeolocationPermissionsCallback?
        ) {
            logDebug("location", "onGeolocationPermissionsShowPrompt=$origin")
            AlertDialog.Builder(owner.context).setMessage("$origin 请求获取您的位置信息")
                .setPositiveButton("确定") { _, _ ->
                    owner.locationPermissionRequestWorker?.invoke()
                    callback?.invoke(origin, true, false)
                }
                .setNegativeButton("取消") { _, _ ->
                    callback?.invoke(origin, false, false)
                }
                .setOnCancelListener {
                    callback?.invoke(origin, false, false)
                }.show()
        }

        /**
         * Converts the message only when both a listener and a message exist, and returns true in
         * every case to report the message as handled.
         */
        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            owner.onConsoleLog?.also { caller ->
                consoleMessage?.also {
                    caller(ConsoleMessageInfo(it))
                }
            }
            return true
        }

        override fun onJsAlert(
            view: WebView?, url: String?, message: String?, result: JsResult?
        ): Boolean {

            // Returning true tells the engine this client shows the dialog itself; the page's
            // alert stays blocked until a listener confirms or cancels result.
            AlertDialog.Builder(owner.context).setMessage(message)
                .setPositiveButton("确定", JsAlertClickListener(result))
                .setOnCancelListener(JsConfirmCancelListener(result)).show()

            return true
        }

        override fun onJsConfirm(
            view: WebView?, url: String?, message: String?, result: JsResult?
        ): Boolean {

            // A confirm resolves true on the positive button and false on the negative button or a
            // cancel, through result.confirm and result.cancel.
            AlertDialog.Builder(owner.context).setMessage(message)
                .setPositiveButton("确定", JsConfirmPositiveListener(result))
                .setNegativeButton("取消", JsConfirmNegativeListener(result))
                .setOnCancelListener(JsConfirmCancelListener(result)).show()
            return true
        }


        /**
         * Single-file chooser entry point. If both the host worker and the callback exist, it
         * stores a reply that forwards the picked Uri, which may be null, and starts the worker.
         * Otherwise it answers null at once so the page's request completes.
         */
        override fun openFileChooser(uploadFile: ValueCallback<Uri>?, acceptType: String?, capture: String?) {

            if (null != owner.imagePickWorker) {
                if (null != uploadFile) {
                    owner.uriCallback = {
                        uploadFile.onReceiveValue(it)
                    }
                    owner.imagePickWorker?.invoke()
                    return
                }
            }

            uploadFile?.onReceiveValue(null)
        }

        /**
         * Chooser entry point with an array reply; fileChooserParams is not consulted. A picked
         * Uri becomes a one-element array and a null result an empty one, so
         * dispatchUriResult(null) delivers arrayOf().
         */
        override fun onShowFileChooser(
            webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            if (null != owner.imagePickWorker) {
                if (null != filePathCallback) {
                    owner.uriCallback = {
                        filePathCallback.onReceiveValue(
                            if (null != it) {
                                arrayOf(it)
                            } else {
                                arrayOf()
                            }
                        )
                    }
                    owner.imagePickWorker?.invoke()
                    return true
                }
            }

            // With no worker, an empty array answers at once; the method returns true on both
            // paths.
            if (null != filePathCallback) {
                filePathCallback.onReceiveValue(arrayOf())
            }
            return true
        }
    }

    /**
     * Inserts log into console.log( ) without quoting, so it must already be a JavaScript
     * expression: "'hi'" logs hi, while bare hi would refer to a variable.
     */
    fun logToConsole(log: String) = callJavaScript("console.log($log);")

    /**
     * clearCache(true) also removes disk cache files; cookies are removed through the shared
     * CookieManager instance, and the ?. call skips this when getInstance returns null.
     */
    fun clearCacheAndCookies() {
        webView.clearCache(true)
        CookieManager.getInstance()?.removeAllCookie()
    }

    /**
     * Passing false clears only the in-memory cache and keeps disk files.
     */
    fun clearCache() {
        webView.clearCache(false)
    }

    /**
     * Calls onBackPressed on window.androidJsHandler, the same name under which webCallObject is
     * registered.
     */
    fun notifyBackPressed() {

        callJavaScript("window.androidJsHandler.onBackPressed();")
    }

    /**
     * Detaches the WebView from its parent, stops loading, unregisters each recorded interface
     * name, then destroys it. Any exception is caught and passed to DebugUtils.throwWhenDebug.
     * Nothing recreates the WebView afterwards.
     */
    fun destroyWebView() {

        @Suppress("TooGenericExceptionCaught")
        try {
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.stopLoading()
            jsInterfaceNames.forEach {
                webView.removeJavascriptInterface(it)
            }
            webView.removeAllViews()
            webView.destroy()
        } catch (e: Exception) {
            DebugUtils.throwWhenDebug(e)
        }
    }

    /**
     * Forwards pause to the inner WebView; resumeWebView reverses it.
     */
    fun pauseWebView() {
        webView.onPause()
    }

    fun resumeWebView() {
        webView.onResume()
    }

    fun reloadPage() {
        webView.reload()
    }

    /**
     * Reports the engine version when the X5 extension is present, or else a not-available label;
     * hasX5Extension uses the same null test.
     */
    val x5Log: String
        get() {

            webView.x5WebViewExtension?.also {
                return "腾讯X5内核:enable,v${it.qqBrowserVersion}"
            }

            return "腾讯X5内核:N/A"
        }

    fun hasX5Extension() = webView.x5WebViewExtension != null

    /**
     * Delivers the picked Uri, or null when nothing was picked, to the pending chooser reply and
     * then clears it, so a second call with no new request does nothing.
     */
    fun dispatchUriResult(uri: Uri?) {
        uriCallback?.invoke(uri)
        uriCallback = null
    }

    /**
     * Records the name before registering it so destroyWebView can later unregister it.
     */
    fun addJsInterface(obj: Any, interfaceName: String) {

        jsInterfaceNames.add(interfaceName)
        webView.addJavascriptInterface(obj, interfaceName)
    }

    fun loadData(data: String?, mimeType: String?, encoding: String?) {
        webView.loadData(data, mimeType, encoding)
    }

    fun loadDataWithBaseUrl(
        baseUrl: String?,
        data: String?,
        mimeType: String?,
        encoding: String?,
        historyUrl: String?
    ) = webView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)

    /**
     * Plain pass-through to the inner WebView's loadUrl.
     */
    fun loadUrl2(url:String) = webView.loadUrl(url)

    /**
     * The message's string form goes directly into the call to window.sharedBridge.onReceive, so
     * it must render as a valid JavaScript argument.
     */
    override fun onSharedBridgeMessage(data: BridgeMessage) =
        callJavaScript("window.sharedBridge.onReceive($data);")

    /**
     * Wraps body in an immediately invoked function inside a javascript: URL and loads it from the
     * block given to runOnMainThread; for example, body "a();" becomes
     * "javascript:(function(){a();})()". The script's result is not returned to native code.
     */
    override fun callJavaScript(body: String) {
        runOnMainThread {
            val fullBody = "javascript:(function(){$body})()"
            logDebug("nativecalljavascript", fullBody)
            webView.loadUrl(fullBody)
        }
    }
}
