/*
 * Shows a screen that mirrors the event log of UpdateService. onCreate starts the service,
 * onResume binds to it and onPause unbinds, while the connection callbacks set or clear messenger
 * and redraw. While messenger is set, LogThread sends request 773 every 500 ms. The service
 * answers with 776 through replyMessenger, and ReplyHandler passes each returned entry to addLog,
 * which keeps only entries not seen before. updateGui then redraws on the UI thread: the failure
 * view when there is no messenger, otherwise the log with the newest entry first.
 */
package com.quarobex.android.developer

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    private var wasError: Boolean = false
    /**
     * The handler is built together with the activity, so replies are handled on that thread's
     * looper, which keeps log and the logTs counters on one thread.
     */
    private val replyMessenger = Messenger(ReplyHandler(this))
    /**
     * Written by the connection callbacks and read by LogThread, hence volatile; null makes
     * updateGui show the failure state.
     */
    @Volatile
    private var messenger: Messenger? = null

    /**
     * Timestamp of the newest entry added; it starts at 0, so any real timestamp counts as new.
     */
    private var logTs: Long = 0
    // Entries shown with time logTs, and those with that time read so far from the current reply.
    private var logTsShown = 0
    private var logTsRead = 0
    /**
     * Holds at most 51 entries, oldest first, because addLog trims to 50 before each add.
     */
    private val log = mutableListOf<String>()
    @Volatile
    private var stop: Boolean = false
    private val logThread = LogThread()

    /**
     * Parses one service log entry of the form "timestamp:CODE:package", e.g.
     * "1200:UPDATE_DONE:pkg" gives "Strings updated by pkg". Returns true only when the entry was
     * added. The log comes in time order, so of the entries with time logTs only those beyond the
     * ones already shown are new. Entries with fewer than three parts or a non-numeric timestamp
     * are dropped without an error.
     */
    private fun addLog(message: String): Boolean {
        try {
            message.split(":").let { parts ->
                val ts = parts[0].toLong()
                // Example: with logTs 1000, a reply with two entries at 1200 adds the first
                // (logTsRead becomes 1) and the second (++logTsRead gives 2 > logTsShown 1). The
                // next reply resets logTsRead to 0, so those two count 1 and 2, neither beyond 2,
                // and only a third entry at 1200 or a later one is added. For older timestamps the
                // || short-circuits and logTsRead is left alone.
                if (ts > logTs || (ts == logTs && ++logTsRead > logTsShown)) {
                    while (this.log.size > 50) {
                        this.log.removeAt(0)
                    }
                    this.log.add(
                        when (parts[1]) {
                            "NEW_PACKAGE" -> "New package ${parts[2]}"
                            "UPDATE_NA" -> "New strings not available for ${parts[2]}"
                            "UPDATE_DONE" -> "Strings updated by ${parts[2]}"
                            "UPDATE_CONFIRMED" -> "Update processed by ${parts[2]}"
                            "UPDATE_SENT" -> "Update request sent to ${parts[2]}"
                            "UPDATE_REQUEST" -> "Update request queued for ${parts[2]}"
                            else -> "Unknown message for ${parts[2]}"
                        }
                    )
                    // A newer timestamp starts a fresh count, with this entry as the first seen at
                    // that time.
                    if (ts > logTs) {
                        logTsRead = 1
                    }
                    logTs = ts
                    logTsShown = logTsRead
                    return true
                }
            }
        } catch (ignore: java.lang.Exception) {
        }
        return false
    }

    private fun updateGui() {
        runOnUiThread {
            if (messenger == null) {
                findViewById<View>(R.id.message_1).visibility = View.GONE
                findViewById<View>(R.id.message_2).visibility = View.GONE
                findViewById<View>(R.id.message_3).visibility = View.GONE
                findViewById<View>(R.id.message_4).visibility = View.GONE
                findViewById<View>(R.id.log).visibility = View.GONE
                findViewById<View>(R.id.state_failure).visibility = View.VISIBLE
            } else {
                findViewById<View>(R.id.message_1).visibility = View.VISIBLE
                findViewById<View>(R.id.message_2).visibility = View.VISIBLE
                findViewById<View>(R.id.message_3).visibility = View.VISIBLE
                // The hint in message_4 shows only until the first log entry arrives.
                findViewById<View>(R.id.message_4).visibility = if (log.isEmpty()) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                findViewById<View>(R.id.log).visibility = View.VISIBLE
                findViewById<View>(R.id.state_failure).visibility = View.GONE
            }
            // Rebuilt from scratch on each call; log is reversed so the newest entry is on top.
            findViewById<LinearLayout>(R.id.log).let { l ->
                l.removeAllViews()
                log.reversed().forEach { entry ->
                    TextView(this).let { tv ->
                        tv.text = entry
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                        l.addView(tv)
                    }
                }
            }
        }
    }

    private val connection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, binder: IBinder) {
            // Wraps the binder of the service's Messenger, which lets LogThread start polling.
            messenger = Messenger(binder)
            updateGui()
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            messenger = null
            updateGui()
        }
    }

    override fun onResume() {
        super.onResume()
        try {
            Intent().also { intent ->
                intent.component = ComponentName(
                    "com.quarobex.android.developer",
                    "com.quarobex.android.developer.UpdateService"
                )
                // Binds by explicit component name; a false result or an exception leaves
                // messenger null, so the failure view shows.
                if (!bindService(
                        intent,
                        connection,
                        Context.BIND_AUTO_CREATE
                    )
                ) {
                    wasError = true
                    messenger = null
                    updateGui()
                }
            }
        } catch (ignore: Exception) {
            wasError = true
            messenger = null
            updateGui()
        }
        // Redraws whether or not binding started; onServiceConnected redraws again once connected.
        updateGui()
    }

    override fun onDestroy() {
        super.onDestroy()
        stop = true
    }

    override fun onPause() {
        super.onPause()
        // Unbinds also before a connection was made, as Android asks after every bindService. A
        // failing unbind is ignored.
        try {
            unbindService(connection)
        } catch (ignore: Exception) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The NOTHING action makes the service show its notification and go to the foreground;
        // being started, not only bound, it keeps running after onPause unbinds.
        Intent( this, UpdateService::class.java ).also { svc ->
            svc.putExtra("ACTION", "NOTHING")
            startService( svc )
        }
        // Runs until onDestroy sets stop; it sends nothing while messenger is null.
        logThread.start()
        setContentView(R.layout.activity_main)
        // Needs the layout set above, because updateGui looks up views by id.
        updateGui()
    }

    class ReplyHandler(private val activity: MainActivity) : Handler() {
        override fun handleMessage(msg: Message) {
            var doUpdate = false
            // 776 is the service's answer to 773, with the log under LOG; a missing bundle or
            // array counts as empty.
            if (msg.what == 776) {
                val log = msg.data?.getStringArray("LOG")
                // Each reply carries the whole service log, so the per-timestamp count restarts
                // here.
                activity.logTsRead = 0
                for (elm in log ?: emptyArray()) {
                    if (activity.addLog(elm)) {
                        doUpdate = true
                    }
                }
            }
            if (doUpdate) {
                activity.updateGui()
            }
            super.handleMessage(msg)
        }
    }

    inner class LogThread : Thread() {
        override fun run() {
            while(!stop) {
                if (messenger != null) {
                    try {
                        // replyTo tells the service where to send its 776 answer.
                        Message.obtain( null, 773, 0, 0 ).also { m ->
                            m.data = Bundle()
                            m.replyTo = replyMessenger
                            // Reads messenger again, so nothing is sent if it was cleared after
                            // the check above.
                            messenger?.send(m)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // stop is noticed at most one sleep later.
                sleep(500)
            }
        }
    }
}
