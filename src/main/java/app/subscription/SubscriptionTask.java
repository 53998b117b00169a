/*
 * Builds and synchronously sends one subscribe, update or unsubscribe request, then posts the
 * outcome to the owning client's callback through the client's main handler. It needs a signed-in
 * user with a positive id and an owner that is still reachable; if either is missing it returns
 * without any callback. The JSON payload carries the host id, the subscriber id and the device
 * name, plus a topic map for subscribe and update. A response whose state is not SUCCESS becomes
 * an error code, and a JSON failure is reported as E_UNKNOWN_ERROR.
 */
package app.subscription;

import api.request.ApiRequest2;

import app.auth2.SessionManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionTask implements Callable<Void> {

	/**
	 * Held weakly so a queued task does not keep the client alive; once the client is collected,
	 * the task ends without a callback.
	 */
	public final WeakReference<SubscriptionClient> ownerRef;
	public final String[] types;
	public final String subscriberId;
	public SubscriptionClient.SubscriptionAction action;

	public SubscriptionTask(SubscriptionClient owner, SubscriptionClient.SubscriptionAction action, String subscriberId, String... types) {
		this.ownerRef = new WeakReference<>(owner);
		this.action = action;
		this.subscriberId = subscriberId;
		this.types = types;
	}

	@Override
	public Void call() {
		// No signed-in user maps to id 0, which the check below rejects just like a missing owner.
		long accountId = (SessionManager.getCurrentUser() == null) ? 0 : SessionManager.getCurrentUser().getId();
		SubscriptionClient owner = ownerRef.get();

		if (accountId <= 0 || owner == null) {
			return null;
		}
		// Null types become an empty array, so the topic loops below run zero times.
		String[] types = (this.types != null && this.types.length > 0) ? this.types : new String[]{};
		// action is a field, so after this change the callback reports UNSUBSCRIBE for such a
		// request.
		if (action == SubscriptionClient.SubscriptionAction.UPDATE_SUBSCRIPTION && types.length == 0) {
			// An update without types is sent as an unsubscribe
			action = SubscriptionClient.SubscriptionAction.UNSUBSCRIBE;
		}


		JSONObject payload = new JSONObject();
		JSONObject host = new JSONObject();

		try {
			host.put("hostId", SubscriptionClient.HOST_ID);     // Host credentials
			payload.put("host", host);

			payload.put("uniqueId", subscriberId);
			payload.put("friendlyName", owner.getRegistry()
					.getDeviceName(owner.getContext()));            // Device info

			ApiRequest2.RequestBuilder request = ApiRequest2.newBuilder(owner.getContext());

			switch (action) {
				case SUBSCRIBE:
					// Topics "a" and "b" produce {"a":[],"b":[]}.
					JSONObject topicMap = new JSONObject();
					for (String topic : types) {
						topicMap.put(topic, new JSONArray());    // Topic without payload
					}
					payload.put("types", topicMap);            // List of topics
					request = request.registerNotify(payload);
					break;
				case UPDATE_SUBSCRIPTION:   // Replace 'types'
					topicMap = new JSONObject();
					for (String topic : types) {
						topicMap.put(topic, new JSONArray());    // Topic without payload
					}
					payload.put("types", topicMap);            // List of topics
					request = request.updateNotify(payload);
					break;
				case UNSUBSCRIBE:           // Unsubscribe completely
					// No types key is sent; the payload identifies only the host, the subscriber
					// and the device.
					request = request.unregisterNotify(payload);
					break;
			}
			// The default token and logging are applied after the action-specific method,
			// whichever action was chosen.
			request = request
					.withDefaultToken()
					.enableLogging();

			// Blocks until the response arrives; a response that is not a JSONObject, or has no
			// state, leaves error null, which the callback receives as no error.
			Object response = request.build().executeSync();
			String error = null;

			// Check the response state for an error
			if (response instanceof JSONObject && !((JSONObject)response).isNull("state")) {
				if (!((JSONObject)response).getString("state").equalsIgnoreCase("SUCCESS")) {
					JSONObject json = ((JSONObject)response).optJSONObject("error");
					// A missing error object or code falls back to E_UNKNOWN_ERROR.
					error = (json != null) ? json.optString("code", "E_UNKNOWN_ERROR") : "E_UNKNOWN_ERROR";
				}
			}

			// The lambda below can capture only an effectively final local.
			final String fnError = error;

			// The callback runs through the client's main handler, not on the thread running call.
			owner.getMainHandler().post(() -> deliverResult(owner, accountId, fnError));
		} catch (JSONException e) {
			e.printStackTrace();

			// Any JSONException while building the payload or reading the state ends here and is
			// reported as E_UNKNOWN_ERROR.
			owner.getMainHandler().post(() -> deliverError(owner, accountId));
		}

		return null;
	}

	public final void deliverResult(SubscriptionClient client, long accountId, String errorCode) {
		// The callback is read when the posted task runs, so whichever callback is set at that
		// moment receives the result.
		client.getCallback().onSubscriptionResult(action, accountId, types, errorCode);
	}

	public final void deliverError(SubscriptionClient client, long accountId) {
		client.getCallback().onSubscriptionResult(action, accountId, types, "E_UNKNOWN_ERROR");
	}

}
