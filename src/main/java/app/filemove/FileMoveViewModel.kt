/*
 * Loads the files being moved and a filtered list of folders, then publishes both together as one
 * FileMoveState through a StateFlow. loadFolder starts a coroutine on Main, runs the two database
 * queries one after the other on Dispatchers.IO, and emits the combined result. The companion
 * factory builds the model from the application found in CreationExtras.
 */
package app.filemove

import android.app.Application
import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory.Companion.APPLICATION_KEY
import androidx.lifecycle.viewmodel.CreationExtras
import app.auth2.SessionManager
import de.almelor.project.android.xworks.components.authentication.cache.XwUser
import de.almelor.project.android.xworks.components.cloud.cache.CloudFileTable
import de.almelor.project.android.xworks.components.cloud.cache.CloudFolderTable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FileMoveViewModel(application: Application) : ViewModel() {

	// --- State ---
	private val _state = MutableStateFlow(FileMoveState())
	/**
	 * Read-only view of _state; only loadFolder writes to it.
	 */
	val state: StateFlow<FileMoveState> = _state.asStateFlow()

	// --- Context ---
	private val appContext: Context = application.applicationContext

	companion object {
		/**
		 * Factory creating a FileMoveViewModel from the application found in the creation extras.
		 */
		val factory = object : ViewModelProvider.Factory {
			@Suppress("UNCHECKED_CAST")
			override fun <T : ViewModel> create(
				modelClass: Class<T>,
				extras: CreationExtras
			): T {
				// Throws if the extras carry no application.
				val application =
					checkNotNull(extras[APPLICATION_KEY]) as Application
				return FileMoveViewModel(application) as T
			}
		}
	}

	fun loadFolder(
		folderUuid: String,
		fileUuidList: Array<out String>
	) {
		// Each call builds its own scope with a new Job, so overlapping calls are not cancelled
		// and each one emits its own result.
		val scope = CoroutineScope(Job() + Dispatchers.Main)
		scope.launch {
			val currentUser = SessionManager.getCurrentUser()
			val fileList = queryFileEntries(fileUuidList)
			val folderList = fetchFolderEntries(
				appContext,
				currentUser!!,
				6L,
				folderUuid
			)

			// Both lists are emitted in a single state, so the UI never shows a new file list next
			// to a stale folder list.
			_state.emit(FileMoveState(fileList, folderList))
		}
	}

	private suspend fun queryFileEntries(fileUuidList: Array<out String>): List<*> = withContext(Dispatchers.IO) {
		val moduleTableFile = CloudFileTable()
		moduleTableFile.getFilesByIds(
			SessionManager.getWritableDatabase(),
			fileUuidList
		)

	}

	/**
	 * The single folder UUID is wrapped in a one-element array and passed with the user's id and
	 * compareId.
	 */
	private suspend fun fetchFolderEntries(context: Context, user: XwUser, compareId: Long, compareUuid: String): List<*> = withContext(Dispatchers.IO) {
		val folderTable = CloudFolderTable()
		folderTable.listFoldersFiltered(
			user.getId(),
			arrayOf(
				compareUuid
			),
			compareId,
			false,
			context
		)
	}
}
