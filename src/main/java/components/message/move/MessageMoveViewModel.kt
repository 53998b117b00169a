/*
 * Loads the messages to be moved and the candidate folders, then publishes them together as one
 * MessageMoveState through a read-only StateFlow. Both database reads run on Dispatchers.IO, while
 * the surrounding coroutine runs on Dispatchers.Main, so the state is emitted from the main
 * thread. FACTORY builds the view model from the application found in the creation extras.
 */
package components.message.move

import android.app.Application
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import app.auth2.SessionManager
import app.db.message.MessageTable
import app.mail.types.MessageFolderTable
import de.almelor.project.android.xworks.components.authentication.cache.XwUser
import de.almelor.project.android.xworks.components.folder.IXwFolder
import de.almelor.project.android.xworks.components.message.cache.XwMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MessageMoveViewModel(application: Application) : ViewModel() {

    private val mutableState = MutableStateFlow(MessageMoveState())

    val state = mutableState.asStateFlow()

    private val context = application.applicationContext

    fun moveMessages(folderId: Long, messageUuidList: Array<String>) {
        // Each call launches in a new scope of its own, with a SupervisorJob on the main
        // dispatcher.
        CoroutineScope(SupervisorJob().plus(Dispatchers.Main)).launch {
            val user: XwUser = SessionManager.getCurrentUser()

            val messages = loadMessages(messageUuidList)

            val folders = moveMessagesToFolder(context, user, 1L, folderId)

            // Messages and folders are replaced in one emission, so collectors never see one
            // updated without the other.
            mutableState.emit(MessageMoveState(messages, folders))
        }
    }

    private suspend fun loadMessages(messageUuids: Array<String>): List<XwMessage> =
        withContext(Dispatchers.IO) {
            MessageTable().findByUuids(
                SessionManager.getReadableDatabase(),
                messageUuids)
        }

    private suspend fun moveMessagesToFolder(
        context: Context,
        user: XwUser,
        mailboxId: Long,
        targetFolderId: Long
    ): List<IXwFolder> =
        withContext(Dispatchers.IO) {
            // The query receives the user id, the target folder id as a one-element string array,
            // the mailbox id, false and the context, and its result is cast unchecked to
            // List<IXwFolder>.
            return@withContext MessageFolderTable().getFoldersFiltered(
                user.id,
                arrayOf(targetFolderId.toString()),
                mailboxId,
                false,
                context
            ) as List<IXwFolder>
        }

    companion object {
        val FACTORY: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
                // Throws IllegalStateException when the extras lack the application, and the cast
                // fails unless it is a SessionManager; modelClass is ignored.
                val application = checkNotNull(extras[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY])
                return MessageMoveViewModel(application as SessionManager) as T
            }
        }
    }
}
