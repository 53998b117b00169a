/*
 * Filter kinds that search can combine with a text query.
 */
package app.ui.messages;

public enum MessageFilter {
	UNREAD, FLAGGED
}
