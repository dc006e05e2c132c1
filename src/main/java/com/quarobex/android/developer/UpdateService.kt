/*
 * Runs a service that coordinates string updates among client apps and records each step in a
 * bounded log. Clients reach CommandHandler through the Messenger from onBind: 771 registers a
 * package, 772 marks all known packages as pending, 773 returns the log, and 774 and 775 report
 * progress. A pending package receives a 777 reply the next time it sends 771. While in the
 * foreground, each logged step also replaces the text of the ongoing notification, whose Update
 * and Hide actions return through onStartCommand as UPDATE (run as 772) and EXIT.
 */
package com.quarobex.android.developer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.util.Log
import androidx.core.app.NotificationCompat
import kotlin.random.Random

class UpdateService : Service() {
    /**
     * Every command takes lock, whether it arrives through the Messenger or is called directly
     * from onStartCommand.
     */
    class CommandHandler(private val service: UpdateService) : Handler() {
        private val lock = Any()
        /**
         * Each package seen in a 771, stored once.
         */
        private val listOfAllPackages: MutableList<String> = mutableListOf()
        /**
         * Packages still owed a 777 reply: 772 refills this from listOfAllPackages, and each entry
         * is removed when that package sends 771 again.
         */
        private val listOfUnfinishedPackages: MutableList<String> = mutableListOf()
        /**
         * Entries of the form timestamp:CODE:package, the format MainActivity parses; at most 51,
         * oldest first.
         */
        private val log: MutableList<String> = mutableListOf()

        private fun addLog(message: String, pck: String) {
            println("SERV LOG: ${service.lastForeground}")
            // After hideNotification the step is still logged but no longer shown.
            if (service.lastForeground) {
                // Posted rather than called, so showNotification runs later as its own message on
                // serviceHandler, outside lock.
                service.serviceHandler.post {
                    service.showNotification(
                        when (message) {
                            "NEW_PACKAGE" -> "New package $pck"
                            "UPDATE_NA" -> "New strings not available for $pck"
                            "UPDATE_DONE" -> "Strings updated by $pck"
                            "UPDATE_CONFIRMED" -> "Update processed by $pck"
                            "UPDATE_SENT" -> "Update request sent to $pck"
                            "UPDATE_REQUEST" -> "Update request queued for $pck"
                            else -> "Unknown message for $pck"
                        }
                    )
                }
            }
            while (this.log.size > 50) {
                this.log.removeAt(0)
            }
            // Several entries can share one millisecond, for example from the 772 loop;
            // MainActivity tells them apart by counting entries per timestamp.
            this.log.add("${System.currentTimeMillis()}:${message}:$pck")
            Log.i("Quarobex Developer", "${System.currentTimeMillis()}:${message}:$pck")
        }

        override fun handleMessage(msg: Message) {
            if (msg.what == 771) { // NEW APP
                msg.data?.getString("PACKAGE")?.let { pck ->
                    synchronized(lock) {
                        try {
                            // A repeated 771 from a known package is not logged again but can
                            // still trigger the pending reply below.
                            if (!listOfAllPackages.contains(pck)) {
                                listOfAllPackages.add(pck)
                                addLog("NEW_PACKAGE", pck)
                            }
                            if (listOfUnfinishedPackages.contains(pck)) {
                                // The 777 carries this service's messenger as replyTo, giving the
                                // client a channel back.
                                msg.replyTo?.also { o ->
                                    Message.obtain( null, 777, 0, 0 ).also { m ->
                                        m.replyTo = service.mMessenger
                                        o.send(m)
                                    }
                                }
                                listOfUnfinishedPackages.remove(pck)
                                addLog("UPDATE_SENT", pck)
                            }
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
            if (msg.what == 772) { // REQUEST
                synchronized(lock) {
                    // With no packages registered, the list ends empty and nothing is logged.
                    listOfUnfinishedPackages.clear()
                    listOfUnfinishedPackages.addAll(listOfAllPackages)
                    for (pck in listOfAllPackages) {
                        addLog("UPDATE_REQUEST", pck)
                    }
                }
            }
            if (msg.what == 773) { //GET LOG
                synchronized(lock) {
                    msg.replyTo?.also { o ->
                        Message.obtain( null, 776, 0, 0 ).also { m ->
                            m.data = Bundle().also { d ->
                                d.putStringArray("LOG", this.log.toTypedArray())
                            }
                            o.send(m)
                        }
                    }
                }
            }
            if (msg.what == 774) { // CONFIRM UPDATE
                synchronized(lock) {
                    msg.data?.getString("PACKAGE")?.let { pck ->
                        addLog("UPDATE_CONFIRMED", pck)
                    }
                }
            }
            if (msg.what == 775) { // UPDATED
                synchronized(lock) {
                    msg.data?.getString("PACKAGE")?.let { pck ->
                        if (msg.data?.getBoolean("UPDATED") == true) {
                            addLog("UPDATE_DONE", pck)
                        } else {
                            addLog("UPDATE_NA", pck)
                        }
                    }
                }
            }
            super.handleMessage(msg)
        }
    }

    private val commandHandler = CommandHandler(this)
    private val mMessenger = Messenger(commandHandler)
    /**
     * Created with the service on its main looper; addLog posts notification updates here.
     */
    private val serviceHandler = Handler()
    /**
     * True from the first showNotification until hideNotification; it decides between
     * startForeground and notify and gates notifications in addLog.
     */
    private var lastForeground: Boolean = false
    /**
     * Random id of at least 1000, kept for the service's lifetime; the PendingIntent request codes
     * are derived from it.
     */
    private val notifyId = Random.nextInt(Int.MAX_VALUE - 1000) + 1000
    private var lastText: String = "No app connected. Force close and restart your app."

    private fun showNotification(text: String?) {
        // A null text, as sent for the NOTHING action, shows the last message again.
        if (text != null) {
            lastText = text
        }
        val mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O on; this channel id must match the one given to the
        // builder below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                val notificationChannel = NotificationChannel(
                    "quarobex_developer",
                    "Quarobex Developer",
                    NotificationManager.IMPORTANCE_DEFAULT)
                notificationChannel.enableLights(false)
                notificationChannel.setShowBadge(false)
                notificationChannel.enableVibration(false)
                notificationChannel.setSound(null, null)
                notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                mNotificationManager.createNotificationChannel(notificationChannel)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        val updateIntent = Intent(this, UpdateService::class.java).also { update ->
            update.putExtra("ACTION", "UPDATE")
        }
        val stopIntent = Intent(this, UpdateService::class.java).also { stop ->
            stop.putExtra("ACTION", "EXIT")
        }
        // The two intents differ only in their extras, which PendingIntent matching ignores, so
        // separate request codes keep Update and Hide from sharing one PendingIntent.
        val updatePendingIntent = PendingIntent.getService(this, notifyId + 1,  updateIntent, 0)
        val stopPendingIntent = PendingIntent.getService(this, notifyId + 2,  stopIntent, 0)
        val mBuilder = NotificationCompat.Builder(this, "quarobex_developer")
        mBuilder.setTicker(null)
        mBuilder.setContentTitle("Quarobex Developer")
        mBuilder.setContentText(lastText)
        mBuilder.setAutoCancel(false)
        mBuilder.setOngoing(true)
        mBuilder.setWhen(System.currentTimeMillis())
        mBuilder.setSmallIcon(R.drawable.ll_trans)
        mBuilder.priority = NotificationCompat.PRIORITY_DEFAULT
        mBuilder.addAction(NotificationCompat.Action(0, "Hide", stopPendingIntent))
        mBuilder.addAction(NotificationCompat.Action(0, "Update", updatePendingIntent))
        // The first call moves the service to the foreground with this notification; later calls
        // replace it under the same id.
        if (!lastForeground) {
            lastForeground = true
            startForeground(notifyId, mBuilder.build())
        } else {
            mNotificationManager.notify(notifyId, mBuilder.build())
        }
    }

    private fun hideNotification() {
        lastForeground = false
        // Removes the foreground notification, cancels the app's other notifications and stops the
        // service.
        stopForeground(true)
        val mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        mNotificationManager.cancelAll()
        stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as after a sticky restart, does nothing and returns START_STICKY.
        intent?.also {
            println("ACTION: ${it.getStringExtra("ACTION")}")
            if (it.getStringExtra("ACTION") == "NOTHING") {
                showNotification(null)
            }
            if (it.getStringExtra("ACTION") == "UPDATE") {
                // Runs the 772 command synchronously on this thread instead of sending it through
                // the messenger.
                commandHandler.handleMessage(
                    Message.obtain( null, 772, 0, 0 )
                )
            }
            if (it.getStringExtra("ACTION") == "EXIT") {
                hideNotification()
                // Not sticky, so the system does not recreate the service after hideNotification
                // stopped it.
                return START_NOT_STICKY
            }
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder {
        println("BIND: $intent => ${intent?.`package`}")
        // Every binding receives the same messenger, so all clients share one CommandHandler and
        // its lists.
        return mMessenger.binder
    }
}
