/*
 * Hosts one web view and connects it to native features: image picking behind runtime permissions,
 * location permission prompts, a step counter and a bridge registry for page script. onCreate
 * builds the web view, installs its worker callbacks, sets the content view and loads the start
 * URL. Later activity results, permission results and lifecycle events are passed back into the
 * web view and the step counter.
 */
package cn.nordalin.client

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import app.EasyModifyClient
import app.steps.StepCounter
import app.steps.WebEventListener
import app.bridge.WebBridgeRegistry
import capture.CaptureConfig
import com.selsario.webview.CSWebView
import com.velrolix.CSWechatActivity
import com.zhihu.matisse.MimeType
import engine.PickerImageEngine
import app.location.LocationCache
import app.util.DebugUtils
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.px2dip
import picker.ImagePicker
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions
import app.util.WindowUtils
import app.webview.configureWindow
import app.wx.WxHelper
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.jvm.internal.Ref

class MainActivity: CSWechatActivity(), WebEventListener {

    lateinit var webView: CSWebView

    private val matisseTag = 21
    private val permissionSdCard = 21
    private val permissionLocation = 22

    /**
     * Created on first access, which is the registerHandlers call in onCreate; the lifecycle
     * overrides then pause, resume and reset this same instance.
     */
    private val stepSensorWorker by lazy {
        StepCounter(this)
    }

    private val webCallback by lazy {
        WebBridgeRegistry(this)
    }

    /**
     * Selection is always capped at one image by maxCount(1).
     */
    private fun openImagePicker(capture: Boolean) {
        val request = ImagePicker.from(this).choose(MimeType.ofImage()).theme(R.style.AppMatisse)
        // With capture, the picker also offers the camera, writing photos through the given file
        // provider authority.
        if (capture) {
            request.capture(true).captureStrategy(CaptureConfig(true, "cn.nordalin.client.fileprovider"))
        }
        request.maxCount(1).spanCount(1).imageEngine(PickerImageEngine()).forResult(matisseTag)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            matisseTag -> {
                // Stays null on cancel or missing data, and the web view still receives that null
                // result.
                var uri: Uri? = null
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Only the first URI is kept, matching the one-image limit.
                    uri = ImagePicker.resultUris(data)?.firstOrNull()
                }
                webView.dispatchUriResult(uri)
            }
        }
    }

    override fun onBackPressed() {
        // super is not called, so the activity does not finish on back; the web view decides what
        // back does.
        webView.notifyBackPressed()
    }

    @SuppressLint("AddJavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureWindow(this)
        // Assigned before checkNewVersion and the workers below, because reading the lateinit
        // field earlier, for example from onNewWebVersion, would throw.
        webView = CSWebView(this)
        checkNewVersion(applicationContext, this)
        webView.imagePickWorker = {
            // 申请栈卡权限
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // Below Android 6 the check is skipped; otherwise any of the three being missing
                // leads to a request answered in onRequestPermissionsResult.
                EasyPermissions.requestPermissions(
                    this,
                    "拍摄头像图片",
                    permissionSdCard,
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            } else {
                openImagePicker(true)
            }
        }
        // Asks only when a GPS or network provider is on; if either fine or coarse access is
        // missing, both are requested together.
        webView.locationPermissionRequestWorker = {
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                if (!EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION) || !EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    EasyPermissions.requestPermissions(this, "定位", permissionLocation, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                }
            }
        }
        // The height is converted from pixels to dip and is 0 below KitKat, so immersive mode
        // applies only when a positive height was read.
        val statusBarHeight = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) px2dip(WindowUtils.getStatusBarHeight(this)) else 0f
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && statusBarHeight > 0) {
            WindowUtils.enableImmersiveMode(this)
            WindowUtils.setLightStatusBar(this)
        }
        // webView can have only one parent, so it goes either straight into the window or inside
        // the debug layout.
        setContentView(if (DebugUtils.getDebugEnabled()) createDebugConsole(statusBarHeight) else webView)
        // The height is embedded in the interface name as a Float string: 24 dip gives
        // "androidstatusbarheight24.0".
        webView.addJsInterface(Unit, "androidstatusbarheight${statusBarHeight}")
        webCallback.registerHandlers(webView.webCallObject, stepSensorWorker)
        val url = EasyModifyClient.getRootUrl(this, statusBarHeight, WxHelper.isInstalled(this, "YOUR_WX_APP_ID"))
        webView.loadUrl2(url)
    }

    /**
     * Debug builds: a row of buttons below the status bar, the web view, and the page's console.
     */
    private fun createDebugConsole(statusBarHeight: Float): View {
        // Shared mutable holder, starting from the root_url resource; UrlEditDialog writes edits
        // into it, so the next dialog shows them.
        val url = Ref.ObjectRef<String>()
        url.element = getString(R.string.root_url)
        val textView = AppCompatTextView(this)
        val scroll = ScrollView(this)
        scroll.addView(textView)
        // ConsoleLogListener appends every page console message to textView inside the scroll
        // view.
        webView.onConsoleLog = ConsoleLogListener(textView, SimpleDateFormat(" HH:mm:ss.SSS", Locale.getDefault()))
        val buttons = _LinearLayout(this)
        val urlDialog = UrlEditDialog(buttons, scroll, this, textView, url, statusBarHeight)
        listOf(
            "刷新" to ReloadAction(scroll, this, textView, url, statusBarHeight),
            "清缓存" to ClearCacheAction(scroll, this, textView, url, statusBarHeight),
            "版本" to VersionInfoAction(scroll, this, textView, url, statusBarHeight),
            "控制台" to ToggleScrollAction(scroll, this, textView, url, statusBarHeight),
            "URL" to { urlDialog().show() }
        ).forEach { pair ->
            val button = AppCompatButton(this)
            button.text = pair.first
            button.setOnClickListener(PairClickListener(pair))
            // Width 0 with weight 1 splits the row evenly, so each of the five buttons gets one
            // fifth.
            buttons.addView(button, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        // Top padding is the status bar height in pixels, not the dip value above, which keeps the
        // button row below the status bar.
        root.setPadding(0, WindowUtils.getStatusBarHeight(this), 0, 0)
        root.addView(buttons)
        // Height 0 with weights 2 and 1 splits the space below the buttons: with 900 px left, the
        // web view gets 600 and the console 300.
        root.addView(webView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2f))
        root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        return root
    }

    override fun onDestroy() {
        super.onDestroy()
        stepSensorWorker.reset()
        LocationCache.stopAll()
        webView.destroyWebView()
    }

    override fun onNewWebVersion(o: String, n: String) {
        webView.clearCache()
    }

    override fun onPause() {
        super.onPause()
        stepSensorWorker.pause()
        webView.pauseWebView()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            permissionSdCard -> {
                // Picking needs read access; camera capture is offered only if camera and write
                // access were also granted.
                if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    openImagePicker(EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                } else {
                    // The settings dialog appears only on permanent denial; either way the web
                    // view gets a null result so the pick ends.
                    if (EasyPermissions.somePermissionPermanentlyDenied(this, mutableListOf(Manifest.permission.READ_EXTERNAL_STORAGE))) {
                        AppSettingsDialog.Builder(this).build().show()
                    }
                    webView.dispatchUriResult(null)
                }
            }
        }
    }

    override fun onRestart() {
        super.onRestart()
        LocationCache.refreshContinuous()
    }

    override fun onResume() {
        super.onResume()
        // Mirrors onPause: the step counter and web view resume together.
        stepSensorWorker.resume()
        webView.resumeWebView()
    }

    override fun onWxResult(target: Int, success: Boolean, msg: String) {
        webCallback.dispatchResult(webView, target, success, msg)
    }
}
