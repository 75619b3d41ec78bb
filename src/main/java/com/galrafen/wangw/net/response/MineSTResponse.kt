/*
 * Mirrors the share reply: a title, text, picture and url under datas, next to ret and return_msg.
 */
package com.galrafen.wangw.net.response

class MineSTResponse {
    var ret: String? = null
    var return_msg: String? = null
    var datas: DatasBean? = null

    class DatasBean {
        var title: String? = null
        var text: String? = null
        var pic: String? = null
        var url: String? = null
    }
}
