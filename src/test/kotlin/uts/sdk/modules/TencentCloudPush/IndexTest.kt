/*
 * Robolectric tests that call the module's JS-facing functions and check what reaches the
 * callbacks, with the stubbed TIMPushManager standing in for the push service. Calls records every
 * invocation, so each test can assert the exact number of calls and their arguments. The tests
 * also act as the service, through receiveMessage, revokeMessage and clickNotification, to check
 * that events reach the listeners. The service and the module keep their state between tests
 * because both are singletons, so leaveAsFound puts them back into an unregistered state with no
 * listeners after each test.
 */
package uts.sdk.modules.TencentCloudPush

import android.app.NotificationManager
import com.tencent.qcloud.tim.push.TIMPushManager
import com.tencent.qcloud.tim.push.TIMPushMessage
import com.tencent.qcloud.tim.push.config.TIMPushConfig
import io.dcloud.uts.UTSCallback
import io.dcloud.uts._uO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Records each call that the module makes to it, as the host's JS side would receive it. */
class Calls : UTSCallback() {
    /**
     * Each entry holds one call's arguments in order, so listOf(listOf("news")) means exactly one
     * call with the single argument "news".
     */
    val calls = mutableListOf<List<Any?>>()
    override fun invoke(vararg args: Any?): Any? = calls.add(args.toList())
}

@RunWith(RobolectricTestRunner::class)
class IndexTest {
    /**
     * getInstance always returns the same companion instance, so registration, listeners and the
     * stored ext survive from one test to the next.
     */
    private val service = TIMPushManager.getInstance()
    private val events = listOf(EVENTByJs.MESSAGE_RECEIVED, EVENTByJs.MESSAGE_REVOKED, EVENTByJs.NOTIFICATION_CLICKED)

    /**
     * Registers with a positive app ID and a non-empty key, so the stub accepts it; a null onError
     * leaves any failure unrecorded.
     */
    private fun register(): Calls = Calls().also { registerPushByJs(1400000001, "key", it, null) }

    /**
     * The order matters: the stub's unRegisterPush fails when nothing is registered, so
     * registerPush with app ID 1 runs first and the unregister then always clears registered and
     * the registration ID.
     */
    @After
    fun leaveAsFound() {
        events.forEach { removePushListener(it, null) }
        disablePostNotificationInForeground(false)
        registerPush(1, "key", {}, null)
        unRegisterPush({}, null)
    }

    @Test
    fun moduleStartSetsVendorChannel() {
        // The first call into the module is enough; the check is that afterwards the config's
        // platform is 2.
        disablePostNotificationInForegroundByJs(false)
        assertEquals(2L, TIMPushConfig.getInstance().platform)
    }

    @Test
    fun registerPushAnswersToken() {
        val ok = Calls()
        val err = Calls()
        registerPushByJs(1400000001, "key", ok, err)
        // single().single() requires exactly one success call carrying exactly one argument, the
        // token.
        val token = ok.calls.single().single() as String
        assertTrue(token.isNotEmpty())
        assertEquals(listOf<List<Any?>>(), err.calls)
        getRegistrationID { assertEquals(token, it) }
    }

    @Test
    fun setRegistrationIDThenGetIt() {
        val set = Calls()
        val get = Calls()
        setRegistrationIDByJs("device-7", set)
        getRegistrationIDByJs(get)
        // setRegistrationID answers with one call and no arguments, although the service passes
        // null to onSuccess.
        assertEquals(listOf(listOf<Any?>()), set.calls)
        assertEquals(listOf(listOf<Any?>("device-7")), get.calls)
    }

    @Test
    fun unRegisterPushLeavesTheService() {
        register()
        val heard = Calls()
        addPushListenerByJs(EVENTByJs.MESSAGE_RECEIVED, heard)
        val ok = Calls()
        unRegisterPushByJs(ok, Calls())
        assertEquals(1, ok.calls.size)
        // The listener is still added, but the stub dispatches nothing once registered is false,
        // so heard stays empty.
        service.receiveMessage(TIMPushMessage("m1", "title", "text", "ext"))
        assertEquals(listOf<List<Any?>>(), heard.calls)
        // The ID is gone: PushCallback turns the service's null into "".
        getRegistrationID { assertEquals("", it) }
        val err = Calls()
        unRegisterPushByJs(Calls(), err)
        // A second unregister fails, and the service's error code arrives first and unchanged.
        assertEquals(TIMPushManager.ERR_NOT_REGISTERED, err.calls.single()[0])
    }

    @Test
    fun createNotificationChannelMakesAndroidChannel() {
        // The stub refuses createNotificationChannel when unregistered, and it needs the context
        // that registerPush stored.
        register()
        val ok = Calls()
        // The stub reads its param as a JSON string with these three keys, so the options map
        // reaches the service in that form.
        createNotificationChannelByJs(_uO("channelID" to "news", "channelName" to "News", "channelDesc" to "Daily"), ok)
        assertEquals(listOf(listOf<Any?>("news")), ok.calls)
        val channel = context!!.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("news")
        assertEquals("News", channel.name)
        assertEquals("Daily", channel.description)
    }

    @Test
    fun getNotificationExtInfoAnswersClickedExt() {
        register()
        // The stub keeps this ext as lastExt only while registered, and getNotificationExtInfo
        // answers it.
        service.clickNotification("{\"page\":\"inbox\"}")
        val ok = Calls()
        getNotificationExtInfoByJs(ok)
        assertEquals(listOf(listOf<Any?>("{\"page\":\"inbox\"}")), ok.calls)
    }

    @Test
    fun foregroundChoiceIsAppliedAgainAfterRegistration() {
        disablePostNotificationInForegroundByJs(true)
        assertTrue(service.foregroundNotificationDisabled)
        // The service flag is reset directly, bypassing the module; after registering, it is true
        // again, so the module re-applies the stored choice.
        service.disablePostNotificationInForeground(false)
        register()
        assertTrue(service.foregroundNotificationDisabled)
    }

    @Test
    fun listenersGetEachEventAsData() {
        register()
        val heard = events.associateWith { Calls() }
        heard.forEach { (event, listener) -> addPushListenerByJs(event, listener) }
        val message = TIMPushMessage("m1", "title", "text", "ext")
        service.receiveMessage(message)
        service.revokeMessage("m1")
        service.clickNotification("ext")
        // The lookups use EVENT keys while the map was built from EVENTByJs, so getValue succeeds
        // only if the two give equal values. Each listener gets one argument: a map with "data"
        // set to the message, the ID or the ext.
        assertEquals(listOf(listOf<Any?>(mapOf("data" to message))), heard.getValue(EVENT.MESSAGE_RECEIVED).calls)
        assertEquals(listOf(listOf<Any?>(mapOf("data" to "m1"))), heard.getValue(EVENT.MESSAGE_REVOKED).calls)
        assertEquals(listOf(listOf<Any?>(mapOf("data" to "ext"))), heard.getValue(EVENT.NOTIFICATION_CLICKED).calls)
    }

    @Test
    fun invalidInputAnswersOnceAndRegistersNothing() {
        // Both cases get codes that differ from the service's 6017, and the service stays
        // unregistered.
        for ((appID, key, expected) in listOf(Triple(0, "key", listOf(9010001, "Invalid SDKAppID")),
                Triple(1400000001, "", listOf(9010002, "Invalid appKey")))) {
            val ok = Calls()
            val err = Calls()
            registerPushByJs(appID, key, ok, err)
            assertEquals(listOf(expected), err.calls)
            assertEquals(listOf<List<Any?>>(), ok.calls)
            assertFalse(service.registered)
        }
    }

    @Test
    fun serviceRefusalReachesOnError() {
        val err = Calls()
        // Unlike app ID 0, -1 passes on to the service, whose own code and message reach onError.
        registerPushByJs(-1, "key", Calls(), err)
        assertEquals(listOf(listOf<Any?>(TIMPushManager.ERR_INVALID_PARAM, "sdkAppId must be positive")), err.calls)
    }

    @Test
    fun lastAddedListenerRunsFirstAndTwiceAddedRunsTwice() {
        register()
        val order = mutableListOf<String>()
        // Adding the same function object a second time gives a second call, so the module does
        // not deduplicate listeners.
        val a = fun(_: Any) { order.add("a") }
        addPushListener(EVENT.MESSAGE_REVOKED, a)
        addPushListener(EVENT.MESSAGE_REVOKED, fun(_: Any) { order.add("b") })
        addPushListener(EVENT.MESSAGE_REVOKED, a)
        service.revokeMessage("m1")
        assertEquals(listOf("a", "b", "a"), order)
    }

    @Test
    fun removePushListenerDropsThatListenerAndDetachesWhenNoneLeft() {
        register()
        val received = Calls()
        val other = Calls()
        val revoked = Calls()
        addPushListenerByJs(EVENT.MESSAGE_RECEIVED, received)
        addPushListenerByJs(EVENT.MESSAGE_RECEIVED, other)
        addPushListenerByJs(EVENT.MESSAGE_REVOKED, revoked)
        removePushListenerByJs(EVENT.MESSAGE_RECEIVED, received)
        service.receiveMessage(TIMPushMessage("m1", "title", "text", "ext"))
        service.revokeMessage("m1")
        assertEquals(listOf<List<Any?>>(), received.calls)
        assertEquals(1, other.calls.size)
        assertEquals(1, revoked.calls.size)
        removePushListenerByJs(EVENT.MESSAGE_RECEIVED, other)
        // Once MESSAGE_RECEIVED has no listeners, the service holds only the module's
        // pushListener, which still serves MESSAGE_REVOKED. A null listener then drops every
        // listener for that event, and the service holds none.
        assertEquals(setOf(pushListener), service.listeners)
        removePushListenerByJs(EVENT.MESSAGE_REVOKED, null)
        assertEquals(setOf<Any>(), service.listeners)
    }

    @Test
    fun oneCallbackReusesOneFunction() {
        val err = Calls()
        registerPushByJs(0, "key", Calls(), err)
        // The module stores something in fnJS on first use, and a second call with the same Calls
        // must keep that object while still answering both calls.
        val function = err.fnJS
        registerPushByJs(0, "key", Calls(), err)
        assertSame(function, err.fnJS)
        assertEquals(2, err.calls.size)
    }
}
