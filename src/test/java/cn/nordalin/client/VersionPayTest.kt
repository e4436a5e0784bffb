/*
 * Robolectric tests of the NativeVersion update dialog and the PayAli handler. The update tests
 * post without waiting and read the latest dialog from ShadowDialog. The pay test sets PayTask's
 * static testAnswer and resets it in finally, so later tests get the default answer again.
 */
package cn.nordalin.client

import android.view.View
import androidx.appcompat.app.AlertDialog
import com.alipay.sdk.app.PayTask
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class VersionPayTest {
    private fun update(page: Page, data: String): AlertDialog? {
        page.call("NativeVersion", data, 0)
        // This is null when no dialog was shown. getLatestDialog is global, so a dialog from an
        // earlier call in the same test would also be returned.
        return ShadowDialog.getLatestDialog() as AlertDialog?
    }

    @Test
    fun forcedUpdateCannotBeDismissedAndOpensTheUrl() {
        val page = Page()
        // sysInstruction 6 gives a forced update, which cannot be cancelled and has its negative
        // button hidden.
        val dialog = update(page, "{sysInstruction:6,url:'http://localhost/app.apk'}")!!
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The positive button starts an activity whose data is the given url.
        assertEquals("http://localhost/app.apk", shadowOf(page.activity).nextStartedActivity.dataString)
    }

    @Test
    fun optionalUpdateWithoutUrlOpensTheMarketAndSmallValuesShowNothing() {
        val page = Page()
        // sysInstruction 5 with sysValue 1 shows no dialog, while the next call, with sysValue 6
        // and no sysInstruction, does.
        assertNull(update(page, "{sysInstruction:5,sysValue:1}"))
        // An empty url falls back to the market page for the app's own package.
        val dialog = update(page, "{sysValue:6,url:''}")!!
        assertTrue(shadowOf(dialog).isCancelable)
        assertEquals("取消", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("market://details?id=cn.nordalin.client", shadowOf(page.activity).nextStartedActivity.dataString)
    }

    @Test
    fun alipayAnswersUnpaidPaidOrMissingOrder() {
        val page = Page()
        // The default answer, resultStatus 4000, comes back as an err holding its memo text.
        assertEquals("{err:'支付宝不可用'}", page.call("PayAli", "{orderString:'o=1'}"))
        // resultStatus 9000 answers the success msg.
        PayTask.testAnswer = mapOf("resultStatus" to "9000")
        try {
            assertEquals("{msg:'支付成功'}", page.call("PayAli", "{orderString:'o=1'}"))
        } finally {
            PayTask.testAnswer = null
        }
        // An empty object lacks orderString and gets the missing-order error.
        assertEquals("{err:'未获取到订单信息'}", page.call("PayAli", "{}"))
    }
}
