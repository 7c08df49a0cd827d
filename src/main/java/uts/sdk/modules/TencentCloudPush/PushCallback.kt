/*
 * Adapts the push SDK's callback interface to the lambdas carried by PushCallbackOptions, logging
 * each success with its API name and forwarding results and errors.
 */
package uts.sdk.modules.TencentCloudPush

import com.tencent.qcloud.tim.push.TIMPushCallback

import io.dcloud.uts.console

open class PushCallback : TIMPushCallback<Any?> {
  private var apiName:String
  private var success:((data:Any?) -> Unit)
  private var fail:((errCode: Number, errMsg: String) -> Unit)
  
  public constructor(options:PushCallbackOptions) : super() {
    this.apiName = options.apiName
    this.success = options.success
    this.fail = options.fail
  }

  override fun onSuccess(data: Any?) {
      console.log("${LOG_PREFIX} ${this.apiName} ok, data:", data)
      if (data == null) { // data 为 null 时传空字符串给 success 回调
          this.success.invoke("");
      } else {
          this.success.invoke(data);
      }
  }

  override fun onError(errCode: Int, errMsg: String, data: Any?) {
      // The Int error code is passed on as a Number, matching the fail signature.
      this.fail.invoke(errCode, errMsg);
  }
}
