/*
 * Draft variant: posts through saveDraft, and buildPayload checks for this type to send formerId
 * or to include every attachment.
 */
package app.compose2

import android.content.Context
import api.request.ApiRequest2
import org.json.JSONObject

class SaveDraftTask(context: Context, composeHandler: MessageComposer, val draft: Boolean) : MessageComposeTask(context, composeHandler) {

    override fun createMessage(context: Context, payload: JSONObject): ApiRequest2.RequestBuilder {
        return ApiRequest2.newBuilder(context).saveDraft(payload)
    }

}
