/*
 * Gives the result method an empty body, so subclasses need not override it.
 */
package app.subscription;

public abstract class NoOpSubscriptionCallback implements SubscriptionCallback {
	@Override
	public void onSubscriptionResult(SubscriptionClient.SubscriptionAction action, long accountId, String[] types, String errorCode) {

	}
}
