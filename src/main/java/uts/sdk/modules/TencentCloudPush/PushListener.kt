/*
 * Forwards TIM push SDK callbacks to one generic listener, which gets each event as a string type
 * plus its payload wrapped in a UTS object under the key data.
 */
package uts.sdk.modules.TencentCloudPush

import com.tencent.qcloud.tim.push.TIMPushListener
import com.tencent.qcloud.tim.push.TIMPushMessage

import io.dcloud.uts._uO
import io.dcloud.uts.console

open class PushListener(options: PushListenerOptions) : TIMPushListener() {

    private var listener: (type: String, data: Any) -> Unit

    init {
        listener = options.listener
        console.log("${PUSH_LISTENER_LOG_PREFIX} ok")
    }

    override fun onNotificationClicked(ext: String) {
        listener.invoke("notification_clicked", _uO(
            "data" to ext
        ))
    }

    override fun onRevokePushMessage(messageID: String) {
        listener.invoke("message_revoked", _uO(
            "data" to messageID
        ))
    }

    /**
     * Unlike the two string events above, this passes the whole TIMPushMessage object as the
     * payload.
     */
    override fun onRecvPushMessage(message: TIMPushMessage) {
        listener.invoke("message_received", _uO(
            "data" to message
        ))
    }
}
