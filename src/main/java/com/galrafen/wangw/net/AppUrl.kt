/*
 * Builds the backend's base and API addresses from a system property.
 */
package com.galrafen.wangw.net

/**
 * The backend's address comes from the app.server setting (a system property); runs and tests
 * point it at the stub backend on this machine.
 */
object AppUrl {

    /**
     * Read once, when the object is first used, so setting app.server after that has no effect.
     */
    val APP_BASE_URL: String = System.getProperty("app.server") ?: "http://app.example"

    val APP_REQUEST_URL = "$APP_BASE_URL/api"
}
