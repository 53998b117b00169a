/*
 * Keeps one SQLCipher-encrypted database for the app and owns the schema of every cache table
 * listed in schemas. obtainInstance builds the single instance on the application context, and the
 * constructor loads the password into the shared sPassword. initializeDatabase then checks that
 * the file opens with that password, and deletes the file and rebuilds all tables if it does not.
 * On each open, onOpen re-keys a database still on the device-derived password to a random AES
 * secret saved in KeyChain, then notifies the optional VersionListener. Creation, upgrade and
 * downgrade all walk schemas in list order, and one lock object serialises writable opens, table
 * work and re-keying.
 */
package app.database

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import android.util.Base64
import app.auth2.KeyChain
import app.auth2.SessionManager
import app.backup.db.BackupEntryTable
import app.cache.TeamRoomTable
import app.cache.UserAliasTable
import app.cache.UserTable
import app.cache2.CacheMappingTable
import app.cache2.PendingOperationTable
import app.calendar.data.CalendarEventTable
import app.calendar.data.CalendarTable
import app.db.cloud.CloudEventTable
import app.db.cloud.TagTable
import app.db.cloud.ContentTypeResolver
import app.db.cloud.OfflineFileIndex
import app.db.cloud.TagMappingTable
import app.db.cloud.TagStore
import app.db.label.MessageLabelTable
import app.db.message.MessageAttachmentTable
import app.db.message.MessageRecipientTable
import app.db.message.MessageTable
import app.eula.DeclarationTable
import app.eula.WikiItemTable
import app.folder.FolderTable
import app.mail.types.MessageFolderTable
import app.preferences.UserPreferenceTable
import app.jalrerex.WidgetTable
import com.melrolix.directbox.R
import contacts.db.ContactPropertyTable
import contacts.db.ContactTable
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudAttributeCache
import de.almelor.project.android.xworks.components.cloud.cache.XwCloudSharedCache
import de.almelor.project.android.xworks.components.cloud.cache.CloudFileTable
import de.almelor.project.android.xworks.components.cloud.cache.CloudFolderTable
import de.almelor.project.android.xworks.components.modules.cache.ModuleTable
import de.almelor.project.android.xworks.components.news.cache.XwNewsItemTable
import de.almelor.project.android.xworks.components.tasks.cache.TaskTable
import java.io.File
import java.nio.charset.StandardCharsets
import javax.crypto.KeyGenerator
import net.sqlcipher.database.SQLiteDatabase
import net.sqlcipher.database.SQLiteOpenHelper

/**
 * The constructor is private, so instances come only from obtainInstance. The file name passed
 * here must match the one isDatabaseValid builds its path from.
 */
class XworksDatabase private constructor(private val context: Context, version: Int) : SQLiteOpenHelper(context, "xworks.db", null, version) {

    /**
     * Monitor shared by openWritable, onCreate, onUpgrade and the re-key in onOpen. Java monitors
     * are reentrant, so the helper calling onCreate or onOpen from inside openWritable on the same
     * thread does not deadlock.
     */
    private val lock = Any()

    private var listener: VersionListener? = null

    init {
        try {
            // Runs before any open, so sPassword holds the stored secret, or the derived password
            // when none is stored yet. A failure leaves sPassword as it was and is only logged.
            sPassword = loadPassword(context)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Builds new table objects on each access; this order is the order in which tables are
     * recreated and upgraded.
     */
    val schemas: Array<BaseTable>
        get() = arrayOf(
            UserTable(),
            UserPreferenceTable(),
            ModuleTable(),
            UserAliasTable(),
            WikiItemTable(),
            FolderTable(),
            ContactTable(),
            ContactPropertyTable(),
            WidgetTable(),
            PendingOperationTable(),
            DeclarationTable(),
            MessageFolderTable(),
            MessageTable(),
            MessageRecipientTable(),
            MessageAttachmentTable(),
            MessageLabelTable(),  // Message label table
            ContentTypeResolver(),
            CloudFolderTable(),
            CloudFileTable(),
            OfflineFileIndex(),
            XwCloudSharedCache(),
            XwCloudAttributeCache(),
            CloudEventTable(),
            TagTable(),
            TagStore(),
            TagMappingTable(),
            XwNewsItemTable(),
            CacheMappingTable(),
            BackupEntryTable(),
            TeamRoomTable(),
            CalendarTable(),
            CalendarEventTable(),
            TaskTable()
        )

    /**
     * Uses whatever sPassword holds at call time and, unlike openWritable, takes no lock.
     */
    fun openReadable(): SQLiteDatabase {
        return super.getReadableDatabase(sPassword)
    }

    fun openWritable(): SQLiteDatabase {
        synchronized(lock) {
            return super.getWritableDatabase(sPassword)
        }
    }

    /**
     * When the file opens with the current password, nothing happens. Otherwise isDatabaseValid
     * has removed the file, openWritable creates a new one, and onCreate then runs under the lock
     * to recreate every table in schemas.
     */
    fun initializeDatabase() {
        if (isDatabaseValid()) return
        val database = openWritable()
        synchronized(lock) {
            onCreate(database)
        }
    }

    /**
     * Valid means only that the file opens read-only with sPassword; a missing file, a wrong
     * password or a corrupt file all count as invalid.
     */
    fun isDatabaseValid(): Boolean {
        var result = true
        // For a package name a.b this gives data/data/a.b/databases/xworks.db.
        val dbPath = String.format("data/data/%s/databases/", SessionManager.getAppPackageName())
        val databaseFilePath = dbPath + "xworks.db"
        try {
            val db = SQLiteDatabase.openDatabase(databaseFilePath, sPassword, null, SQLiteDatabase.OPEN_READONLY)
            db.close()
        } catch (ex: Exception) {
            ex.printStackTrace()
            result = false
        }

        // A file that will not open is deleted so the next open starts from an empty database
        // instead of failing again; a failed delete is only logged.
        if (!result) {
            try {
                val databaseFile = File(databaseFilePath)
                if (databaseFile.exists()) {
                    databaseFile.delete()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

        }
        return result
    }

    fun setVersionListener(listener: VersionListener?) {
        this.listener = listener
    }

    /**
     * The listener hears the version of the database being created before any table exists. An
     * exception from one table is logged, so the remaining tables are still created.
     */
    override fun onCreate(database: SQLiteDatabase) {

        if (listener != null) {
            listener!!.onVersionChanged(database.version)
        }

        synchronized(lock) {
            for (table in schemas) {
                try {
                    table.recreateTable(database)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }
        }
    }

    /**
     * Downgrades reuse the upgrade path with oldVersion greater than newVersion, so each table's
     * onUpgrade receives both directions.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        this.onUpgrade(db, oldVersion, newVersion)
    }

    /**
     * Runs on every open, read-only or writable. encryptDatabase runs under the lock and re-keys a
     * database whose KeyChain secret is still empty; only then does the listener get the version.
     */
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)

        synchronized(lock) {
            encryptDatabase(this.context, db)
        }

        if (this.listener != null) {
            listener!!.onOpened(db.version)
        }

        if (!db.isReadOnly) {
            db.execSQL("PRAGMA foreign_key=ON")
        }
    }

    /**
     * The listener gets the target version first. Each table then handles its own migration from
     * oldVersion to newVersion, and a failure in one table is logged without stopping the others.
     */
    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

        if (listener != null) {
            listener!!.onVersionChanged(newVersion)
        }

        synchronized(lock) {
            for (table in schemas) {
                try {
                    table.onUpgrade(database, oldVersion, newVersion)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }
    }

    /**
     * Callbacks run synchronously on the opening thread: onVersionChanged from onCreate and
     * onUpgrade, onOpened from onOpen.
     */
    interface VersionListener {
        fun onVersionChanged(version: Int)
        fun onOpened(version: Int)
    }

    companion object {

        /**
         * 8 × 1024 × 1024 = 8,388,608 bytes, held as a Long.
         */
        const val MAX_FILE_SIZE = 8L * 1024 * 1024

        /**
         * Only obtainInstance sets it and only closeInstance clears it.
         */
        var instance: XworksDatabase? = null
            private set
        /**
         * Password used by every open. loadPassword sets it at construction, and encryptDatabase
         * replaces it after a successful re-key.
         */
        private var sPassword: String? = null

        /**
         * Synchronized on the companion, so concurrent first calls build only one instance. The
         * helper keeps the application context, not the caller's, and the schema version comes
         * from the appDatabaseVersion resource. An initialization failure is logged and the
         * instance is stored anyway.
         */
        @JvmStatic
        @Synchronized
        fun obtainInstance(context: Context): XworksDatabase {
            if (instance == null) {
                val resources: Resources = context.getResources()
                val version = resources.getInteger(R.integer.appDatabaseVersion)

                var appContext = context.getApplicationContext()
                var database = XworksDatabase(appContext, version)
                try {
                    database.initializeDatabase()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

                instance = database
            }

            return instance as XworksDatabase
        }

        /**
         * After closing, the next obtainInstance call builds and initializes a fresh helper.
         */
        @JvmStatic
        fun closeInstance() {
            val instance = instance
            instance?.close()
            this.instance = null
        }

        /**
         * Returns true only when it has just re-keyed. An empty KeyChain secret marks a database
         * still on the derived password: a new AES secret is stored first, the database is
         * re-keyed to it, and sPassword follows. If any step throws, the stored secret is set back
         * to the empty value read at the start and false is returned. A non-empty secret means
         * there is nothing to do.
         */
        private fun encryptDatabase(context: Context, database: SQLiteDatabase): Boolean {
            val pw = KeyChain.getInstance(context).cacheSecret
            if (pw.isEmpty()) {
                try {
                    val secret = generateKey()
                    KeyChain.getInstance(context).setCacheSecret(secret)

                    database.changePassword(secret)
                    sPassword = secret

                    return true
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    try {
                        KeyChain.getInstance(context).setCacheSecret(pw)
                    } catch (restoreEx: Exception) {
                        restoreEx.printStackTrace()
                    }
                }

            } else {
                return false
            }

            return false
        }

        // Uses the stored cache secret, falling back to the device-derived password
        private fun loadPassword(context: Context): String {
            val secret = KeyChain.getInstance(context).cacheSecret
            return if (secret.isEmpty()) derivatePassword(context) else secret
        }

        /**
         * Joins the UTF-8 bytes of the package name followed by those of the device serial, then
         * Base64-encodes them without line breaks. For package a.b and serial XY, the 5 bytes
         * a.bXY give YS5iWFk=.
         */
        fun derivatePassword(context: Context): String {
            // Build.SERIAL is read by reflection; an empty value falls back to the ANDROID_ID
            // secure setting.
            var serial = Build::class.java.getField("SERIAL").get(null) as String

            if (TextUtils.isEmpty(serial)) {
                val resolver = context.contentResolver
                serial = Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID)
            }

            val packageName = SessionManager.getAppPackageName()
            val data = packageName.toByteArray(StandardCharsets.UTF_8)
            val device = serial.toByteArray(StandardCharsets.UTF_8)
            // copyOf pads the package bytes with zeros up to the combined length; arraycopy then
            // fills that tail with the serial bytes.
            val key = data.copyOf(data.size + device.size)

            System.arraycopy(device, 0, key, data.size, device.size)

            return Base64.encodeToString(key, Base64.NO_WRAP)
        }

        /**
         * Makes a 256-bit AES key and turns its 32 raw bytes into a Base64 String without line
         * breaks.
         */
        private fun generateKey(): String {
            // The 32 key bytes encode to 44 Base64 characters, ending in one = pad.
            var gen = KeyGenerator.getInstance("AES")
            gen.init(256)
            var key = gen.generateKey().encoded
            return Base64.encodeToString(key, Base64.NO_WRAP)
        }
    }
}
