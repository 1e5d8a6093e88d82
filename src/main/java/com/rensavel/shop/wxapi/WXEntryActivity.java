/*
 * Inherits all behavior from Umeng's WXCallbackActivity and adds nothing of its own.
 */
package com.rensavel.shop.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity{
}
