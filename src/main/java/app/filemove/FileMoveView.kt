/*
 * Shows the screen for picking a destination folder when moving files: a header that sums up the
 * files being moved, a thin divider, then a lazy list of folder rows. FileMoveView reads both
 * lists from the view model's state flow and asks the view model to load them, passing its folder
 * id and file ids. It keeps the highlighted row's index in local state. Only folders whose
 * isSpecial is true get a MoveTargetSelector as their click handler. That selector highlights the
 * row first and calls onSelectFolder a little later; every other row has no handler.
 */
package app.filemove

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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoveDown
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFile
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudFolder
import de.almelor.project.android.xworks.components.folder.IXwFolder

/**
 * Folder selection list for moving one or more files.
 *
 * <p>A selected folder is reported to [onSelectFolder]; the move itself is left to the caller.</p>
 */
@Composable
fun FileMoveView(
    folderUuid: String,
    fileUuidList: Array<out String>,
    fileMoveViewModel: FileMoveViewModel,
    onSelectFolder: (IXwFolder) -> Unit
) {
    // Collecting the state flow means each new state the view model emits recomposes this view
    // with the new file and folder lists.
    val uiState by fileMoveViewModel.state.collectAsState()
    // Holds -1 while no row is highlighted; otherwise it is a position in the filtered folder list
    // built below. remember keeps it across recompositions but not across configuration changes.
    var selectedIndex by remember { mutableIntStateOf(-1) }

    // The key is only whether the folder list is empty. The effect runs on first composition and
    // restarts only when that emptiness changes. A new folderUuid or fileUuidList on its own does
    // not restart it.
    LaunchedEffect(uiState.folderList.isEmpty()) {
        fileMoveViewModel.loadFolder(folderUuid, fileUuidList)
    }

    Column(
        modifier = Modifier
            .fillMaxHeight(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Generic types are erased at runtime, so this cast does not check the elements. A wrong
        // element type would only surface where the header reads a file's properties.
        @Suppress("UNCHECKED_CAST")
        MoveInfoHeaderView(uiState.fileList as List<XwCloudFile>)
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(R.color.colorGray))
        LazyColumn {
            // filterIsInstance drops entries that are not IXwFolder, so index counts filtered
            // rows, the same numbering that selectedIndex uses. remember, keyed on index and
            // onSelectFolder, keeps one selector per row and builds a new one only when either key
            // changes.
            itemsIndexed(uiState.folderList.filterIsInstance<IXwFolder>()) { index, folder ->
                FolderRowView(
                    folder = folder,
                    selected = selectedIndex == index,
                    onSelect = if (folder.isSpecial) remember(index, onSelectFolder) { MoveTargetSelector(index, { selectedIndex = it }, onSelectFolder) } else null
                )
            }
        }
    }
}

@Composable
private fun MoveInfoHeaderView(list: List<XwCloudFile>) {
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Icon(
            Icons.Outlined.MoveDown,
            contentDescription = stringResource(R.string.actionMove),
            modifier = Modifier
                .size(dimensionResource(R.dimen.iconSizeMedium))
        )

        Spacer(modifier = Modifier.width(16.dp))

        Column(
            modifier = Modifier
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        )
        {
            // The header's content is chosen by file count: more than one, exactly one, or none.
            when {
                // Joins the names with a comma and a space; for example, names a, b, c become "a,
                // b, c". A single line with an ellipsis shortens long results.
                list.size > 1 -> {
                    Text(
                        text = list.map { it.name }.reduceIndexed { index, acc, s -> acc + (if (index == 0) "" else ",") + " " + s },
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyLarge,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )

                    // The count is passed twice, once to pick the plural form and once as the
                    // value filled into it, so three files give the form for 3 with 3 inserted.
                    Text(
                        text = pluralStringResource(R.plurals.pluralsDefaultF, list.count(), list.count()),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }

                // For one file, shows its name with mainType and subType joined by a slash, for
                // example "image" and "png" give "image/png".
                list.isNotEmpty() -> {
                    Text(
                        text = list.first().name,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyLarge,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )

                    Text(
                        text = "${list.first().mainType}/${list.first().subType }",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }

                else -> {
                    // With an empty file list, the literal texts in braces are shown as written;
                    // nothing is filled into them.
                    Text(
                        text = "{name}",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.bodyLarge
                    )

                    Text(
                        text = "{mimeType}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}

/**
 * With onSelect null, the row still takes clicks but the click does nothing.
 */
@Composable
private fun FolderRowView(
    folder: IXwFolder,
    selected: Boolean,
    onSelect: ((IXwFolder) -> Unit)? = null
) {
    // background comes before clickable and padding, so the highlight colour and the click area
    // both cover the padded edges. A selected row uses surface, the others surfaceVariant.
    Row(
        modifier = Modifier
            .background(if (selected) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.surfaceVariant)
            .clickable { onSelect?.invoke(folder) }
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Indentation grows with the folder's nesting level
        Spacer(modifier = Modifier.width(32.dp * folder.position))

        // Uses the XwCloudFolder's own icon when the folder is one, otherwise a default folder
        // drawable. The darker onSurface tint marks the folders that can be chosen.
        Icon(
            painter = painterResource((folder as? XwCloudFolder)?.icon ?: R.drawable.va_ic_folder_list_item),
            contentDescription = stringResource(R.string.lblFolder),
            modifier = Modifier
                .size(dimensionResource(R.dimen.iconSizeMedium)),
            tint = if (folder.isSpecial) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant
        )

        Spacer(modifier = Modifier.width(16.dp))

        Column(
            modifier = Modifier
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        )
        {
            // No maxLines is set, so long names wrap instead of being cut to one line.
            Text(
                text = folder.name,
                color = if (folder.isSpecial) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
