/*
 * Two tests check how XwModuleArgs.fromUri splits a deep link's path into arguments: a full link
 * fills the module id, scope, folder and message, and a link with only the type leaves the later
 * fields as empty strings, with the folder id's numeric value as 0.
 */
package de.almelor.project.android.xworks.components.modules.cache;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Deep links xworks://host/<type>/<moduleId>/<scope>/<folderId>/<messageId> route through these arguments. */
@RunWith(RobolectricTestRunner.class)
public class XwModuleArgsTest {
    @Test
    public void deepLinkSegmentsBecomeArguments() {
        // Path segments after the host: mailbox is the type, then 3, inbox, 12 and 345.
        XwModuleArgs args = XwModuleArgs.fromUri(Uri.parse("xworks://app/mailbox/3/inbox/12/345"));
        assertEquals("3", args.moduleId);
        assertEquals("inbox", args.getScope());
        assertEquals(12L, args.getFolderIdValue());
        assertEquals("345", args.getMessageId());
    }

    @Test
    public void missingSegmentsAreEmptyAndParseAsZero() {
        // Only the type segment follows the host.
        XwModuleArgs args = XwModuleArgs.fromUri(Uri.parse("xworks://xworks365/mailbox"));
        assertEquals("", args.moduleId);
        assertEquals("", args.getFolderId());
        assertEquals(0L, args.getFolderIdValue());
    }
}
