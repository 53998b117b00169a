/*
 * Loads a list of message metadata off the main thread and hands it, with the index of one target
 * message, to a callback on the main thread. The list comes from one of two sources, picked by the
 * constructor used: a given array of ids, or a base id plus an offset. call() reads the list from
 * MessageTable. If a target id is set, call() may swap it for the value from a synchronous API
 * request, then looks for it in the list. The result is posted through a main-looper Handler. The
 * callback is held weakly, so if it has been collected nothing is delivered.
 */
package app.attachment

import android.content.Context
import android.os.Handler
import android.os.Looper
import api.request.ApiRequest2
import app.db.message.MessageTable
import de.almelor.project.android.xworks.components.message.detail.model.XwMessageMetadata
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.concurrent.Callable

class MessageListLoader: Callable<Void?> {

    /**
     * Receives the loaded list and the target index, which is -1 when no target was found;
     * notifyLoaded always passes null as the uuid.
     */
    interface LoadCallback {
        fun onLoaded(messages: List<XwMessageMetadata>, pos: Int, uuid: String?)
    }

    @JvmField val context: Context
    @JvmField val baseId: Long
    /**
     * Only the second constructor sets this; otherwise it stays 0 and is unused, because ids is
     * set instead.
     */
    @JvmField var offset: Long = 0
    /**
     * When non-null, call() looks messages up by these ids and ignores baseId and offset.
     */
    @JvmField var ids: Array<String>? = null
    /**
     * Mutable because call() overwrites it with the value the API request returns.
     */
    @JvmField var targetId: String?
    @JvmField val position: Int
    @JvmField val completionRef: WeakReference<LoadCallback>
    /**
     * Bound to the main looper, so the callback runs on the main thread whichever thread runs
     * call().
     */
    @JvmField val handler: Handler

    constructor(context: Context, baseId: Long, ids: Array<String>?, targetId: String?, position: Int,
        completionBlock: LoadCallback) {

        this.handler = Handler(Looper.getMainLooper())
        this.context = context
        this.baseId = baseId
        this.ids = ids
        this.targetId = targetId
        this.position = position

        this.completionRef = WeakReference(completionBlock)
    }

    constructor(context: Context, baseId: Long, offset: Long, targetId: String?, position: Int,
                completionBlock: LoadCallback) {

        this.handler = Handler(Looper.getMainLooper())
        this.context = context
        this.baseId = baseId
        this.offset = offset
        this.targetId = targetId
        this.position = position

        this.completionRef = WeakReference(completionBlock)
    }

    override fun call(): Void? {
        var pos = 0
        var messages = ArrayList<XwMessageMetadata>()
        var targetUid = targetId

        try {
            val messageTable = MessageTable()
            // The id array takes precedence over baseId and offset.
            if (ids != null) {
                messages = ArrayList(messageTable.listMetadataByUuids(ids!!))
            }
            else {
                messages = ArrayList(messageTable.listMetadata(baseId, offset))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (targetUid != null) {
            try {
                // A target that does not parse as a Long throws NumberFormatException, which is
                // caught, so the original string is used for matching; other exceptions from the
                // request are not caught here.
                val messageId = targetUid.toLong()

                val action = ApiRequest2.newBuilder(context)
                        .convertMessageId(messageId)
                        .withDefaultToken()
                        .build()
                val result = action.executeSync()

                // Any other result type leaves targetUid as the original numeric string.
                if (result is JSONObject) {
                    // The resolved value goes into the field and is used for matching below.
                    targetUid = result.optString("result")
                    targetId = targetUid
                }
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }

            // -1 means not found; a target at index 3 gives pos 3.
            pos = -1
            var i = 0
            while (i < messages.size) {
                if (messages[i].getUuid() == targetUid) {
                    pos = i
                    break
                }
                i++
            }

            // Example: position -1 and no match gives a new XwMessageMetadata(0, targetUid) at
            // index 0 and pos 0; with position 0 or more, pos stays -1 and the list is unchanged.
            if (this.position < 0 && pos < 0) {
                pos = 0;
                val metadata = XwMessageMetadata(0, targetUid)
                messages.add(0, metadata)
            }
        }

        val completion = this.completionRef.get()
        if (completion  != null) {
            try {
                // Copies into vals so the posted lambda captures fixed values.
                val loadedMessages = messages
                val targetPos = pos
                handler.post { notifyLoaded(completion, loadedMessages, targetPos) }
            }
            catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return null
    }

    companion object {
        private fun notifyLoaded(completion: LoadCallback,
                                 messages: List<XwMessageMetadata>,
                                 targetPos: Int) {
            completion.onLoaded(messages, targetPos, null)
        }
    }
}
