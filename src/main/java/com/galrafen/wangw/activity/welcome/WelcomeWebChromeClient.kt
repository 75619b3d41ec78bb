/*
 * Chrome client for the agreement WebView that keeps all inherited default behavior.
 */
package com.galrafen.wangw.activity.welcome

import android.webkit.WebChromeClient

class WelcomeWebChromeClient : WebChromeClient() {


}
