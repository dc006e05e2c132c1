/*
 * Robolectric tests that drive UpdateService through the Messenger returned by its onBind, and
 * MainActivity through an ActivityController, then check the service's replies, its log, its
 * foreground notification and which views are visible. Every test calls open() first, which wires
 * the bind, launches the screen, hands the service its start intent and drains the main looper.
 * send() posts one message with a Bundle and the client as replyTo, then idles, so the service's
 * handling and any replies are finished before the asserts run. log() and logWithTimes() ask for
 * the service's log with 773 and consume its 776 reply.
 */
package com.quarobex.android.developer

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Plays Android's part only: it creates UpdateService, connects the bind to it and launches MainActivity. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private val component = ComponentName(app, UpdateService::class.java)
    /**
     * JUnit builds a new AppTest for each test method, so each test gets a freshly created
     * service, an empty reply list and a start id counter that begins at zero.
     */
    private val service = Robolectric.buildService(UpdateService::class.java).create().get()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var activity: ActivityController<MainActivity>
    private var startId = 0

    // A client app: it binds the service and keeps the replies that it gets.
    private val serviceMessenger = Messenger(service.onBind(Intent().setComponent(component)))
    private val replies = mutableListOf<Message>()
    private val client = Messenger(object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Message.obtain(msg) takes a copy because the looper recycles msg once handleMessage
            // returns, which would clear the stored fields.
            replies.add(Message.obtain(msg))
        }
    })

    /**
     * With bindable false, Robolectric makes the screen's bindService fail, which the
     * failure-state test relies on.
     */
    private fun open(bindable: Boolean = true) {
        if (bindable) {
            shadowOf(app).setComponentNameAndServiceForBindService(component, serviceMessenger.binder)
        } else {
            shadowOf(app).declareComponentUnbindable(component)
        }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Delivers the start that the screen's setup requested, before the extra start entry
        // caused by the bind is cleared.
        deliverStart()
        // Robolectric also lists the bind as a start, which Android would not deliver.
        shadowOf(app).clearStartedServices()
        idle()
    }

    /** Hands the service the next intent that was started, as Android would. */
    private fun deliverStart(): Int = service.onStartCommand(shadowOf(app).nextStartedService, 0, ++startId)

    /** Runs what is queued on the main looper. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * A null pck or updated leaves its key out of the Bundle. For example, send(771) with no
     * package adds nothing to the log.
     */
    private fun send(what: Int, pck: String? = null, updated: Boolean? = null) {
        serviceMessenger.send(Message.obtain(null, what).also { m ->
            m.data = Bundle().also { d ->
                pck?.let { d.putString("PACKAGE", it) }
                updated?.let { d.putBoolean("UPDATED", it) }
            }
            m.replyTo = client
        })
        idle()
    }

    /** The service's log, as its 776 reply to 773 gives it. */
    private fun logWithTimes(): Array<String> {
        send(773)
        // Takes the newest reply and removes it, so checks on replies made afterwards, such as
        // isEmpty, do not count the 776.
        val reply = replies.removeAt(replies.size - 1)
        assertEquals(776, reply.what)
        return reply.data.getStringArray("LOG")!!
    }

    /** The service's log, each entry without its time. */
    private fun log() = logWithTimes().map { it.substringAfter(':') }

    /**
     * single() fails the test unless exactly one notification is posted.
     */
    private fun notificationText() =
        notifications.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    private val connectedViews = listOf(R.id.message_1, R.id.message_2, R.id.message_3, R.id.message_4, R.id.log)

    private fun visible(id: Int) = activity.get().findViewById<View>(id).visibility == View.VISIBLE

    @After
    fun closeScreen() {
        // activity is set only once open() has run, so tests that never open the screen skip the
        // teardown.
        if (::activity.isInitialized) activity.pause().stop().destroy()
    }

    @Test
    fun openingTheAppStartsTheServiceInTheForegroundAndShowsItConnected() {
        open()
        assertEquals("No app connected. Force close and restart your app.", notificationText())
        assertEquals(listOf("Hide", "Update"), shadowOf(service).lastForegroundNotification.actions.map { it.title })
        connectedViews.forEach { assertTrue(visible(it)) }
        assertEquals(false, visible(R.id.state_failure))
    }

    @Test
    fun aServiceThatCannotBeBoundShowsTheFailureState() {
        open(bindable = false)
        assertTrue(visible(R.id.state_failure))
        connectedViews.forEach { assertEquals(false, visible(it)) }
    }

    @Test
    fun aRegisteredAppIsLoggedOnceAndShownInTheNotification() {
        open()
        send(771, "com.example.a")
        send(771, "com.example.a")
        send(771)
        assertEquals(listOf("NEW_PACKAGE:com.example.a"), log())
        assertEquals("New package com.example.a", notificationText())
        assertTrue(replies.isEmpty())
    }

    @Test
    fun anUpdateRequestReachesEachAppOnceAtItsNextRegistration() {
        open()
        send(771, "a")
        send(771, "b")
        send(772)
        send(771, "a")
        send(771, "a")
        // a and b register, one 772 queues a request for each, and only a registers again. So a
        // gets one 777, and its second registration gets nothing.
        assertEquals(listOf(777), replies.map { it.what })
        // The 777 reply carries the service's own messenger as replyTo.
        assertEquals(serviceMessenger.binder, replies[0].replyTo.binder)
        assertEquals(
            listOf("NEW_PACKAGE:a", "NEW_PACKAGE:b", "UPDATE_REQUEST:a", "UPDATE_REQUEST:b", "UPDATE_SENT:a"),
            log()
        )
    }

    @Test
    fun theNotificationsUpdateActionQueuesAnUpdate() {
        open()
        send(771, "a")
        // actions[1] is "Update", following the action order checked in the first test. Sending
        // its PendingIntent only records a start, which deliverStart passes to the service.
        notifications.allNotifications.single().actions[1].actionIntent.send()
        assertEquals(Service.START_STICKY, deliverStart())
        send(771, "a")
        assertEquals(listOf(777), replies.map { it.what })
        assertEquals(listOf("NEW_PACKAGE:a", "UPDATE_REQUEST:a", "UPDATE_SENT:a"), log())
    }

    @Test
    fun confirmationsAndResultsAreLogged() {
        open()
        send(774, "a")
        send(775, "a", updated = true)
        send(775, "a", updated = false)
        send(774)
        // A 774 or 775 with no package adds no entry.
        send(775, updated = true)
        assertEquals(listOf("UPDATE_CONFIRMED:a", "UPDATE_DONE:a", "UPDATE_NA:a"), log())
        assertEquals("New strings not available for a", notificationText())
    }

    @Test
    fun theLogKeepsTheNewest51EntriesWithTheirTimes() {
        open()
        (0 until 60).forEach { send(771, "p$it") }
        val entries = logWithTimes()
        assertEquals(51, entries.size)
        // 60 registrations p0 to p59 with the newest 51 kept leave p9 as the oldest entry, since
        // 60 - 51 = 9. The digits before the colon are the entry's time.
        assertTrue(entries.first(), entries.first().matches(Regex("\\d+:NEW_PACKAGE:p9")))
        assertTrue(entries.last().endsWith(":NEW_PACKAGE:p59"))
    }

    @Test
    fun theNotificationsHideActionStopsTheService() {
        open()
        // A null intent, as Android passes when it restarts a sticky service, still returns
        // START_STICKY.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, ++startId))
        assertEquals(1, notifications.allNotifications.size)
        notifications.allNotifications.single().actions[0].actionIntent.send()
        assertEquals(Service.START_NOT_STICKY, deliverStart())
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
        send(771, "a")
        // After Hide, a new registration posts no notification.
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun theScreenShowsTheServiceLogInWordsNewestFirst() {
        open()
        send(771, "a")
        send(771, "b")
        // One 772 logs a request for each app, most often in the same millisecond.
        send(772)
        send(775, "a", updated = true)
        val shown = activity.get().findViewById<LinearLayout>(R.id.log)
        // The screen's list fills in asynchronously, so the loop sleeps and drains the looper
        // until five rows appear or 5 s pass.
        val deadline = System.nanoTime() + 5_000_000_000
        while (shown.childCount < 5 && System.nanoTime() < deadline) {
            Thread.sleep(50)
            idle()
        }
        // Rows appear newest first. The request for b is shown above the request for a even when
        // both share a time, which means equal times keep the log order reversed.
        assertEquals(
            listOf(
                "Strings updated by a", "Update request queued for b", "Update request queued for a",
                "New package b", "New package a"
            ),
            (0 until shown.childCount).map { (shown.getChildAt(it) as TextView).text.toString() }
        )
        assertEquals(false, visible(R.id.message_4))
    }

    @Test
    fun pausingTheScreenUnbindsIt() {
        open()
        activity.pause()
        // Pausing the screen leaves exactly one unbound service connection.
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
    }
}
