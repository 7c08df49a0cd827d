// Stand-in for the vendor's push SDK and its push service, which this machine lacks: the members that the module
// calls, plus receiveMessage, revokeMessage and clickNotification, by which the example and the tests play the service.
package com.tencent.qcloud.tim.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import org.json.JSONObject
import java.util.UUID

abstract class TIMPushCallback<T> {
    abstract fun onSuccess(data: T)
    abstract fun onError(errCode: Int, errMsg: String, data: T)
}

open class TIMPushListener {
    open fun onRecvPushMessage(message: TIMPushMessage) {}
    open fun onRevokePushMessage(messageID: String) {}
    open fun onNotificationClicked(ext: String) {}
}

data class TIMPushMessage(val messageID: String, val title: String, val text: String, val ext: String)

class TIMPushManager private constructor() {
    private var context: Context? = null
    private var registrationID: String? = null
    private var lastExt: String? = null
    var registered = false
        private set
    var foregroundNotificationDisabled = false
        private set
    val listeners = linkedSetOf<TIMPushListener>()

    fun registerPush(context: Context?, sdkAppId: Int, appKey: String, callback: TIMPushCallback<Any?>) {
        if (sdkAppId <= 0) return callback.onError(ERR_INVALID_PARAM, "sdkAppId must be positive", null)
        if (appKey.isEmpty()) return callback.onError(ERR_INVALID_PARAM, "appKey is empty", null)
        this.context = context
        registered = true
        if (registrationID == null) {
            registrationID = UUID.nameUUIDFromBytes("${context?.packageName}:$sdkAppId:$appKey".toByteArray()).toString()
        }
        callback.onSuccess(registrationID)
    }

    fun setRegistrationID(registrationID: String, callback: TIMPushCallback<Any?>) {
        this.registrationID = registrationID
        callback.onSuccess(null)
    }

    fun getRegistrationID(callback: TIMPushCallback<Any?>) = callback.onSuccess(registrationID)

    fun unRegisterPush(callback: TIMPushCallback<Any?>) {
        if (!registered) return callback.onError(ERR_NOT_REGISTERED, "not registered", null)
        registered = false
        registrationID = null
        callback.onSuccess(null)
    }

    fun callExperimentalAPI(api: String, param: Any?, callback: TIMPushCallback<Any?>) {
        when (api) {
            "createNotificationChannel" -> {
                if (!registered) return callback.onError(ERR_NOT_REGISTERED, "not registered", null)
                val options = JSONObject(param as String)
                val channel = NotificationChannel(options.getString("channelID"), options.getString("channelName"),
                    NotificationManager.IMPORTANCE_DEFAULT)
                channel.description = options.optString("channelDesc")
                (context!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
                callback.onSuccess(channel.id)
            }
            "getNotificationExtInfo" -> callback.onSuccess(lastExt)
            else -> callback.onError(ERR_INVALID_PARAM, "unknown api: $api", null)
        }
    }

    fun addPushListener(listener: TIMPushListener) {
        listeners.add(listener)
    }

    fun removePushListener(listener: TIMPushListener) {
        listeners.remove(listener)
    }

    fun disablePostNotificationInForeground(disable: Boolean) {
        foregroundNotificationDisabled = disable
    }

    fun receiveMessage(message: TIMPushMessage) = dispatch { it.onRecvPushMessage(message) }

    fun revokeMessage(messageID: String) = dispatch { it.onRevokePushMessage(messageID) }

    fun clickNotification(ext: String) {
        if (registered) lastExt = ext
        dispatch { it.onNotificationClicked(ext) }
    }

    /** What the service sends reaches the listeners only while the device is registered. */
    private fun dispatch(send: (TIMPushListener) -> Unit) {
        if (registered) listeners.toList().forEach(send)
    }

    companion object {
        const val ERR_INVALID_PARAM = 6017
        const val ERR_NOT_REGISTERED = 6018
        private val instance = TIMPushManager()

        fun getInstance() = instance
    }
}
