/*
 * Starts the app once from its launcher screen against a StubServer, with its behaviour set by
 * system properties. After the launch and after each tap, settle lets the app run, answers
 * permission prompts and comes back from other apps. show then prints the top screen's texts, its
 * dialogs and any new toasts, and saves a PNG. The counters shots, toasts, intents and asked
 * persist across steps, so each step reports only what is new.
 */
package com.galrafen.wangw

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import stubserver.StubServer
import java.io.File

/**
 * The start (not one of the tests): runs the stub backend, then the app from its launcher screen.
 * -Dstart.user=CODE signs that user in; -Dstart.privacy=0|1 sets whether the stub asks for consent; -Dstart.permissions=grant|deny[,...] answers the system's
 * permission prompts in turn (the last answer repeats); -Dstart.taps=a,b,... taps views by id
 * name or by the text they show. After the start and each tap it prints what the app shows and
 * saves a PNG of the screen under target/start/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {

    /**
     * An unset or blank property gives null; otherwise the value is split at commas and trimmed,
     * so " grant, deny" gives [grant, deny].
     */
    private fun prop(name: String) = System.getProperty(name)?.takeIf { it.isNotBlank() }?.split(",")?.map { it.trim() }

    private lateinit var driver: AppDriver
    private var shots = 0
    private var toasts = 0
    private var intents = 0
    private var asked = 0

    @Test
    fun start() {
        val server = StubServer()
        driver = AppDriver(server)
        try {
            driver.installApps()
            prop("start.user")?.let { driver.signIn(it[0]) }
            prop("start.privacy")?.let { server.data.addProperty("privacy", it[0]) }
            // An exit from the app ends the launch and taps early, and finally still stops the
            // server.
            val exit = driver.trapExit {
                driver.launch()
                settle("start")
                prop("start.taps")?.forEach {
                    driver.tap(it)
                    settle("tap $it")
                }
            }
            exit?.let { println("== the app ended: System.exit($it)") }
        } finally {
            server.stop()
        }
    }

    /** Lets the app run on, answering permission prompts and coming back from other apps. */
    private fun settle(step: String) {
        val answers = prop("start.permissions") ?: listOf("grant")
        println("== $step")
        // Six rounds of 500 ms each. In a round at most one prompt is answered, and any new
        // external intents lead to a single return to the app.
        repeat(6) {
            driver.run(500)
            // Takes the answer at index asked, clamped to the last one: with "grant,deny" the
            // prompts get grant, deny, deny.
            val answer = answers[minOf(asked, answers.size - 1)]
            if (driver.answerPermissions(answer == "grant")) {
                println("  permission prompt: $answer")
                asked++
            }
            if (intents < driver.external.size) {
                driver.external.drop(intents).forEach { println("  intent to another app: $it ${it.extras ?: ""}") }
                intents = driver.external.size
                // Only one comeBack per round, however many intents arrived in it.
                driver.comeBack()
            }
        }
        show()
    }

    private fun show() {
        val decor = driver.top.window.decorView
        println("  screen ${driver.top.javaClass.simpleName}: " + driver.texts(decor).joinToString(" | "))
        // The bitmap has the decor view's size; each dialog is drawn onto it, dimmed behind and
        // centred.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // View animations run on the frames' drawing time, which no frame sets here: set it, draw a
        // frame to start them, let them play, then draw the one that is saved.
        fun draw() {
            ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis())
            decor.draw(canvas)
        }
        draw()
        driver.run(700)
        draw()
        driver.dialogs().forEach {
            val window = it.window!!.decorView
            println("  dialog: " + driver.texts(window).joinToString(" | "))
            // Dims everything drawn so far before each dialog is painted over it.
            canvas.drawColor(0x99000000.toInt())
            canvas.save()
            // A dialog 300 px wide on a 720 px screen is shifted right by 210 px.
            canvas.translate((decor.width - window.width) / 2f, (decor.height - window.height) / 2f)
            window.draw(canvas)
            canvas.restore()
        }
        driver.toasts.drop(toasts).forEach { println("  toast: $it") }
        toasts = driver.toasts.size
        // shots numbers the files in order; the first save while MainActivity is on top is
        // 1-MainActivity.png.
        val file = File("target/start/${++shots}-${driver.top.javaClass.simpleName}.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  saved ${file.path}")
    }
}
