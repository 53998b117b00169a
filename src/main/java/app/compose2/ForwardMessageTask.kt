/*
 * Forward variant of the compose task: the payload that MessageComposeTask builds is posted
 * through the request builder's createForwardMessage call.
 */
package app.compose2

import android.content.Context
import api.request.ApiRequest2
import org.json.JSONObject

class ForwardMessageTask(context: Context, composeHandler: MessageComposer) : MessageComposeTask(context, composeHandler) {

    override fun createMessage(context: Context, payload: JSONObject): ApiRequest2.RequestBuilder {
        return ApiRequest2.newBuilder(context).createForwardMessage(payload)
    }

}
