/*
 * Four legal page kinds in declaration order; getEntries returns a Kotlin EnumEntries list built
 * once from values().
 */
package app.ui;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum LegalPage {
    EULA,
    PRIVACY,
    IMPRINT,
    OPEN_SOURCE;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<LegalPage> getEntries() {
        return $ENTRIES;
    }
}
