/*
 * Plain send variant: the shared payload is posted through the request builder's createMessage
 * call, with no type-specific handling in buildPayload.
 */
package app.compose2

import android.content.Context
import api.request.ApiRequest2
import org.json.JSONObject

class SendMessageTask(context: Context, composeHandler: MessageComposer) : MessageComposeTask(context, composeHandler) {

    override fun createMessage(context: Context, payload: JSONObject): ApiRequest2.RequestBuilder {
        return ApiRequest2.newBuilder(context).createMessage(payload)
    }

}
