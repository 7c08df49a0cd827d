// Stand-in for the vendor push SDK's configuration, which this machine lacks: only the members that the module calls.
package com.tencent.qcloud.tim.push.config

class TIMPushConfig private constructor() {
    /** The vendor channel that the app runs on. */
    var platform = 0L
        private set

    fun setRunningPlatform(platform: Long) {
        this.platform = platform
    }

    companion object {
        private val instance = TIMPushConfig()

        fun getInstance() = instance
    }
}
