/*
 * Mirrors EVENT's three event names in its own companion object.
 */
package uts.sdk.modules.TencentCloudPush

open class EVENTByJs : EVENT() {
    companion object {
        /**
         * Copied once when this companion initializes, so later reassignments on EVENT are not
         * reflected here.
         */
        var MESSAGE_RECEIVED = EVENT.MESSAGE_RECEIVED;
        var MESSAGE_REVOKED = EVENT.MESSAGE_REVOKED;
        var NOTIFICATION_CLICKED = EVENT.NOTIFICATION_CLICKED;
    }
}
