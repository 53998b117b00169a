package app.subscription;

import android.content.Context;

import api.request.ApiOperation;
import app.push.PushTokenHelper;

/**
 * Client to request, update or remove subscriptions.
 * Executes a request on the cloud API to add, update or remove a subscription
 * and reports the result to the registered callback.
 */
public class SubscriptionClient extends ApiOperation {

	/**
	 * Sent as the host id in every subscription payload.
	 */
	static final String HOST_ID = "YOUR_HOST_ID";

	public final PushTokenHelper registry;
	public SubscriptionCallback callback;
	/**
	 * Only stored and returned here; nothing in this client reads it.
	 */
	public boolean active;

	public SubscriptionClient(Context ctx) {
		super(ctx);
		registry = new PushTokenHelper();
	}

	public SubscriptionCallback getCallback() {
		return callback;
	}

	public PushTokenHelper getRegistry() {
		return registry;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * The token becomes the subscriber id of the request. Work runs through submitTask, and the
	 * result is posted back through the main handler.
	 */
	public void requestSubscription(SubscriptionAction action, String token, String... topics) {
		submitTask(new SubscriptionTask(this, action, token, topics));
	}

	public void setCallback(SubscriptionCallback callback) {
		this.callback = callback;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public enum SubscriptionAction {
		SUBSCRIBE, UPDATE_SUBSCRIPTION, UNSUBSCRIBE
	}

}
