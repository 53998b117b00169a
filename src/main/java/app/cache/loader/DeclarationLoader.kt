/*
 * Loads the legal declaration for one LegalPage and reports it twice to the CacheManager's
 * listener. The first report is the copy already in the local database. The second is the copy
 * re-read after fetching the document from the server and saving it. The CacheManager is held
 * weakly, so once it has been collected, call returns null without doing any work. Both reports
 * are posted through the manager's main handler, and the boolean flag tells them apart: false for
 * cached, true for refreshed.
 */
package app.cache.loader

import api.request.ApiRequest2
import app.auth2.SessionManager
import app.eula.DeclarationTable
import app.ui.LegalPage
import de.almelor.project.android.xworks.components.app.cache.XwDeclaration
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import org.json.JSONObject

/**
 * This class is responsible for loading a declaration from the database & its remote.
 */
internal class DeclarationLoader(
    api: CacheManager,
    private val type: LegalPage) : Callable<Void?> {

    private val apiRef = WeakReference(api)

    override fun call(): Void? {
        val api = apiRef.get() ?: return null
        val table = DeclarationTable()
        var db = SessionManager.getReadableDatabase()

        postCachedUpdate(api, table.findDeclaration(db, type))

        try {
            val response = ApiRequest2.newBuilder(api.context)
                .getLegalDoc(type)
                .withDefaultToken()
                .build()
                .executeSync()
            if (response is JSONObject) {
                db = SessionManager.getWritableDatabase()
                try {
                    db.beginTransaction()
                    table.saveDeclaration(db, response, type)
                    db.setTransactionSuccessful()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    db.endTransaction()
                }
            }
        } catch (e: Exception) {
            // Network and parse failures are printed and swallowed, so the refreshed report below
            // is still sent with whatever the database holds.
            e.printStackTrace()
        }

        db = SessionManager.getReadableDatabase()
        postRefreshedUpdate(api, table.findDeclaration(db, type))
        return null
    }

    companion object {

        private fun postCachedUpdate(api: CacheManager, declaration: XwDeclaration?) {
            api.getMainHandler().post { api.getListener()?.onDeclaration(declaration, null, false) }
        }

        private fun postRefreshedUpdate(api: CacheManager, declaration: XwDeclaration?) {
            api.getMainHandler().post { api.getListener()?.onDeclaration(declaration, null, true) }
        }
    }
}
