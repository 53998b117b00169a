/*
 * Refreshes the cached state of the account behind an AccountManager on a worker thread and hands
 * results back on the manager's main handler. call() reads the stored user keyed by api.name,
 * attaches its module uids and preferences, and posts it as a non-final update. Only when full is
 * true does it then call the customer-details and settings endpoints, rewrite the account,
 * aliases, modules and storage figures in the database, read the user again and post it as the
 * final update. Each network step has its own catch, so a failure in one still lets the reload and
 * final post run.
 */
package app.account

import api.request.ApiRequest2
import app.auth2.SessionManager
import app.cache.UserAliasTable
import app.cache.UserTable
import app.preferences.UserPreferenceTable
import com.melrolix.directbox.R
import de.almelor.project.android.xworks.components.authentication.cache.XwUser
import de.almelor.project.android.xworks.components.modules.cache.ModuleTable
import de.almelor.project.android.xworks.components.modules.cache.XwModule
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import net.sqlcipher.database.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject

class UserSyncTask(
    api: AccountManager,
    val full: Boolean
) : Callable<Void?> {

    /**
     * Held weakly so a pending task does not keep the manager alive; call() does nothing once the
     * manager has been collected or has no context.
     */
    val apiRef = WeakReference(api)

    companion object {

        // forceRefresh false marks the first, database-only result; listOfNotNull turns a missing
        // user into an empty list instead of a null entry.
        fun applyUserUpdate(api: AccountManager, user: XwUser?) {
            api.onAccountsLoaded(listOfNotNull(user), false)
        }

        // Same delivery with forceRefresh true, used only for the result that follows the network
        // refresh in a full run.
        fun applyUserFinal(api: AccountManager, user: XwUser?) {
            api.onAccountsLoaded(listOfNotNull(user), true)
        }
    }

    override fun call(): Void? {

        val api = apiRef.get() ?: return null
        if (api.context == null) return null

        val table = UserTable()
        var user = table.getUserByToken(SessionManager.getReadableDatabase(), api.name)

        // Groups and preferences are attached before the post so the listener receives a complete
        // user object.
        if (user != null) {
            saveUserModules(user)
            saveUserPreferences(user)
        }

        // user is reassigned later in a full run, so this val pins the object loaded now for the
        // posted lambda.
        val loadedUser = user
        api.mainHandler.post {
            applyUserUpdate(api, loadedUser)
        }

        if (full) {
            val builder = ApiRequest2.newBuilder(api.context)

            // Customer details
            try {
                // A null builder throws inside each try and is only printed, so the reload and
                // final post still run; applyPermissions runs even when this step fails.
                applyCustomer(api, builder!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                applyPermissions(api, builder!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Reload
            user = table.getUserByToken(SessionManager.getReadableDatabase(), api.name)
            // The row is read again because applyCustomer may have rewritten it, and groups and
            // preferences must be attached afresh to the new object.
            if (user != null) {
                saveUserModules(user)
                saveUserPreferences(user)
            }

            val cUser = user
            api.mainHandler.post {
                applyUserFinal(api, cUser)
            }
        }

        return null
    }

    /**
     * Exceptions from the request, from reading customer, email, product or aliasList, and a
     * failed account save propagate to call(); the module and storage steps catch and print their
     * own errors so the later steps continue.
     */
    @Throws(Exception::class)
    fun applyCustomer(api: AccountManager, builder: ApiRequest2.RequestBuilder) {

        val resp = builder
            .customerDetails
            .withDefaultToken()
            .enableLogging()
            .build()
            .executeSync()

        // Any response that is not a JSONObject, including null, skips every write.
        if (resp is JSONObject) {

            val timeNow = System.currentTimeMillis()
            val db: SQLiteDatabase = SessionManager.getWritableDatabase()

            val accountTable = UserTable()

            // Extract Customer, Email, and Product details from the response
            val customerObj = if (!resp.isNull("customer")) {
                // isNull is true for a missing key or a JSON null, so saveUser gets null for an
                // absent section instead of an exception being thrown.
                resp.getJSONObject("customer")
            } else {
                null
            }

            val emailObj = if (!resp.isNull("email")) {
                resp.getJSONObject("email")
            } else {
                null
            }

            val productObj = if (!resp.isNull("product")) {
                resp.getJSONObject("product")
            } else {
                null
            }

            // Save the full account info, returning the generated user ID (accountId)
            val accountId = accountTable.saveUser(
                db,
                api.email, api.name, api.tokenTime, api.token, api.expiryTime,
                customerObj, emailObj, productObj
            )

            // If the user account failed to persist, we abort the rest of the context setup
            if (accountId < 0) {
                // Thrown before aliases, modules or storage are touched, so a failed save leaves
                // those rows as they were.
                throw Exception("Customer could not be persisted")
            }

            // Save aliases under this user ID (accountId), deleting the existing ones first
            val aliasTable = UserAliasTable()
            // Aliases are removed even when aliasList is absent or null, so such a response leaves
            // the account with no stored aliases.
            aliasTable.deleteAliasesForUser(db, accountId.toLong())

            if (!resp.isNull("aliasList")) {
                val aliasList = resp.getJSONArray("aliasList")
                aliasTable.saveAliases(db, accountId.toLong(), aliasList, false)
            }

            // Save Modules and Setup Tasks
            val modules = resp.optJSONArray("moduleList")
            // Without moduleList the stored modules are left as they are.
            if (modules != null) {
                val moduleTable = ModuleTable()
                var tasksModuleTemplate: JSONObject? = null
                try {
                    // Locate the module with ID 4
                    for (i in 0..<modules.length()) {
                        // Every entry is checked, so when several have id 4 the last one becomes
                        // the template; an entry that is not an object throws and skips the whole
                        // import through the catch below.
                        val moduleObj = modules.getJSONObject(i)
                        if (moduleObj != null && moduleObj.optLong("id", 0) == 4L) {
                            tasksModuleTemplate = moduleObj
                        }
                    }

                    // If it exists, add the Tasks module (ID: 15) with its permissions
                    if (tasksModuleTemplate != null) {
                        // The added module takes its permissions from the id 4 module; if that has
                        // none, put with a null value drops the key instead of storing null.
                        val tasksModule = JSONObject()
                        tasksModule.put("id", 15)
                        tasksModule.put("name", api.context.getString(R.string.lblTasks))
                        tasksModule.put("isInternal", true)
                        tasksModule.put("sortIndex", 5)
                        tasksModule.put("checksum", "tasks")
                        tasksModule.put("permissions", tasksModuleTemplate.optJSONObject("permissions"))
                        tasksModule.put("uid", "15")

                        // Appended to the response array itself, so importModules stores it like
                        // any module sent by the server.
                        modules.put(tasksModule)
                    }

                    // Save modules in a transaction
                    db.beginTransaction()
                    // Import and deleteStale share timeNow and accountId inside one transaction:
                    // an exception after beginTransaction skips setTransactionSuccessful, so
                    // endTransaction rolls both back.
                    moduleTable.importModules(api.context, timeNow, db, modules, accountId)
                    moduleTable.deleteStale(db, timeNow, accountId)
                    db.setTransactionSuccessful()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                } finally {
                    db.endTransaction()
                }
            }

            // Logic to Calculate and Save Storage Capacity
            val sharedModuleList = resp.optJSONArray("sharedModules")
            // Sized to the array length; empty names are dropped, and a failing entry stops the
            // scan while keeping the names collected so far.
            val sharedModules: MutableList<String> = ArrayList(
                if (sharedModuleList != null) sharedModuleList.length() else 0
            )
            try {
                if (sharedModuleList != null) {
                    var i = 0
                    val ii = sharedModuleList.length()
                    while (i < ii) {
                        if (!sharedModuleList.getString(i).isEmpty()) {
                            sharedModules.add(sharedModuleList.getString(i))
                        }
                        i++
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            val cloudObj = resp.optJSONObject("cloudStorage")
            val mailObj = resp.optJSONObject("mailStorage")

            // If both Cloud and Mail storage are shared/combined in the plan
            if (cloudObj != null && sharedModules.contains("CLOUD") &&
                mailObj != null && sharedModules.contains("MAIL")
            ) {
                // Reached only when both objects exist and both CLOUD and MAIL are listed. Totals
                // are scaled by 1024 * 1024, an Int multiplied into a Long, so a total of 2048
                // becomes 2147483648 without overflow; used values are not scaled.
                val cloudTotal = cloudObj.optLong("diskSpace", 0)
                val cloudUsed = cloudObj.optLong("usedDisKSpace", 0)
                val mailTotal = mailObj.optLong("diskSpace", 0) * (1024 * 1024)
                val mailUsed = mailObj.optLong("usedDisKSpace", 0)

                // Assign combined usage to both objects
                cloudObj.put("isShared", true)
                // Both objects end with isShared true, their own scaled total and usedDisKSpace
                // set to the sum of both, e.g. cloud 300 and mail 200 give 500 on each; the second
                // put of that key replaces the first.
                cloudObj.put("diskSpace", cloudTotal * (1024 * 1024))
                cloudObj.put("usedDisKSpace", mailUsed)
                cloudObj.put("usedDisKSpace", cloudUsed + mailUsed) // Combined

                mailObj.put("isShared", true)
                mailObj.put("diskSpace", mailTotal)
                mailObj.put("usedDisKSpace", mailUsed)
                mailObj.put("usedDisKSpace", cloudUsed + mailUsed)
            } else {
                // Normalize Cloud storage units (MB to Bytes)
                if (cloudObj != null) {
                    // Each present object is scaled on its own with isShared false; an absent one
                    // stays null and its module is not updated below.
                    val total = cloudObj.optLong("diskSpace", 0) * (1024 * 1024)
                    val used = cloudObj.optLong("usedDisKSpace", 0)
                    cloudObj.put("isShared", false)
                    cloudObj.put("diskSpace", total)
                    cloudObj.put("usedDisKSpace", used)
                }
                // Normalize Mail storage units (MB to Bytes)
                if (mailObj != null) {
                    val total = mailObj.optLong("diskSpace", 0) * (1024 * 1024)
                    val used = mailObj.optLong("usedDisKSpace", 0)
                    mailObj.put("isShared", false)
                    mailObj.put("diskSpace", total)
                    mailObj.put("usedDisKSpace", used)
                }
            }

            // Update Cloud (ID: 6) Module state for this specific user
            if (cloudObj != null) {
                // The lookup goes through the readable database by uid and account id, the write
                // through a separate writable transaction; when no module row is found nothing is
                // saved.
                val moduleTable = ModuleTable()
                val driveModule = moduleTable.findModule(SessionManager.getReadableDatabase(), "6", accountId.toLong())
                if (driveModule != null) {
                    val db2 = SessionManager.getWritableDatabase()
                    try {
                        db2.beginTransaction()
                        driveModule.setLabel(cloudObj.toString())
                        driveModule.setUpdatedAt(timeNow)
                        moduleTable.saveData(db2, driveModule)
                        db2.setTransactionSuccessful()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    } finally {
                        db2.endTransaction()
                    }
                }
            }

            // Update Mail (ID: 1) Module state for this specific user
            if (mailObj != null) {
                val moduleTable = ModuleTable()
                val mailModule = moduleTable.findModule(SessionManager.getReadableDatabase(), "1", accountId.toLong())
                if (mailModule != null) {
                    val db2 = SessionManager.getWritableDatabase()
                    try {
                        // Parsed before the label is replaced; an empty or unreadable label yields
                        // zero counts through parseModuleData.
                        val mailInfo = parseModuleData(mailModule)
                        // Carry over the message counts from the stored module data
                        mailObj.put("unreadMessageCount", mailInfo.optLong("unreadMessageCount", 0))
                        mailObj.put("messageCount", mailInfo.optLong("messageCount", 0))

                        // The label is replaced by the whole JSON text of mailObj, so only the
                        // fields put into mailObj are kept.
                        db2.beginTransaction()
                        mailModule.setLabel(mailObj.toString())
                        mailModule.setUpdatedAt(timeNow)
                        moduleTable.saveData(db2, mailModule)
                        db2.setTransactionSuccessful()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    } finally {
                        db2.endTransaction()
                    }
                }
            }
        }
    }

    /**
     * Requests settings with E_INSUFFICIENT_PERMISSIONS as an extra tag; a response that is not an
     * object, or that lacks settings or propertyList, ends the method with no further work.
     */
    fun applyPermissions(api: AccountManager, builder: ApiRequest2.RequestBuilder) {

        val resp = builder
            .settings
            .withDefaultToken()
            .addExtraTag("E_INSUFFICIENT_PERMISSIONS")
            .enableLogging()
            .build()
            .executeSync();

        if (resp is JSONObject) {

            val now = System.currentTimeMillis()
            val db = SessionManager.getWritableDatabase()

            var list: JSONArray? = null

            // Parse settings config group
            if (!resp.isNull("settings")) {
                val settingsGroup = resp.optJSONObject("settings")
                if (settingsGroup != null && !settingsGroup.isNull("propertyList")) {
                    list = settingsGroup.optJSONArray("propertyList")
                }
            }
            if (list != null) {
                val size = list.length()
                // Entries that are not objects are skipped, and each remaining entry's name and
                // value are read with optString.
                for (i in 0..<size) {
                    val obj = list.optJSONObject(i)
                    if (obj != null) {
                        val key = obj.optString("name")
                        val value = obj.optString("value")
                    }
                }
            }
        }
    }

    /**
     * Returns an empty object for a null module, a null or empty label, or a label that fails to
     * parse, so callers can use the opt getters without null checks.
     */
    fun parseModuleData(module: XwModule?): JSONObject {
        try {
            if (module == null || module.label == null || module.label.isEmpty()) {
                return JSONObject()
            } else {
                return JSONObject(module.label)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return JSONObject()
        }
    }

    /**
     * Only reads: sets the user's groups to the module uids stored for user.id and writes nothing
     * to the database.
     */
    fun saveUserModules(user: XwUser) {
        val moduleTable = ModuleTable()
        user.setGroups(moduleTable.getUidsForUser(SessionManager.getReadableDatabase(), user.id))
    }

    /**
     * Loads the stored preferences for user.id, sets accountId before saveAllAsync starts so the
     * save sees it, then attaches the preferences to the user object.
     */
    fun saveUserPreferences(user: XwUser) {
        val preferencesTable = UserPreferenceTable()
        val preferences = preferencesTable.loadPreferences(SessionManager.getReadableDatabase(), user.id)

        // Set the account ID on preferences
        preferences.accountId = user.id

        preferences.saveAllAsync(SessionManager.getWritableDatabase(), preferencesTable)

        // Set preferences on the account object
        user.preferences = preferences
    }

}
