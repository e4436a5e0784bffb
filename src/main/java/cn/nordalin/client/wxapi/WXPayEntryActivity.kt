/*
 * Declares an activity whose behavior is entirely inherited from CSWXPayEntryActivity.
 */
package cn.nordalin.client.wxapi

import com.velrolix.CSWXPayEntryActivity

class WXPayEntryActivity : CSWXPayEntryActivity()
