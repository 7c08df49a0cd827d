/*
 * Carries the callback that PushListener calls with an event type and payload.
 */
package uts.sdk.modules.TencentCloudPush

import io.dcloud.uts.UTSObject

open class PushListenerOptions(
    var listener: (type: String, data: Any) -> Unit
) : UTSObject()
