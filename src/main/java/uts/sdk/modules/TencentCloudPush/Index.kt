/*
 * Wraps the TIMPushManager singleton as top-level functions for a UTS module. Each call builds a
 * PushCallbackOptions with success and fail lambdas, wraps it in PushCallback and hands it to
 * Push, which reports back asynchronously. The foreground-notification flag is kept in
 * disableNotification and sent to Push again after registration succeeds. Push events reach one
 * shared PushListener, which passes each event on to the lambdas stored for that event name in
 * listenerMap. That listener is attached when the map gains its first entry and detached when the
 * map empties, while the ByJs functions turn UTSCallback objects into cached Kotlin lambdas.
 */
package uts.sdk.modules.TencentCloudPush

import android.content.Context

import com.tencent.qcloud.tim.push.TIMPushManager
import com.tencent.qcloud.tim.push.config.TIMPushConfig

import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals

val LOG_PREFIX = "Push |"
val PUSH_LISTENER_LOG_PREFIX = "Push | PushListener"

val context: Context? = UTSAndroid.getAppContext()

/**
 * Top-level initializer run once, in declaration order, before Push is obtained below. It logs the
 * package name, which is null when there is no app context, and sets the running platform on the
 * shared TIMPushConfig.
 */
val moduleSetup = run {
    console.warn("${LOG_PREFIX} package.name:", context?.getPackageName())

    // 修改此处设置正在运行的厂商通道
    TIMPushConfig.getInstance().setRunningPlatform(2L)
}

val Push = TIMPushManager.getInstance()

/**
 * Last value passed to disablePostNotificationInForeground; registerPush sends it to Push again
 * after each successful registration.
 */
var disableNotification = false;

/**
 * 控制是否需要在前台显示通知(默认是再前台也显示通知的)
 */
fun disablePostNotificationInForeground(disable:Boolean){
    console.log("${LOG_PREFIX } disablePostNotificationInForeground", disable)
    disableNotification = disable
    Push.disablePostNotificationInForeground(disableNotification)
}

/**
 * 注册推送功能
 */
fun registerPush(SDKAppID: Number, appKey: String, onSuccess: (data:String) -> Unit, onError: ((errCode: Number, errMsg: String) -> Unit)?) {

    // A zero SDKAppID reports 9010001 and an empty appKey reports 9010002 through onError, when
    // one is given, and nothing is registered.
    if (numberEquals(SDKAppID, 0)) {
        if (onError != null) {
            onError(9010001, "Invalid SDKAppID");
        }
        return
    } else if (appKey == "") {
        if (onError != null) {
            onError(9010002, "Invalid appKey");
        }
        return
    }
    val pushCbOptions = PushCallbackOptions(
        apiName = "registerPush",
        success = fun (token: Any?) {
            Push.disablePostNotificationInForeground(disableNotification)
            // PushCallback turns a null result into an empty string, so the token is never null
            // here; a result that is not a String makes this cast throw.
            onSuccess(token as String);
        },
        fail = fun (errCode: Number, errMsg:String) {
                onError?.invoke(errCode, errMsg);
        },
    )

    // toInt drops any fraction of SDKAppID, so 12.9 becomes 12.
    Push.registerPush(context,  SDKAppID.toInt(), appKey, PushCallback(pushCbOptions));
}

/**
 * 设置推送注册 ID
 */
fun setRegistrationID(registrationID: String,onSuccess: () -> Unit) {

    val pushCbOptions = PushCallbackOptions(
        apiName = "setRegistrationID",
        success = fun (token: Any?) {
            onSuccess()
        },
        fail = fun (errCode: Number, errMsg:String) {
        },
    )

    // The fail handler is empty, so an error here reaches no caller and onSuccess is simply never
    // called.
    Push.setRegistrationID(registrationID, PushCallback(pushCbOptions));

}

/**
 * 获取推送注册 ID
 */
fun getRegistrationID(onSuccess: (registrationID:String) -> Unit) {

    val pushCbOptions = PushCallbackOptions(
        apiName = "getRegistrationID",
        success = fun (token: Any?) {
            onSuccess(token as String)
        },
        fail = fun (errCode: Number, errMsg:String) {
        },
    )

    Push.getRegistrationID(PushCallback(pushCbOptions));

}

/**
 * 退出 TPNS 推送服务
 */
fun unRegisterPush(onSuccess: () -> Unit,onError: ((errCode: Number, errMsg: String) -> Unit)?) {

    val pushCbOptions = PushCallbackOptions(
        apiName = "unRegisterPush",
        success = fun (token: Any?) {
            onSuccess()
        },
        fail = fun (errCode:Number, errMsg:String) {
            onError?.invoke(errCode, errMsg);
        },
    )

    Push.unRegisterPush(PushCallback(pushCbOptions));

}

/**
 * 创建Android端的上报推送通道ID
 */
fun createNotificationChannel(options: Any, onSuccess: (extInfo:String) -> Unit) {

    val pushCbOptions = PushCallbackOptions(
        apiName = "createNotificationChannel",
        success = fun (token: Any?) {
            onSuccess(token as String)
        },
        fail = fun (errCode:Number, errMsg:String) {
        },
    )

    // options is serialized with JSON.stringify and passed as the experimental API's parameter
    // string; the result is cast to String in the same way as the registration token.
    Push.callExperimentalAPI("createNotificationChannel", JSON.stringify(options), PushCallback(pushCbOptions));

}

/**
 * 获取上次推送通知的额外信息
 */
fun getNotificationExtInfo(onSuccess: (extInfo:String) -> Unit) {
    val pushCbOptions = PushCallbackOptions(
        apiName = "getNotificationExtInfo",
        success = fun (token: Any?) {
            onSuccess(token as String);
        },
        fail = fun (errCode: Number, errMsg:String) {
        },
    )

    // This experimental API is called with a null parameter; a null result arrives as an empty
    // string.
    Push.callExperimentalAPI("getNotificationExtInfo", null, PushCallback(pushCbOptions));

}

/**
 * Maps each event name to its listeners. An event left with none is deleted rather than kept
 * empty, so size counts only events that have listeners and decides when pushListener is attached
 * or detached.
 */
val listenerMap: Map<String, UTSArray<(res:Any) -> Unit>> = Map();

/**
 * 监听推送信息
 */

val pushListenerOptions = PushListenerOptions(
    fun(eventName: String, res: Any) {
        // Calls every listener stored for the event in array order; an event with no entry is
        // ignored.
        listenerMap.get(eventName)?.forEach(fun(fn: (res:Any) -> Unit) {
            fn(res)
        })
    }
)

val pushListener = PushListener(pushListenerOptions)

/**
 * 添加推送事件监听
 */
fun addPushListener(eventName: String, listener:(res:Any) -> Unit) {
    // Attaches the shared pushListener only when no event has listeners yet, so later additions
    // reuse that one attachment.
    if (listenerMap.size == 0) {
        Push.addPushListener(pushListener);
    }

    // The new listener goes first and the stored ones follow, so the newest runs first: adding A
    // and then B for one event gives [B, A]. Duplicates are kept, so adding A twice calls it
    // twice.
    val listeners = _uA(listener)
    listenerMap.get(eventName)?.forEach(fun(fn: (res:Any) -> Unit) {
        listeners.push(fn)
    })

    listenerMap.set(eventName, listeners)
}

/**
 * 移除事件监听
 */
fun removePushListener(eventName: String, listener: ((res:Any) -> Unit)?) {

    // Drops the given listener, or every listener stored under this event name when none is given.
    val listeners = _uA<(res:Any) -> Unit>()
    listenerMap.get(eventName)?.forEach(fun(fn: (res:Any) -> Unit) {
        // With a listener given, every stored copy equal to it is dropped and the rest are kept;
        // with null, nothing is kept. For example, [B, A, A] minus A leaves [B].
        if (listener != null && fn != listener) {
            listeners.push(fn)
        }
    })
    if (listeners.size == 0) {
        listenerMap.delete(eventName)
    } else {
        listenerMap.set(eventName, listeners)
    }

    // Detaches pushListener once no event has listeners left.
    if (listenerMap.size == 0) {
        Push.removePushListener(pushListener);
    }
}

fun disablePostNotificationInForegroundByJs(disable: Boolean) {
    disablePostNotificationInForeground(disable)
}

/**
 * Each ByJs function stores the lambda it builds in the UTSCallback's fnJS and reuses it on later
 * calls, so one UTSCallback keeps mapping to the same lambda.
 */
fun registerPushByJs(SDKAppID: Number, appKey: String, onSuccess: UTSCallback, onError: UTSCallback?) {
    registerPush(
        SDKAppID,
        appKey,
        (if (onSuccess.fnJS != null) onSuccess.fnJS else {
            onSuccess.fnJS = fun(data: String) {
                onSuccess.invoke(data)
            }
            onSuccess.fnJS
        }) as (data: String) -> Unit,
        if (onError == null) null else (if (onError.fnJS != null) onError.fnJS else {
            onError.fnJS = fun(errCode: Number, errMsg: String) {
                onError.invoke(errCode, errMsg)
            }
            onError.fnJS
        }) as (errCode: Number, errMsg: String) -> Unit
    )
}

fun setRegistrationIDByJs(registrationID: String, onSuccess: UTSCallback) {
    setRegistrationID(
        registrationID,
        (if (onSuccess.fnJS != null) onSuccess.fnJS else {
            onSuccess.fnJS = fun() {
                onSuccess.invoke()
            }
            onSuccess.fnJS
        }) as () -> Unit
    )
}

fun getRegistrationIDByJs(onSuccess: UTSCallback) {
    getRegistrationID(
        (if (onSuccess.fnJS != null) onSuccess.fnJS else {
            onSuccess.fnJS = fun(registrationID: String) {
                onSuccess.invoke(registrationID)
            }
            onSuccess.fnJS
        }) as (registrationID: String) -> Unit
    )
}

fun unRegisterPushByJs(onSuccess: UTSCallback, onError: UTSCallback?) {
    unRegisterPush(
        (if (onSuccess.fnJS != null) onSuccess.fnJS else {
            onSuccess.fnJS = fun() {
                onSuccess.invoke()
            }
            onSuccess.fnJS
        }) as () -> Unit,
        if (onError == null) null else (if (onError.fnJS != null) onError.fnJS else {
            onError.fnJS = fun(errCode: Number, errMsg: String) {
                onError.invoke(errCode, errMsg)
            }
            onError.fnJS
        }) as (errCode: Number, errMsg: String) -> Unit
    )
}

fun createNotificationChannelByJs(options: Any, onSuccess: UTSCallback) {
    createNotificationChannel(
        options,
        (if (onSuccess.fnJS != null) onSuccess.fnJS else {
            onSuccess.fnJS = fun(extInfo: String) {
                onSuccess.invoke(extInfo)
            }
            onSuccess.fnJS
        }) as (extInfo: String) -> Unit
    )
}

fun getNotificationExtInfoByJs(onSuccess: UTSCallback) {
    getNotificationExtInfo(
        (if (onSuccess.fnJS != null) onSuccess.fnJS else {
            onSuccess.fnJS = fun(extInfo: String) {
                onSuccess.invoke(extInfo)
            }
            onSuccess.fnJS
        }) as (extInfo: String) -> Unit
    )
}

fun addPushListenerByJs(eventName: String, listener: UTSCallback) {
    addPushListener(
        eventName,
        (if (listener.fnJS != null) listener.fnJS else {
            listener.fnJS = fun(res: Any) {
                listener.invoke(res)
            }
            listener.fnJS
        }) as (res: Any) -> Unit
    )
}

/**
 * Reusing the lambda cached by addPushListenerByJs gives an equal function, which
 * removePushListener needs in order to find and drop the listener.
 */
fun removePushListenerByJs(eventName: String, listener: UTSCallback?) {
    removePushListener(
        eventName,
        if (listener == null) null else (if (listener.fnJS != null) listener.fnJS else {
            listener.fnJS = fun(res: Any) {
                listener.invoke(res)
            }
            listener.fnJS
        }) as (res: Any) -> Unit
    )
}
