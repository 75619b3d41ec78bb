/*
 * Two fields mapped by name; both stay null when the reply lacks them.
 */
package com.galrafen.wangw.net.response

/** datas is "1" while the privacy agreement must be shown. */
class PermissionDialogResponse {
    var ret: String? = null
    var datas: String? = null
}
