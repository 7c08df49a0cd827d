/*
 * Bundles an API name with success and failure callbacks into a UTS options object.
 */
package uts.sdk.modules.TencentCloudPush

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class PushCallbackOptions(
    @JsonNotNull
    var apiName: String,
    var success: (data: Any?) -> Unit,
    var fail: (errCode: Number, message: String) -> Unit,
) : UTSObject()
