/*
 * Turns a message's address header strings into recipient lists for composing a new message. Each
 * list method starts an empty HashSet, passes one header string at a time to collectRecipients,
 * and merges what comes back. collectRecipients parses the string and drops entries already
 * gathered or matching the user's alias addresses. The set is copied into a list at the end, so
 * header order is not kept. toRecipient maps each parsed entry to an XwRecipient with a lowercased
 * address and Cc or Bcc flags taken from the type code.
 */
package app.compose2

import app.auth2.SessionManager
import app.cache.UserAliasTable
import app.core.AppLog
import de.almelor.project.android.xworks.components.message.cache.XwMessage
import de.almelor.project.android.xworks.components.message.cache.XwRecipient
import de.almelor.project.android.xworks.components.message.model.XwConversationList

class RecipientResolver {

    /**
     * Reads only the To header, with the default type 1 and no alias filtering, so no entry is
     * flagged as Cc or Bcc.
     */
    fun composeSourceList(original: XwMessage): List<XwRecipient> {
        val res: MutableSet<XwRecipient> = HashSet()

        original.getTo()?.let { res.addAll(collectRecipients(res, it)) }

        logRecipients("composeSourceList", ArrayList<XwRecipient>(res))
        return ArrayList<XwRecipient>(res)
    }

    /**
     * Participants come in unflagged, Cc entries get isCc and reply-to entries get isBcc, because
     * they are passed rcptType 3 and 2. Nothing here is filtered by alias.
     */
    fun composeTargetList(src: XwMessage): List<XwRecipient> {
        val res: MutableSet<XwRecipient> = HashSet()

        src.getParticipants()?.let { res.addAll(collectRecipients(res, it)) }
        src.getCc()?.let { res.addAll(collectRecipients(res, it, null, 3)) }
        src.getReplyTo()?.let { res.addAll(collectRecipients(res, it, null, 2)) }

        logRecipients("composeTargetList", ArrayList<XwRecipient>(res))
        return ArrayList<XwRecipient>(res)
    }

    fun reReply(src: XwMessage): List<XwRecipient> {
        // With no current user the id falls back to 0, so the alias list stays empty and excludes
        // nothing.
        val userId: Long = SessionManager.getCurrentUser()?.getId() ?: 0L
        val aliases: MutableList<String?> = ArrayList()
        if (userId > 0L) {
            aliases.addAll(UserAliasTable().listAddresses(SessionManager.getWritableDatabase(), userId))
        }

        val res: MutableSet<XwRecipient> = HashSet()

        // Only Bcc entries are checked against the aliases. The later headers are merged
        // unfiltered, and nothing is logged.
        src.getBcc()?.let { res.addAll(collectRecipients(res, it, aliases)) }
        src.getParticipants()?.let { res.addAll(collectRecipients(res, it)) }
        src.getCc()?.let { res.addAll(collectRecipients(res, it, null, 3)) }
        src.getReplyTo()?.let { res.addAll(collectRecipients(res, it, null, 2)) }

        return ArrayList<XwRecipient>(res)
    }

    /**
     * Merges headers in stages with early returns. Bcc comes first, and if it gave anyone and
     * excludeAliases is false, the method stops there. Otherwise it adds participants (when
     * addOwnAddress is set) or To, then returns unless excludeAliases is true. In that case
     * participants, Cc and reply-to are added as well. Each stage drops alias addresses. Example:
     * with excludeAliases false, an empty Bcc and addOwnAddress false, the result is To minus the
     * aliases.
     */
    fun answerAll(original: XwMessage, excludeAliases: Boolean, addOwnAddress: Boolean): List<XwRecipient> {
        val userId: Long = SessionManager.getCurrentUser()?.getId() ?: 0L
        val aliases: MutableList<String?> = ArrayList()
        if (userId > 0L) {
            aliases.addAll(UserAliasTable().listAddresses(SessionManager.getWritableDatabase(), userId))
        }

        val res: MutableSet<XwRecipient> = HashSet()
        original.getBcc()?.let { res.addAll(collectRecipients(res, it, aliases)) }
        logRecipients("replyTo", ArrayList<XwRecipient>(res))

        if (!res.isEmpty() && !excludeAliases) return ArrayList<XwRecipient>(res)

        val addrStr = if (addOwnAddress) original.getParticipants() else original.getTo()
        addrStr?.let { res.addAll(collectRecipients(res, it, aliases)) }
        logRecipients("from", ArrayList<XwRecipient>(res))

        if (!excludeAliases) return ArrayList<XwRecipient>(res)

        original.getParticipants()?.let { res.addAll(collectRecipients(res, it, aliases)) }
        logRecipients("to", ArrayList<XwRecipient>(res))

        original.getCc()?.let { res.addAll(collectRecipients(res, it, aliases, 3)) }
        logRecipients("cc", ArrayList<XwRecipient>(res))

        original.getReplyTo()?.let { res.addAll(collectRecipients(res, it, aliases, 2)) }
        logRecipients("bcc", ArrayList<XwRecipient>(res))

        return ArrayList<XwRecipient>(res)
    }

    /**
     * Returns only the new recipients, not the merged set, so callers add them to their own set.
     * An entry is kept when it is non-null, not already in currentRecipients, and, if userAliases
     * is given, its address is not in that list.
     */
    fun collectRecipients(
        currentRecipients: MutableSet<XwRecipient>,
        addrStr: String,
        userAliases: MutableList<String?>? = null,
        rcptType: Int = 1,
    ): MutableSet<XwRecipient> {
        val res: MutableSet<XwRecipient> = HashSet()
        val aliasAddrList = XwConversationList(addrStr)
        aliasAddrList.parseItems()

        val count: Int = aliasAddrList.size()
        // An empty parse gives a count of 0 and an empty result.
        for (i in 0..<count) {
            val entry: XwConversationList.Item? = aliasAddrList.getItem(i)
            val rcpt = toRecipient(currentRecipients, entry, rcptType)
            if (rcpt != null && !currentRecipients.contains(rcpt) && (userAliases == null || !userAliases.contains(rcpt.address))) {
                res.add(rcpt)
            }
        }
        return res
    }

    /**
     * Returns null only for a null entry. Address and normalizedAddress both get the lowercased
     * form, so the alias check in collectRecipients compares against lowercase text.
     */
    fun toRecipient(currentRecipients: MutableSet<XwRecipient>, entry: XwConversationList.Item?, rcptType: Int): XwRecipient? {
        entry?.let {
            val res = XwRecipient()
            if (entry.hasDisplayName()) res.displayName = entry.getDisplayName()
            res.address = entry.lowerCaseAddress
            res.normalizedAddress = entry.lowerCaseAddress
            // rcptType 3 marks isCc and 2 marks isBcc; the default 1 sets neither flag.
            res.isCc = (rcptType == 3)
            res.isBcc = (rcptType == 2)
            return res
        }
        return null
    }

    /**
     * Writes a single debug entry: a ---title--- header, then each recipient's toString on its own
     * line.
     */
    fun logRecipients(title: String, recipients: MutableList<XwRecipient>) {
        val sb = StringBuilder("---" + title + "---")
        for (recipient in recipients) {
            sb.append("\n")
            sb.append(recipient.toString())
        }
        AppLog.logDebug(RecipientResolver::class.java, sb.toString())
    }
}
