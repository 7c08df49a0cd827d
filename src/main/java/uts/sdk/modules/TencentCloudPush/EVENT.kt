/*
 * Defines three event-name strings; as var properties, they can be reassigned at runtime.
 */
package uts.sdk.modules.TencentCloudPush

open class EVENT {
    companion object {
        var MESSAGE_RECEIVED = "message_received";
        var MESSAGE_REVOKED = "message_revoked";
        var NOTIFICATION_CLICKED = "notification_clicked";
    }
}
