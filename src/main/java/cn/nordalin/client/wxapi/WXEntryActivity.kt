/*
 * Declares an activity whose behavior is entirely inherited from CSWXEntryActivity.
 */
package cn.nordalin.client.wxapi

import com.velrolix.CSWXEntryActivity

class WXEntryActivity : CSWXEntryActivity()
