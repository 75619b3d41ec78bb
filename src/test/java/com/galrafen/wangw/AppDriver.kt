/*
 * Drives the whole app under Robolectric. A test opens a first screen, then calls run or runUntil,
 * which advance the main looper in 10 ms steps. Each step records new toasts and handles the
 * activity intents the app started. The app's own screens are built and pushed onto a list whose
 * last entry is top, while MainActivity takes new intents in place. Intents for other packages
 * land in external, and a permission request is held for answerPermissions. Finished screens are
 * torn down in the same step.
 */
package com.galrafen.wangw

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galrafen.wangw.activity.main.MainActivity
import com.galrafen.wangw.activity.welcome.WelcomeActivity
import com.galrafen.wangw.utils.ConfigKeys
import com.galrafen.wangw.utils.PreferenceUtils
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.security.Permission
import java.time.Duration

/**
 * Runs the app under Robolectric as Android would: the main looper, each screen the app starts,
 * intents to other apps, toasts, and taps the way a finger gives them.
 */
class AppDriver(val server: StubServer) {

    val app = RuntimeEnvironment.getApplication()!!
    /**
     * Live screens in start order; an entry leaves only once its activity is finishing.
     */
    private val screens = ArrayList<ActivityController<out Activity>>()
    val external = ArrayList<Intent>()
    val toasts = ArrayList<String>()
    private var toastCount = 0
    /**
     * Holds the latest permission request until answerPermissions answers it; a second request
     * before that replaces the first.
     */
    private var permissionPrompt: Intent? = null

    val top: Activity get() = screens.last().get()

    /** Stand-ins for the other apps the app hands intents to: a browser, a store, WeChat, QQ. */
    fun installApps() {
        install(ComponentName("com.android.browser", "Browser"), Intent.ACTION_VIEW, "http", "https")
        install(ComponentName("com.android.vending", "Store"), Intent.ACTION_VIEW, "market")
        install(ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"), Intent.ACTION_SEND)
        install(ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"), Intent.ACTION_SEND)
        install(ComponentName("com.tencent.mobileqq", "Share"), Intent.ACTION_SEND)
        install(ComponentName("com.tencent.mobileqq", "Chat"), Intent.ACTION_VIEW, "mqqwpa")
    }

    private fun install(component: ComponentName, action: String, vararg schemes: String) {
        val filter = IntentFilter(action)
        filter.addCategory(Intent.CATEGORY_DEFAULT)
        // A SEND intent carries a MIME type and no data, so those filters accept any type. VIEW
        // entries match by URL scheme: an https link resolves to the browser entry.
        if (schemes.isEmpty()) filter.addDataType("*/*") else schemes.forEach { filter.addDataScheme(it) }
        // Without the activity and its filter registered, resolveActivity finds nothing and the
        // app shows its missing-app toast instead of starting an intent.
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component, filter)
    }

    /** Runs block; the status of a System.exit() in it, or null. */
    fun trapExit(block: () -> Unit): Int? {
        // A local exception type, so only an exit raised during this call is caught here and any
        // other SecurityException passes through.
        class Exit(val status: Int) : SecurityException()
        val old = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw Exit(status)
        })
        try {
            block()
            return null
        } catch (exit: Exit) {
            return exit.status
        } finally {
            // The previous security manager is put back even when block throws.
            System.setSecurityManager(old)
        }
    }

    fun signIn(code: String) {
        PreferenceUtils.putString(app, ConfigKeys.getUserCodeKey(), code)
        PreferenceUtils.putString(app, ConfigKeys.getOpenIdKey(), server.user(code)?.get("openid")?.asString ?: "")
    }

    /** Starts the app from its launcher icon. */
    fun launch() = open(WelcomeActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))

    fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(app, type)): T {
        // setup runs create, start, postCreate, resume and visible, so the screen is live and
        // attached before this returns.
        screens.add(Robolectric.buildActivity(type, intent).setup())
        return type.cast(top)
    }

    /** Runs the app for ms of its time, following the screens it starts. */
    fun run(ms: Long = 1500) {
        // The default 1500 ms is 150 steps of 10 ms; any value under 10 runs no step.
        repeat((ms / 10).toInt()) { step() }
    }

    /** Runs the app until done() holds; fails after 15 s. */
    fun runUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            step()
        }
    }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // The short real sleep gives background threads time to post their results to the main
        // looper before the next step.
        Thread.sleep(5)
        while (toastCount < ShadowToast.shownToastCount()) {
            toastCount++
            toasts.add(ShadowToast.getTextOfLatestToast())
        }
        follow()
    }

    private fun follow() {
        while (true) {
            // nextStartedActivity removes each intent as it is read, so the loop ends once every
            // started intent is handled.
            val intent = shadowOf(app).nextStartedActivity ?: break
            // requestPermissions arrives as an intent with this action; it is held for
            // answerPermissions instead of being opened.
            if (intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) {
                permissionPrompt = intent
                continue
            }
            val component = intent.component
            // An intent with no component, such as an implicit VIEW or SEND, or one naming another
            // package's component counts as leaving the app.
            if (component == null || component.packageName != app.packageName) {
                external.add(intent)
                continue
            }
            val main = screens.firstOrNull { it.get() is MainActivity }
            // Any start of MainActivity while one is live is delivered to that instance as a new
            // intent, which is how ActivityRouter's clear-top starts reach it; screens above it
            // stay in the list until they finish.
            if (component.className == MainActivity::class.java.name && main != null) {
                main.newIntent(intent)
            } else {
                open(Class.forName(component.className).asSubclass(Activity::class.java), intent)
            }
        }
        // Collecting first and removing afterwards avoids changing the list while iterating it;
        // each finished screen is driven through pause, stop and destroy.
        screens.filter { it.get().isFinishing }.forEach {
            screens.remove(it)
            it.pause().stop().destroy()
        }
    }

    /** Answers the system's permission prompt, if one is up, as Android hands back its result. */
    fun answerPermissions(grant: Boolean): Boolean {
        val prompt = permissionPrompt ?: return false
        permissionPrompt = null
        val names = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        if (grant) shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
        // Every name gets the same answer: 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        val result = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { if (grant) 0 else -1 })
        // The result goes to the WelcomeActivity in the list; first throws NoSuchElementException
        // if none is live.
        shadowOf(screens.first { it.get() is WelcomeActivity }.get()).receiveResult(prompt, Activity.RESULT_OK, result)
        return true
    }

    /** The user comes back to the top screen from another app. */
    fun comeBack() {
        screens.last().pause().stop().restart().start().resume()
    }

    /**
     * getShownDialogs also keeps dialogs that were dismissed since, so only those still showing
     * count.
     */
    fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /** Views of the top window first: the dialogs, then the screen. */
    fun windows(): List<View> = dialogs().reversed().map { it.window!!.decorView } + top.window.decorView

    /** Taps a view by its id name or by the text it shows. */
    fun tap(target: String) {
        val id = app.resources.getIdentifier(target, "id", app.packageName)
        for (window in windows()) {
            // The id match is tried over the whole window before any text match, so a view id wins
            // over a text equal to the same name.
            val view = find(window) { it.id == id && id != 0 && it.isShown } ?: find(window) {
                it is TextView && it.text.toString() == target && it.isShown
            } ?: continue
            // A view on the screen gets a touch at its centre, while a view in a dialog is clicked
            // through performClick.
            if (window == top.window.decorView) touch(window, view) else view.performClick()
            run(200)
            return
        }
        throw AssertionError("nothing to tap: $target")
    }

    private fun touch(window: View, view: View) {
        view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        // A view at (20, 300) that is 100 by 40 is touched at (70, 320).
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val now = SystemClock.uptimeMillis()
        for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(now, now, action, x, y, 0)
            window.dispatchTouchEvent(event)
            event.recycle()
        }
    }

    fun find(root: View, match: (View) -> Boolean): View? {
        if (match(root)) return root
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) find(root.getChildAt(i), match)?.let { return it }
        }
        return null
    }

    /** The texts a window shows, top to bottom. */
    fun texts(root: View): List<String> {
        val texts = ArrayList<String>()
        // The visitor always answers false, so find walks every view and the texts come in tree
        // order.
        find(root) {
            if (it is TextView && it.isShown && it.text.isNotEmpty()) texts.add(it.text.toString())
            false
        }
        return texts
    }
}
