package com.galrafen.wangw

import android.app.Activity
import android.app.Dialog
import android.content.Intent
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
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.time.Duration

/**
 * Runs the app under Robolectric as Android would: the main looper, each screen the app starts,
 * intents to other apps, toasts, and taps the way a finger gives them.
 */
class AppDriver(val server: StubServer) {

    val app = RuntimeEnvironment.getApplication()!!
    private val screens = ArrayList<ActivityController<out Activity>>()
    val external = ArrayList<Intent>()
    val toasts = ArrayList<String>()
    private var toastCount = 0
    private val answered = HashSet<ShadowActivity.PermissionsRequest>()

    val top: Activity get() = screens.last().get()

    fun signIn(code: String) {
        PreferenceUtils.putString(app, ConfigKeys.getUserCodeKey(), code)
        PreferenceUtils.putString(app, ConfigKeys.getOpenIdKey(), server.user(code)?.get("openid")?.asString ?: "")
    }

    fun launch(): WelcomeActivity {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        screens.add(Robolectric.buildActivity(WelcomeActivity::class.java, intent).setup())
        return top as WelcomeActivity
    }

    /** Runs the app for ms of its time, following the screens it starts. */
    fun run(ms: Long = 1500) {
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
        Thread.sleep(5)
        while (toastCount < ShadowToast.shownToastCount()) {
            toastCount++
            toasts.add(ShadowToast.getTextOfLatestToast())
        }
        follow()
    }

    private fun follow() {
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            val component = intent.component
            if (component == null || component.packageName != app.packageName) {
                external.add(intent)
                continue
            }
            val main = screens.firstOrNull { it.get() is MainActivity }
            if (component.className == MainActivity::class.java.name && main != null) {
                main.newIntent(intent)
            } else {
                screens.add(Robolectric.buildActivity(Class.forName(component.className).asSubclass(Activity::class.java), intent).setup())
            }
        }
        screens.filter { it.get().isFinishing }.forEach {
            screens.remove(it)
            it.pause().stop().destroy()
        }
    }

    /** Answers the system's permission prompt, if one is up; true when it was. */
    fun answerPermissions(grant: Boolean): Boolean {
        val activity = screens.firstOrNull { it.get() is WelcomeActivity }?.get() ?: return false
        val request = shadowOf(activity).lastRequestedPermission ?: return false
        if (!answered.add(request)) return false
        val permissions = request.requestedPermissions
        if (grant) shadowOf(app).grantPermissions(*permissions) else shadowOf(app).denyPermissions(*permissions)
        val result = if (grant) 0 else -1
        activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { result })
        return true
    }

    /** The user comes back to the top screen from another app. */
    fun comeBack() {
        screens.last().pause().stop().restart().start().resume()
    }

    fun dialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /** Views of the top window first: the dialogs, then the screen. */
    fun windows(): List<View> = dialogs().reversed().map { it.window!!.decorView } + top.window.decorView

    /** Taps a view by its id name or by the text it shows. */
    fun tap(target: String) {
        val id = app.resources.getIdentifier(target, "id", app.packageName)
        for (window in windows()) {
            val view = find(window) { it.id == id && id != 0 && it.isShown } ?: find(window) {
                it is TextView && it.text.toString() == target && it.isShown
            } ?: continue
            if (window == top.window.decorView) touch(window, view) else view.performClick()
            run(200)
            return
        }
        throw AssertionError("nothing to tap: $target")
    }

    private fun touch(window: View, view: View) {
        view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
        val at = IntArray(2).also { view.getLocationInWindow(it) }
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
        find(root) {
            if (it is TextView && it.isShown && it.text.isNotEmpty()) texts.add(it.text.toString())
            false
        }
        return texts
    }
}
