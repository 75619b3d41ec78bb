/*
 * Base for the app's Robolectric tests. Each test gets a new StubServer and AppDriver. openMine
 * signs a user in and opens MainActivity on tab "4", and teardown stops the server and Glide.
 */
package com.galrafen.wangw

import android.content.Intent
import android.widget.TextView
import com.galrafen.wangw.activity.main.MainActivity
import com.bumptech.glide.Glide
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

    /** The main screen on the "me" tab, for a signed-in user, once the Mine page is filled. */
    fun openMine(code: String = "10001") {
        driver.signIn(code)
        driver.open(MainActivity::class.java, Intent(driver.app, MainActivity::class.java).putExtra(MainActivity.EXTRA_TAB, "4"))
        // The test waits only when the server knows the user; for an unknown code it goes on at
        // once.
        if (server.user(code) != null) driver.runUntil { text(R.id.mine_user_code) == code }
    }

    fun text(id: Int) = driver.top.findViewById<TextView>(id).text.toString()

    @After
    fun stopServer() {
        server.stop()
        // Glide.tearDown drops Glide's shared instance, so the next test starts with a fresh one.
        Glide.tearDown()
    }
}
