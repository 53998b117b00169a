/*
 * Receives each subscription request's outcome; a null errorCode means no error was found.
 */
package app.subscription;

public interface SubscriptionCallback {

	void onSubscriptionResult(SubscriptionClient.SubscriptionAction action, long accountId, String[] types, String errorCode);

}
