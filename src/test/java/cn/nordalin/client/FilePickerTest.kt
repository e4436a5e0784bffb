/*
 * Robolectric tests of the page's file input, driven through the WebView's WebChromeClient. A
 * chooser call opens the system picker under request code 21. If the permissions are missing it
 * first asks for them under the same code. Each picked image, cancel or denial reaches the page's
 * callback as a single list of URIs.
 */
package cn.nordalin.client

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FilePickerTest {
    /**
     * Every call of the chooser's callback appends one list here, so the tests check both how many
     * answers came and their order.
     */
    private val picked = mutableListOf<List<Uri>>()

    private fun chooseFile(page: Page) = page.chrome.onShowFileChooser(page.web, { picked.add(it.toList()) }, null)

    @Test
    fun fileInputOpensThePickerAndGetsTheChosenImageOrNone() {
        // With all three permissions already granted, the picker starts at once and no permission
        // prompt comes first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val page = Page()
        val uri = Uri.parse("content://media/1")
        // Two rounds run on one page, first a chosen image and then a cancel with no data intent,
        // so the chooser must open again after it has answered once.
        for (result in listOf(Intent().setData(uri), null)) {
            chooseFile(page)
            val started = shadowOf(page.activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT to 21, started.intent.action to started.requestCode)
            shadowOf(page.activity).receiveResult(started.intent, if (result != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, result)
        }
        // The cancel round answers an empty list, not null.
        assertEquals(listOf(listOf(uri), listOf()), picked)
    }

    @Test
    fun deniedStorageAnswersNone() {
        val page = Page()
        chooseFile(page)
        val perms = arrayOf(CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        assertEquals(perms.toList(), shadowOf(page.activity).lastRequestedPermission.requestedPermissions.toList())
        // Denying all three permissions under request code 21, the same code the picker result
        // uses, answers the page with one empty list.
        page.activity.onRequestPermissionsResult(21, perms, IntArray(3) { PERMISSION_DENIED })
        assertEquals(listOf(listOf<Uri>()), picked)
    }
}
