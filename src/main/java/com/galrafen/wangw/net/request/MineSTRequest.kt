package com.galrafen.wangw.net.request

/** Asks for the share content of one share type (weixin, weixintmline, qq, qrcode). */
class MineSTRequest(val usercode: String, val st_type: String)
