/*
 * Widget provider base that keeps, from the latest update broadcast, whether a remote fetch was
 * requested and shows that flag read-only to subclasses. Every other callback defers to
 * AppWidgetProvider.
 */
package de.almelor.project.android.xworks.app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import app.core.AppLog

abstract class XwAppWidgetBase : AppWidgetProvider() {

  /**
   * Holds the ARG_FETCH_REMOTE extra of the most recent ACTION_APPWIDGET_UPDATE intent. It is
   * false until such an intent arrives, and also when the extra is absent.
   */
  private var fetchRemote = false

  val isFetchRemote: Boolean
    get() = fetchRemote

  override fun onEnabled(context: Context?) {
    super.onEnabled(context)
  }

  override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
    super.onDeleted(context, appWidgetIds)
  }

  override fun onReceive(context: Context?, intent: Intent?) {
    intent?.also { pIntent ->
      pIntent.action?.also { action ->
        AppLog.logDebugMessage("onReceive: $action")
        when (action) {
          AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
            fetchRemote = pIntent.getBooleanExtra("ARG_FETCH_REMOTE", false)
          }
        }
      }
    }
    // Runs after the flag is stored, so the onUpdate dispatched by the superclass already sees the
    // new value.
    super.onReceive(context, intent)
  }

  override fun onRestored(context: Context?, oldWidgetIds: IntArray?, newWidgetIds: IntArray?) {
    super.onRestored(context, oldWidgetIds, newWidgetIds)
  }
}
