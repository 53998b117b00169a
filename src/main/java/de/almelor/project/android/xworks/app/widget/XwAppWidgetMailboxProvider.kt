/*
 * Widget provider for Android 12 and later that shows mailbox message counts and storage use.
 * onUpdate registers a listener on a new MessageCacheManager, then runs a GetIDataCallback on a
 * single-thread executor and blocks until it ends. When the listener receives storage stats,
 * updateWidgets builds a small and a medium layout for each widget id and passes both to the
 * launcher keyed by size. The remote-fetch flag from the base class goes to the callback and to
 * the binders.
 */
package de.almelor.project.android.xworks.app.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.util.SizeF
import android.widget.RemoteViews
import androidx.annotation.RequiresApi
import com.melrolix.directbox.R
import app.loaders.GetIDataCallback
import app.messages.sync.CacheListenerAdapter
import app.messages.sync.MessageCacheManager
import app.auth2.SessionManager
import core.BaseApplication
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Needed because the RemoteViews constructor that takes a size-to-layout map exists only from API
 * 31.
 */
@RequiresApi(Build.VERSION_CODES.S)
class XwAppWidgetMailboxProvider : XwAppWidgetBase() {

  override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
    MessageCacheManager(context).apply {
      setListener(object : CacheListenerAdapter() {
        // The fetchRemotely argument is dropped here; the binders read isFetchRemote instead.
        override fun onSelectionChanged(info: MessageCacheManager.StorageStats, fetchRemotely: Boolean) {
          updateWidgets(
            appWidgetIds,
            context,
            info
          )
        }
      })
    }.also {
      val ex = Executors.newFixedThreadPool(1)
      val task = ex.submit(GetIDataCallback(it, isFetchRemote))
      try {
        // Blocks the calling thread until the callback has run. Any exception, including one
        // thrown inside the task, is printed and swallowed. The executor is shut down in either
        // case.
        task.get() // This call is blocking
      } catch (ie: Exception) {
        ie.printStackTrace()
      } finally {
        ex.shutdown()
      }
    }
  }

  private fun bindMessageCounts(
    context: Context,
    views: RemoteViews,
    info: MessageCacheManager.StorageStats,
    fetchRemotely: Boolean
  ) {
    var countStr = ""
    info.also { msgInfo ->
      val count = msgInfo.messageCount / 1000
      // Counts above 9999 are shown in whole thousands, truncated: 12345 becomes 12k+, while 9999
      // stays 9999.
      countStr = if (msgInfo.messageCount > 9999) "${count}k+" else "${msgInfo.messageCount}"
      val locale = Locale.getDefault()
      val countFString = context.resources.getString(R.string.lblDashboardMailboxTotalMessagesF)
      val countFStr = String.format(locale, countFString, countStr)
      val span = SpannableString(countFStr).apply {
        // Finds the number inside the formatted label. The span then halves the size of all text
        // after the number, and the number plus any text before it keep full size.
        val startIdx = countFStr.indexOf(countStr)
        setSpan(
          RelativeSizeSpan(0.5f),
          startIdx + countStr.length,
          countFStr.length,
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
      }
      views.apply {
        setTextViewText(R.id.app_widget_unread_count, "${msgInfo.unreadMessageCount}")
        setTextViewText(R.id.app_widget_total_count, span)
      }
    }
  }

  private fun bindStorageInfo(
    context: Context,
    views: RemoteViews,
    info: MessageCacheManager.StorageStats,
    fetchRemotely: Boolean
  ) {
    bindMessageCounts(context, views, info, fetchRemotely)

    // Labels the storage line with the signed-in user's display name, or with the generic storage
    // label when there is no current user.
    SessionManager.getCurrentUser()?.also { user ->
      views.setTextViewText(R.id.app_widget_storage_lbl, user.displayName)
    } ?: run {
      views.setTextViewText(
        R.id.app_widget_storage_lbl,
        context.resources.getString(R.string.lblDashboardStorage)
      )
    }

    info.also { msgInfo ->
      val locale = Locale.getDefault()
      val storageFString =
        context.resources.getString(R.string.lblDashboardStorageCapacityRemainingF)
      // The format receives free space first, then total disk space.
      val storageFStr = String.format(
        locale,
        storageFString,
        msgInfo.formatFreeSpace(context.resources),
        msgInfo.formatDiskSpace(context.resources)
      )
      views.setTextViewText(R.id.app_widget_storage, storageFStr)
    }
  }

  private fun bindSmallCounts(
    context: Context,
    views: RemoteViews,
    info: MessageCacheManager.StorageStats,
    fetchRemotely: Boolean
  ) {
    bindMessageCounts(context, views, info, fetchRemotely)
  }

  private fun updateWidgets(
    appWidgetIds: IntArray,
    context: Context,
    info: MessageCacheManager.StorageStats
  ) {
    val appWmgr = AppWidgetManager.getInstance(context)

    for (id in appWidgetIds) {
      // Each widget id gets its own launch intent, carrying that id and the mailbox deep link.
      val intent = Intent(context, BaseApplication.activityClass).also { intent ->
        intent.setPackage(SessionManager.getAppPackageName())
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        intent.data = Uri.parse("xworks://xworks365/mailbox")
      }

      // The small layout shows only the message counts. The medium layout adds the user label and
      // the storage line.
      val smallWidgetView = RemoteViews(context.packageName, R.layout.app_widget_mailbox_view_small)
        .apply {
          bindSmallCounts(context, this, info, isFetchRemote)
          setOnClickPendingIntent(
            R.id.app_widget_card, PendingIntent.getActivity(
              context, 0, intent,
              PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
          )
        }

      val mediumWidgetView = RemoteViews(context.packageName, R.layout.app_widget_mailbox_view_medium)
        .apply {
          bindStorageInfo(context, this, info, isFetchRemote)
          setOnClickPendingIntent(
            R.id.app_widget_card, PendingIntent.getActivity(
              context, 0, intent,
              PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
          )
        }

      // The launcher picks the layout by available size: small from 150x100 dp, medium from
      // 150x200 dp. A full update replaces the views already shown.
      appWmgr.updateAppWidget(
        id,
        RemoteViews(
          mapOf(
            SizeF(150f, 100f) to smallWidgetView,
            SizeF(150f, 200f) to mediumWidgetView
          )
        )
      )
    }
  }
}
