package jp.co.syrimex.reservation

import android.app.Application
import android.os.Looper
import androidx.preference.PreferenceManager
import com.google.firebase.FirebaseApp
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import jp.co.syrimex.reservation.common.CommonConst
import jp.co.syrimex.reservation.view.BaseActivity
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.api.SyriMexApiStub

/**
 * Base of the app's tests: the API stand-in on a loopback port that the app's setting points at,
 * Firebase initialised as FirebaseInitProvider would, and the app's shared state as at a fresh start.
 */
abstract class AppTest {
    companion object {
        // The API clients are singletons that read the setting once, so one port serves every test.
        val uncaught: MutableList<Throwable> = CopyOnWriteArrayList()
        /**
         * Port 0 lets the OS pick a free loopback port. The socket closes at once so the stub can
         * bind it, and the port is then fixed for the process.
         */
        val apiPort = ServerSocket(0, 0, InetAddress.getByName("127.0.0.1")).use { it.localPort }

        init {
            // Firebase's session service is a host part that Robolectric lacks: its background
            // failures are left out; any other uncaught exception fails the test.
            Thread.setDefaultUncaughtExceptionHandler { _, e ->
                if (e.stackTrace.none { it.className.startsWith("com.google.firebase.") }) uncaught += e
            }
            // Set in the companion's init, so the property exists before any test starts the app.
            System.setProperty("syrimex.api.url", "http://127.0.0.1:$apiPort/v1/app/")
        }
    }

    lateinit var api: SyriMexApiStub
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startApp() {
        // A fresh stub per test on the shared port, so recorded calls and balances never carry
        // over.
        api = SyriMexApiStub()
        api.start(apiPort)
        // Drops the previous test's Firebase instances; otherwise initializeApp would meet an
        // existing default app.
        FirebaseApp.clearInstancesForTest()
        FirebaseApp.initializeApp(app)
        // These are statics that outlive each test's activities, so each one goes back to its
        // fresh-start value.
        CommonConst.commonData = null
        CommonConst.memberInfo = null
        CommonConst.area = null
        CommonConst.hotelListMap.clear()
        CommonConst.hotelList = null
        CommonConst.selectedAreaCode = -1
        CommonConst.selectedHotelCode = -1
        CommonConst.selectedDate = null
        CommonConst.selectedRooms = 1
        BaseActivity.isInitTop = false
        BaseActivity.isBackToTop = false
        BaseActivity.isShowMyPage = false
        BaseActivity.isShowQrLoto = false
    }

    @After
    fun stopApp() {
        api.shutdown()
        // Cleared before throwing, so one background failure fails only this test and not every
        // later one.
        uncaught.firstOrNull()?.let { uncaught.clear(); throw AssertionError("uncaught exception", it) }
    }

    /** Stores the login site's token as the app does, so the app starts as that member. */
    fun signIn(token: String) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("fixed_token", token).commit()
    }

    /** Runs the main looper (and its delayed work) until [done] holds, while background calls finish. */
    fun idleUntil(timeoutMillis: Long = 20000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            // idleFor also runs delayed posts; the short sleep below gives background threads time
            // to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            // Checked after done(), so a condition met on the last round still passes.
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
