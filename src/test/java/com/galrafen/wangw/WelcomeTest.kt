package com.galrafen.wangw

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WelcomeTest : AppTest() {

    @Test
    fun firstUseShowsThePrivacyDialog() {
        driver.launch()
        driver.runUntil { driver.dialogs().isNotEmpty() }
        val texts = driver.texts(driver.windows().first())
        assertEquals(listOf("不同意", "同意"), texts)
    }
}
