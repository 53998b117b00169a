/*
 * Mail notification that loads the message behind its uri, fills title, body and expanded text
 * from it, adds reply and delete actions and picks a folder-based large icon. loadImage runs
 * MessageTask on a one-thread executor and stores the message in messageInfo only when it
 * succeeds. configure needs that stored message and returns false without it, while build falls
 * back to an avatar for an unknown sender. build sets subText and largeIcon before handing over to
 * the base build, which applies them.
 */
package app.module.tasks

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput

import com.melrolix.directbox.R

import app.auth2.SessionManager
import app.mail.types.FolderType
import app.mail.types.MessageFolderTable
import app.notification.task.MessageTask
import app.notify.channel.BaseChannelNotification.NotificationType
import de.almelor.project.android.xworks.components.message.cache.XwMessage
import de.almelor.project.android.xworks.components.message.services.XwMessageReceiver
import de.almelor.project.android.xworks.components.messagefolder.cache.XwMessageFolder
import de.almelor.project.android.xworks.components.modules.cache.ModuleTable
import de.almelor.project.android.xworks.components.modules.cache.XwModule
import de.almelor.project.android.xworks.components.modules.cache.XwModuleArgs
import de.almelor.project.android.xworks.view.XwContactImageView

import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MailboxPush(uri: Uri?, args: XwModuleArgs?, data: Map<String, Any?>)
    : AppNotification(NotificationType.MAILBOX, uri, args, data) {

    /**
     * Set only by a successful loadImage; every reader checks isInitialized first.
     */
    private lateinit var messageInfo: XwMessage

    override fun loadImage(context: Context, pixelSize: Int): Boolean {
        val executor: ExecutorService = Executors.newFixedThreadPool(1)

        try {
            val messageTask = MessageTask(context, this, pixelSize)
            val futureTask = executor.submit(messageTask)

            try {
                // A null or non-message result fails this cast and lands in the generic catch,
                // which gives false.
                val message = futureTask.get() as XwMessage

                // Any id other than 1 returns false here, before messageInfo is stored, so
                // configure will later add no actions.
                if (message.id != 1L) {
                    return false
                }

                messageInfo = message

                // The title prefers the sender's display name, then its address, then a localized missing-sender
                // label.
                if (!message.firstRecipient.isNullOrEmpty()) {
                    title = message.firstRecipient
                } else if (message.to.isNullOrEmpty()) {
                    title = context.resources.getString(R.string.lblFromMissing);
                } else {
                    title = message.to;
                }

                // Subjects are cut to 128 characters by getSubjectTruncated; a missing subject
                // uses the localized label.
                if (!message.subject.isNullOrEmpty()) {
                    body = message.getSubjectTruncated(128)
                } else {
                    body = context.resources.getString(R.string.lblSubjectMissing)
                }

                // Example: subject "Hi" and preview "See you" give "Hi\nSee you". Once bigText is
                // non-empty, the base build uses BigTextStyle rather than a big picture.
                if (!message.bodyPreview.isNullOrEmpty()) {
                    bigText = String.format(Locale.getDefault(), "%s\n%s",
                        if (!message.subject.isNullOrEmpty()) message.getSubjectTruncated(128) else context.resources.getString(R.string.lblSubjectMissing),
                        message.getBodyTruncated(128)
                    )
                } else if (!message.subject.isNullOrEmpty()) {
                    bigText = message.getSubjectTruncated(128)
                } else {
                    bigText = context.resources.getString(R.string.lblSubjectMissing)
                }

                return true
            } catch (ex: Exception) {
                // Task failures are rethrown as ExecutionException; anything else is logged and
                // ends in false.
                when (ex) {
                    is ExecutionException -> throw ex
                    else -> ex.printStackTrace()
                }
            }

            return false
        } finally {
            executor.shutdown()
        }
    }

    override fun getPermissions(): XwModule.Permissions {
        if (args == null) {
            throw IllegalArgumentException("Required value was null.")
        } else {
            val table = ModuleTable()
            val module = table.findModule(SessionManager.getReadableDatabase(), "1", args.getModuleIdValue())

            return if (module == null || module.permissions == null) {
                XwModule.Permissions.allowAll()
            } else {
                module.permissions!!
            }
        }
    }

    /**
     * Returns false with no actions when loadImage has not stored a message or there is no uri.
     * Otherwise it returns true, even if permissions allow neither action.
     */
    override fun configure(context: Context, notification: NotificationCompat.Builder): Boolean {
        if (!::messageInfo.isInitialized) {
            return false
        } else if (uri == null) {
            return false
        }

        // Looked up once and used for both the reply and the delete decision; args must be
        // non-null or this throws.
        val permissions = getPermissions()

        val replyIntent = Intent(context, XwMessageReceiver::class.java)
        replyIntent.setPackage(SessionManager.getAppPackageName())
        replyIntent.setAction(XwMessageReceiver.REPLY_ACTION)
        // The notification id is passed so the receiver can address this notification.
        replyIntent.putExtra(XwMessageReceiver.NOTIFICATION_ID_EXTRA, notificationId)
        // Extras take no part in PendingIntent matching, so the uri set as data is what tells one
        // message's reply intent from another's.
        replyIntent.setData(uri)

        // From Android 12 the flag must state mutable or immutable; the reply intent has to be
        // mutable so the system can add the typed text.
        val replyPendingIntent: PendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getBroadcast(context, 0, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        } else {
            PendingIntent.getBroadcast(context, 0, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }

        // The typed reply reaches the receiver under the key "quick_reply".
        val remoteInput = RemoteInput.Builder("quick_reply")
            .setLabel(context.getString(R.string.actionMailboxReplyQuickPlaceholder))
            .build()

        val quickReplyAction = NotificationCompat.Action.Builder(null, context.getString(R.string.actionMailboxReplyQuick), replyPendingIntent)
            .addRemoteInput(remoteInput)

        // A null address passes, since each safe call gives null, which is not true. An address
        // such as "no-reply@host", or one containing "noreply" or "no_reply", gets no reply
        // action; neither does any address when permissions forbid creating.
        if ((messageInfo.to?.contains("noreply") != true && messageInfo.to?.contains("no-reply") != true && messageInfo.to?.contains("no_reply") != true) && permissions.canCreate()) {
            notification.addAction(quickReplyAction.build())
        }

        val deleteIntent = Intent(context, XwMessageReceiver::class.java)
        deleteIntent.setPackage(SessionManager.getAppPackageName())
        deleteIntent.setAction(XwMessageReceiver.DELETE_ACTION)
        deleteIntent.putExtra(XwMessageReceiver.NOTIFICATION_ID_EXTRA, notificationId)
        deleteIntent.setData(uri)

        // Its own DELETE_ACTION and request code 1 keep this PendingIntent apart from the reply
        // one; FLAG_CANCEL_CURRENT replaces an earlier one for the same uri.
        val deletePendingIntent = PendingIntent.getBroadcast(
            context,
            1,
            deleteIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val deleteAction = NotificationCompat.Action.Builder(null, context.getString(R.string.actionDeleteMessage), deletePendingIntent)

        if (permissions.canDelete()) {
            notification.addAction(deleteAction.build())
        }

        return true
    }

    /**
     * Throws when args is null. When no folder is found, subText and largeIcon keep their values
     * and only the base build runs.
     */
    override fun build(context: Context, notification: NotificationCompat.Builder) {
        if (args == null) {
            throw IllegalArgumentException("Required value was null.")
        } else {
            val messageFolderTable = MessageFolderTable()
            // The folder is looked up by the module id, the fixed value 1 and the folder id from
            // args.
            val messageFolder = messageFolderTable.getFolder(
                context,
                SessionManager.getReadableDatabase(),
                args.getModuleIdValue(),
                1,
                args.getFolderIdValue()
            )

            if (messageFolder != null) {
                val folderType = messageFolder.folderType
                val folderTitle = XwMessageFolder.getTypeTitle(context.resources, folderType, messageFolder.name)

                subText = folderTitle

                // Only the spam branch below draws this drawable; other folder types get a contact
                // avatar instead.
                val largeIconDrawable = when (folderType) {
                    FolderType.INBOX -> R.drawable.va_ic_inbox_black_32dp
                    FolderType.OUTBOX -> R.drawable.va_ic_outbox_black_32dp
                    FolderType.TRASH -> R.drawable.va_ic_delete_black_32dp
                    FolderType.DRAFT -> R.drawable.va_ic_drafts_black_32dp
                    FolderType.SENT -> R.drawable.va_ic_send_black_32dp
                    FolderType.SPAM -> R.drawable.va_ic_spam_black_32dp
                    else -> R.drawable.va_ic_folder_list_item
                }

                val iconSize = context.resources.getDimension(R.dimen.iconSizeDefault).toInt()
                var defaultLargeIcon: Bitmap? = null

                if (folderType === FolderType.SPAM) {
                    // makeIcon may return null, which leaves the notification without a large
                    // icon.
                    defaultLargeIcon = makeIcon(context, largeIconDrawable, R.color.colorTextRed, iconSize);
                } else {
                    // Without a loaded message, the avatar is made from the localized unknown
                    // label.
                    defaultLargeIcon = XwContactImageView.createAvatar(context, iconSize, iconSize, if (::messageInfo.isInitialized) messageInfo.to else context.getString(R.string.STR_Unknown))
                }

                largeIcon = defaultLargeIcon
            }

            // Called last so that the subText and largeIcon set above are applied by the base
            // build.
            super.build(context, notification)
        }
    }

}
