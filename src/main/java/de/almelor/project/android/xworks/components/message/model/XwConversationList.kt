/*
 * Splits a free-text recipient string into Items, each holding an address, an optional name and a
 * display value. parseItems finds email-like substrings and checks each one against an anchored
 * pattern. It uses the text between the end of the previous accepted address and the current one
 * as that address's name, after stripping disallowed characters and any leading non-letters. The
 * results go into the shared items list, which parseItems clears and refills. size, getItem and
 * toString read that list, so they reflect only the last parse and are empty before the first one.
 */
package de.almelor.project.android.xworks.components.message.model

import android.os.Parcel
import android.os.Parcelable

import androidx.compose.runtime.internal.StabilityInferred

import java.util.Locale
import java.util.Objects
import java.util.regex.Pattern

class XwConversationList(private val csvSourceString: String) {

    private val items: MutableList<Item?> = ArrayList()

    /**
     * Uses find, not a whole-string match, so anchoring must come from the pattern itself.
     */
    fun matches(pattern: Pattern, s: String): Boolean {
        val matcher = pattern.matcher(s)
        return matcher.find()
    }

    /**
     * Returns the start of the first match, or -1 when nothing matches.
     */
    fun indexOfMatch(pattern: Pattern, `in`: String): Int {
        val matcher = pattern.matcher(`in`)

        return if (matcher.find()) matcher.start() else -1
    }

    fun getItem(idx: Int): Item? {
        // An index out of range returns null instead of throwing.
        return if (idx in 0..<size()) items[idx] else null
    }

    fun size(): Int {
        return items.size
    }

    fun parseItems(): List<Item?> {
        items.clear()

        // Anchored with ^ and $, so matches() accepts a chunk only when the whole chunk is an
        // address.
        val addressValidationPattern = Pattern.compile(
            "^[a-z0-9!#\$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#\$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\$",
            Pattern.CASE_INSENSITIVE
        )
        // Matches any Unicode letter; it is used to find where a name really begins.
        val namePattern = Pattern.compile("\\p{L}", Pattern.CASE_INSENSITIVE)

        // cursor is the source index where the next name segment starts; skip marks that a match
        // was dropped for starting before cursor.
        var cursor = 0
        var skip = false
        val matcher = Pattern.compile(
            "([a-z0-9!#\$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#\$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?)",
            Pattern.CASE_INSENSITIVE
        ).matcher(csvSourceString)
        while (matcher.find()) {
            var chunk: CharSequence? = matcher.group(0)
            val groups = matcher.groupCount()
            // The pattern has one group spanning the whole match, so chunk ends up with the same
            // text.
            for (i in 1..groups) {
                chunk = matcher.group(i)
            }
            if (chunk != null) {
                // Trims characters at or below space from both ends, like trim; left counts the
                // leading characters removed and feeds the offset below.
                var left = 0
                var right = chunk.length - 1
                var trimStart = false
                while (left <= right) {
                    val chunkIdx = if (!trimStart) left else right
                    val match = chunk[chunkIdx] <= ' '
                    if (trimStart) {
                        if (!match) {
                            break
                        }
                        --right
                    } else if (match) {
                        ++left
                    } else {
                        trimStart = true
                    }
                }
                chunk = chunk.subSequence(left, right + 1).toString()
                // A rejected chunk does not move cursor, so its text becomes part of the next
                // address's name segment.
                if (!matches(addressValidationPattern, chunk)) continue
                // Locale.ROOT keeps lowercasing free of locale-specific mappings.
                val lowerCaseAddress = chunk.lowercase(Locale.ROOT)
                // The position comes from the match itself, so a repeated address resolves to its
                // own occurrence; the cursor checks below still guard against overlap.
                val idxAddressBegin = matcher.start() + left
                // After a dropped match, cursor jumps to this address, so this address gets an
                // empty name segment.
                if (skip) {
                    cursor = idxAddressBegin
                    skip = false
                }
                if (cursor > idxAddressBegin) {
                    skip = true
                    continue
                }
                val subject: String = csvSourceString.substring(cursor, idxAddressBegin)
                cursor = idxAddressBegin + lowerCaseAddress.length
                // Removes each character outside the kept set of word characters, whitespace and
                // some punctuation, so '<', '>' and quotes vanish: "Ann Lee <" becomes "Ann Lee ".
                val capture = subject.replace("[^\\w\\s-+.^:,;\\(\\[\\]\\)]".toRegex(), "")
                left = 0
                trimStart = false
                right = capture.length - 1
                while (left <= right) {
                    val chunkIdx = if (!trimStart) left else right
                    val match = capture[chunkIdx] <= ' '
                    if (trimStart) {
                        if (!match) {
                            break
                        }
                        --right
                    } else if (match) {
                        ++left
                    } else {
                        trimStart = true
                    }
                }
                var displayName: String? = capture.subSequence(left, right + 1).toString()
                // Cuts leading non-letters, so ", Bob" becomes "Bob". A segment with no letter at
                // all, such as "," or "", gives a null name.
                val idxNameBegin = indexOfMatch(namePattern, displayName!!)
                if (idxNameBegin > 0) {
                    displayName = displayName.substring(idxNameBegin)
                } else if (idxNameBegin < 0) {
                    displayName = null
                }
                var keptName: String? = displayName
                // A name that equals the address, ignoring case, is dropped.
                if (lowerCaseAddress.equals(displayName, ignoreCase = true)) {
                    keptName = null
                }
                val displayValue = if (keptName == null || keptName.isEmpty()) lowerCaseAddress else keptName
                items.add(Item(lowerCaseAddress, keptName, displayValue))
            }
        }
        // Returns the internal list itself, so a later parseItems call clears and refills the list
        // the caller holds.
        return items
    }

    override fun toString(): String {
        val builder = StringBuilder()

        // Each item is preceded by a newline, so a non-empty result starts with "\n" and an empty
        // list gives "".
        for (idx in 0..<this.size()) {
            builder.append("\n")
            builder.append(getItem(idx)!!)
        }

        return builder.toString()
    }

    @StabilityInferred(parameters = 1)
    class Item : Parcelable {
        /**
         * Nullable because a Parcel can yield null strings.
         */
        private val address: String?
        @JvmField
        val displayValue: String?
        private val displayName: String?

        constructor(address: String, displayName: String?, displayValue: String) {
            this.address = address
            this.displayName = displayName
            this.displayValue = displayValue
        }

        constructor(`in`: Parcel) {
            this.address = `in`.readString()
            this.displayName = `in`.readString()
            this.displayValue = `in`.readString()
        }

        /**
         * A null address gives "".
         */
        val lowerCaseAddress: String
            get() = address?.lowercase(Locale.getDefault()) ?: ""

        /**
         * Everything before the last space: "Mary Ann Lee" gives "Mary Ann"; a name with no space
         * is returned whole.
         */
        val firstName: String?
            get() {
                if (!this.hasDisplayName()) return null

                val lastSpaceIdx = getDisplayName()!!.lastIndexOf(" ")
                return if (lastSpaceIdx >= 0) getDisplayName()!!.substring(0, lastSpaceIdx)
                else getDisplayName()
            }

        /**
         * The text after the last space, such as "Lee"; a name with no space gives null.
         */
        val lastName: String?
            get() {
                if (!this.hasDisplayName()) return null

                var lastName: String? = null
                val lastSpaceIdx = getDisplayName()!!.lastIndexOf(" ")
                if (lastSpaceIdx >= 0) {
                    lastName = getDisplayName()!!.substring(lastSpaceIdx + 1)
                }
                return lastName
            }

        fun hasDisplayName(): Boolean {
            // Null, empty and the literal text "null" all count as no name.
            return this.displayName != null && !this.displayName.isEmpty() && this.displayName != "null"
        }

        fun getDisplayName(): String? {
            return if (this.hasDisplayName()) this.displayName else null
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other == null || Item::class.java != other.javaClass) return false
            val item = other as Item
            // Addresses are compared ignoring case; hashCode lowercases too, so items that are
            // equal also hash alike.
            return address.equals(item.address, ignoreCase = true)
        }

        override fun hashCode(): Int {
            return Objects.hash(address?.lowercase(Locale.ROOT))
        }

        /**
         * Gives "Name <address>" when there is a name, otherwise just the lowercased address.
         */
        override fun toString(): String {
            return if (!this.hasDisplayName()) {
                this.lowerCaseAddress
            } else {
                String.format(
                    Locale.getDefault(),
                    "%s <%s>",
                    this.getDisplayName(),
                    this.lowerCaseAddress
                )
            }
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * The write order must match the read order in the Parcel constructor.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(address)
            dest.writeString(displayName)
            dest.writeString(displayValue)
        }

        companion object CREATOR : Parcelable.Creator<Item?> {
            override fun createFromParcel(parcel: Parcel): Item {
                return Item(parcel)
            }

            override fun newArray(size: Int): Array<Item?> {
                return arrayOfNulls(size)
            }
        }
    }
}
