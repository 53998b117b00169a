/*
 * Shows a picker for choosing the folder to move a set of messages into. MessageMoveView collects
 * the view model's MessageMoveState, asks it to load data for the account and message UUIDs, and
 * lays out a header above a lazy list of folders. The header sums up the messages by recipient and
 * count or subject. Each folder row is indented by its position. Only special folders take a real
 * click: tapping one stores its list index in remembered state to highlight it, then hands the
 * folder to onSelectFolder 200 ms later from a Timer thread.
 */
package de.almelor.project.android.xworks.components.message.dialog

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoveDown
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.melrolix.directbox.R
import components.message.move.MessageMoveState
import components.message.move.MessageMoveViewModel
import de.almelor.project.android.xworks.components.folder.IXwFolder
import de.almelor.project.android.xworks.components.message.cache.XwMessage
import java.util.Timer
import java.util.TimerTask

@Composable
fun MessageMoveView(
    accountId: Long,
    messageUuidList: Array<String>,
    messageMoveViewModel: MessageMoveViewModel,
    onSelectFolder: (IXwFolder) -> Unit
) {
    // Reading state.value through currentMoveState during composition makes every new
    // MessageMoveState from the view model recompose the header and the list.
    val state = messageMoveViewModel.state.collectAsState()
    // -1 matches no list index, so no row is highlighted until the first click on a special
    // folder.
    val selectedIndex = remember { mutableIntStateOf(-1) }

    // The effect is keyed on whether the folder list is empty, not on the list itself. It runs
    // moveMessages once on first composition and again each time that emptiness flips, for example
    // empty → filled.
    LaunchedEffect(currentMoveState(state).folderList.isEmpty()) {
        messageMoveViewModel.moveMessages(accountId, messageUuidList)
    }

    Column(modifier = Modifier.Companion.fillMaxHeight(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Companion.Start) {
        MoveInfoHeaderView(currentMoveState(state).messageList)
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(id = R.color.colorGray)
        )
        // Rows are rebuilt from the current folderList whenever state changes; selectedIndex lives
        // outside the list so the highlight survives recomposition.
        LazyColumn {
            buildMoveFolderList(state, onSelectFolder, selectedIndex, this)
        }
    }
}

/**
 * Builds the list items outside the composable scope. It takes the LazyListScope explicitly and
 * the state holders as arguments, so reads of selectedIndex happen inside each item and recompose
 * only those items.
 */
private fun buildMoveFolderList(
    state: State<MessageMoveState>,
    onSelectFolder: (IXwFolder) -> Unit,
    selectedIndex: MutableIntState,
    listScope: LazyListScope
) {
    val folderList = currentMoveState(state).folderList
    // The index given here is the one stored in selectedIndex and compared for highlighting. If
    // folderList is reordered, the highlight follows the index, not the folder.
    listScope.itemsIndexed(folderList) { index, folder ->
        val folderSelected = readSelectedIndex(selectedIndex) == index
        // only these folders can be chosen as move target
        val onFolderClick: ((IXwFolder) -> Unit)? = if (folder.isSpecial()) {
            { selectedFolder: IXwFolder ->
                writeSelectedIndex(selectedIndex, index)
                // report the chosen folder after a short delay
                Timer("SelectMessageMoveTarget", false).schedule(
                    object : TimerTask() {
                        // Runs on the Timer's own background thread, not the UI thread, after the
                        // 200 ms delay given below. A new non-daemon Timer is created for each
                        // click.
                        override fun run() {
                            onSelectFolder(selectedFolder)
                        }
                    },
                    200
                )
            }
        } else {
            // A null handler means the row still receives taps through clickable, but
            // onClick?.invoke does nothing and the selection is unchanged.
            null
        }
        // folderSelected drives the row background: surface when selected, surfaceVariant
        // otherwise.
        FolderRowView(folder, folderSelected, onFolderClick)
    }
}

/**
 * These three wrappers only read or write the Compose state holders. A read inside composition or
 * a lazy item subscribes that scope to changes.
 */
fun currentMoveState(state: State<MessageMoveState>): MessageMoveState = state.value
fun readSelectedIndex(selectedIndex: MutableIntState): Int = selectedIndex.intValue
fun writeSelectedIndex(selectedIndex: MutableIntState, index: Int) { selectedIndex.intValue = index }

/**
 * Draws one folder row. Special folders get onSurface for the icon and name, others
 * onSurfaceVariant, so non-selectable rows look dimmer.
 */
@Composable
private fun FolderRowView(
    folder: IXwFolder,
    selected: Boolean,
    onClick: ((folder: IXwFolder) -> Unit)? = null
) =
    Row(
        modifier = Modifier.Companion
            .background(if (selected) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.surfaceVariant)
            .clickable {
                onClick?.invoke(folder)
            }
            .padding(
                horizontal = 16.dp,
                vertical = 12.dp
            )
            .fillMaxWidth(),
        verticalAlignment = Alignment.Companion.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Indent grows with folder.position, at 32 dp per step: position 0 gives no indent,
        // position 2 gives 64 dp.
        Spacer(modifier = Modifier.Companion.width(32.dp * folder.position))
        Icon(
            painter = painterResource(id = folder.childCount),
            contentDescription = stringResource(id = R.string.lblFolder),
            modifier = Modifier.Companion.size(dimensionResource(id = R.dimen.iconSizeMedium)),
            tint = if (folder.isSpecial()) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(modifier = Modifier.Companion.width(16.dp))
        Column(
            modifier = Modifier.Companion.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Companion.Start
        ) {
            // Long names are ellipsised at the row edge. No maxLines is set here, unlike the
            // header texts.
            Text(
                text = folder.name,
                color = if (folder.isSpecial()) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }

/**
 * Header summarising the messages being moved, with three cases: several messages, exactly one, or
 * an empty list.
 */
@Composable
fun MoveInfoHeaderView(list: List<XwMessage>) {
    Row(
        modifier = Modifier.Companion
            .padding(
                horizontal = 16.dp,
                vertical = 12.dp
            )
            .fillMaxWidth(),
        verticalAlignment = Alignment.Companion.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Icon(
            imageVector = Icons.Outlined.MoveDown,
            contentDescription = stringResource(id = R.string.actionMove),
            modifier = Modifier.Companion.size(dimensionResource(id = R.dimen.iconSizeMedium))
        )
        Spacer(modifier = Modifier.Companion.width(16.dp))
        Column(
            modifier = Modifier.Companion.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Companion.Start
        ) {
            // Several messages: a joined recipient line plus a pluralised count. The size > 1
            // guard also keeps reduceIndexed, which throws on an empty list, from ever seeing one.
            if (list.size > 1) {
                Text(
                    text = list.map { it.firstRecipient }.reduceIndexed(
                        { index, acc, item ->
                            val prefix = if (index == 0) "" else ","
                            // reduceIndexed starts with the first recipient as acc and calls this
                            // lambda from index 1 on, so every join adds ", ". For example, ["a",
                            // "b", "c"] becomes "a, b, c".
                            acc + prefix + " " + item
                        }
                    ),
                    fontWeight = FontWeight.Companion.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyLarge
                )
                // list.size is passed twice: once to pick the plural form and once as the format
                // argument.
                Text(
                    text = pluralStringResource(R.plurals.pluralsMessageF, list.size, list.size),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium
                )
            } else if (list.isNotEmpty()) {
                // Exactly one message: its first recipient in bold, then its subject through
                // getSubjectTruncated with 64 as the argument.
                Text(
                    text = list.first().firstRecipient,
                    fontWeight = FontWeight.Companion.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyLarge
                )
                Text(
                    text = list.first().getSubjectTruncated(64),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium
                )
            } else {
                // With an empty list, the header shows the literal texts "{sender}" and
                // "{subject}" with no overflow limits.
                Text(
                    text = "{sender}",
                    fontWeight = FontWeight.Companion.Bold,
                    style = MaterialTheme.typography.bodyLarge
                )
                Text(
                    text = "{subject}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
