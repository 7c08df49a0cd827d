/*
 * Plays a host app by calling the module's JS-facing API in a typical order and printing every
 * answer through labelled callbacks. The registration with an empty key shows the error path, and
 * the one with a key shows the token. Then listeners are added, and the stubbed service delivers
 * two messages, a revoke and a click. Finally, the clicked ext is read back, and the listeners and
 * registration are removed.
 */
package uts.sdk.modules.TencentCloudPush

import com.tencent.qcloud.tim.push.TIMPushManager
import com.tencent.qcloud.tim.push.TIMPushMessage
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The example: plays the host app, whose JS bridge hands the module UTSCallback objects, and prints each answer.
 * Not a test; run it with `mvn -B -q test -Dtest=PushExample`.
 */
@RunWith(RobolectricTestRunner::class)
class PushExample {
    /**
     * Prints the label and then each argument after a space, for example "example | channel ID
     * news".
     */
    private fun print(label: String) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? = println("example | $label" + args.joinToString("") { " $it" })
    }

    @Test
    fun run() {
        disablePostNotificationInForegroundByJs(true)
        registerPushByJs(1400000001, "", print("registerPush ok"), print("registerPush error"))
        registerPushByJs(1400000001, "app-key", print("registerPush ok, token"), print("registerPush error"))
        setRegistrationIDByJs("device-7", print("setRegistrationID ok"))
        getRegistrationIDByJs(print("registration ID"))
        createNotificationChannelByJs(
            _uO("channelID" to "news", "channelName" to "News", "channelDesc" to "Daily news"), print("channel ID"))
        val events = listOf(EVENTByJs.MESSAGE_RECEIVED, EVENTByJs.MESSAGE_REVOKED, EVENTByJs.NOTIFICATION_CLICKED)
        events.forEach { addPushListenerByJs(it, print("event $it")) }

        // The push service's part.
        val service = TIMPushManager.getInstance()
        // These reach the listeners only because the second registerPush succeeded, since the stub
        // drops events while unregistered.
        service.receiveMessage(TIMPushMessage("m1", "Hello", "First message", "{\"page\":\"inbox\"}"))
        service.receiveMessage(TIMPushMessage("m2", "Again", "Second message", "{\"page\":\"news\"}"))
        service.revokeMessage("m1")
        service.clickNotification("{\"page\":\"news\"}")

        getNotificationExtInfoByJs(print("clicked ext"))
        // A null listener removes every listener for the event.
        events.forEach { removePushListenerByJs(it, null) }
        unRegisterPushByJs(print("unRegisterPush ok"), print("unRegisterPush error"))
    }
}
