package com.galrafen.wangw

import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

/** Each test runs the app against a fresh stub backend. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    lateinit var server: StubServer
    lateinit var driver: AppDriver

    @Before
    fun startServer() {
        server = StubServer()
        driver = AppDriver(server)
    }

    @After
    fun stopServer() {
        server.stop()
    }
}
