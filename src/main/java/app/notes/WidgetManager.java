package app.notes;

import android.content.Context;
import android.os.AsyncTask;

import api.request.ApiRequest;
import api.request.RequestManager;

import app.auth2.SessionManager;
import app.core.AppLog;
import app.sync2.ApplySyncTask;
import app.jalrerex.WidgetTable;

import de.almelor.project.android.xworks.components.notes.cache.XwWidget;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WidgetManager {

	/**
	 * Runs widget operations on background tasks and hands each built request to the request
	 * manager; one listener per instance.
	 */
	public static class WidgetActions {
		public List widgets;
		public WidgetCallback listener;
		
		public RequestManager service;
		public Context context;

		public WidgetActions(RequestManager service, Context context) {
			this.service = service;
			this.context = context;
		}

		/**
		 * Gets the widgets of the current delete or move operation
		 *
		 * @return the list with the items which should be serialized
		 */
		public static List getWidgets(WidgetActions wa) {
			return wa.widgets;
		}

		/**
		 * Serialize all widget items to json and deletes them on the server
		 *
		 * @param items the list with the items which should be serialized
		 */
		public void deleteWidgets(List items) {
			// The list is stored on the instance and taken by the task when it is created, so each
			// delete or move sends its own items.
			this.widgets = items;
			new DeleteWidgetsTask().execute(new Void[0]);
		}

		/**
		 * Requests a specific widget item from the server.
		 */
		public void fetchWidget(long id, long parentId) {
			new FetchWidgetTask().execute(new Long[]{id, parentId});
		}

		/**
		 * Processes the given json object in the background and notifies the
		 * listener when done
		 *
		 * @param jsonObj the object which should be processed
		 */
		public void submitJson(JSONObject jsonObj) {
			if(jsonObj == null) {
				return;
			}
			
			JsonSubmitTask jsonSubmitTask = new JsonSubmitTask(context);
			// Uses the thread pool so several submits can run in parallel instead of queuing on
			// the serial default executor.
			jsonSubmitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[]{jsonObj});
		}

		/**
		 * Processes the given json object in the background and notifies the
		 * listener when done
		 *
		 * @param jsonObj the object which should be processed
		 */
		public void removeJson(JSONObject jsonObj) {
			if(jsonObj == null) {
				return;
			}
			
			JsonRemoveTask jsonSubmitTask = new JsonRemoveTask(context);
			// Same parallel executor as submit.
			jsonSubmitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new JSONObject[]{jsonObj});
		}

		/**
		 * Loads the configuration for a selected widget.
		 */
		public void loadConfig(long id, int source) {
			// Type 1 is the default configuration type.
			loadConfigWithType(id, source, 1);
		}

		/**
		 * Loads the configuration for a selected widget.
		 */
		public void loadConfigWithType(long id, int source, int type) {
			new LoadConfigTask(source, type).execute(new Long[]{id});
		}

		/**
		 * Serialize all widget items to json and requests moving them into the
		 * given folder on the server
		 *
		 * @param items the list with the items which should be serialized
		 */
		public void moveWidgets(List items, long destFolderId) {
			this.widgets = items;
			// Folder id travels as the task parameter while the items are taken from the list
			// field when the task is created.
			new MoveWidgetsTask().execute(new Long[]{destFolderId});
		}

		/**
		 * Sets the event listener that's notified whenever a process operation
		 * is finished. Each instance of this class can
		 * only manage one listener reference at a time.
		 */
		public void setListener(WidgetCallback l) {
			listener = l;
		}
		
		public class DeleteWidgetsTask extends AsyncTask {
			private final List taskWidgets = widgets;

			@Override
			public void onPreExecute() {}

			@Override 
			public ApiRequest doInBackground(Object[] params) {
				return deleteWidgetsInBackground((Void[])params);
			}

			@Override 
			public void onPostExecute(Object result) {
				deliverResult((ApiRequest)result);
			}

			public ApiRequest deleteWidgetsInBackground(Void[] ids) {
				ApiRequest req = null;

				try {
					JSONObject body = new JSONObject();
					JSONArray itemListJson = new JSONArray();

					// Each entry carries the widget id and, as its type, the sort order.
					for(int i = 0; i < taskWidgets.size(); i++) {
						JSONObject itemJson = new JSONObject();
						// write item id
						itemJson.put("id", ((XwWidget)taskWidgets.get(i)).getId());
						// write item type
						itemJson.put("type", ((XwWidget)taskWidgets.get(i)).getSortOrder());
						itemListJson.put(itemJson);
					}

					// write json array into json object
					body.put("idList", itemListJson);

					// The request is only created after the body has been built; a JSON failure
					// logs and returns null, and nothing is sent.
					req = ApiRequest.deleteWidgetListRequest();
					req.setBody(body);
				} catch(JSONException ex) {
					AppLog.logDebugWithThrowable(WidgetManager.class, "DeleteWidgetlistTask", ex);
				}
				return req;
			}

			public void deliverResult(ApiRequest result) {
				if(result != null) {
					service.execute(result);
				}
			}
		}
		
		public class FetchWidgetTask extends AsyncTask {

			@Override 
			public ApiRequest doInBackground(Object[] params) {
				return fetchWidgetInBackground((Long[])params);
			}

			@Override 
			public void onPostExecute(Object result) {
				deliverResult((ApiRequest)result);
			}

			public ApiRequest fetchWidgetInBackground(Long[] params) {
				// Parameters are the widget id then its parent id, in the order fetchWidget packs
				// them.
				return ApiRequest.widgetRequest(params[0], params[1]);
			}

			public void deliverResult(ApiRequest result) {
				if(result != null) {
					service.execute(result);
				}
			}
		}
		
		/**
		 * Asynchronous task that processes a json object and notifies the
		 * listener when done.
		 */
		public class JsonSubmitTask extends ApplySyncTask {

			public JsonSubmitTask(Context context) {
				super(context);
			}

			/**
			 * The result array is not inspected; the listener is only told that the submit
			 * finished.
			 */
			public void onResultReceived(JSONArray items) {
				// notify parent if listener available
				if(listener != null) {
					listener.onJsonSubmitted();
				}
			}

			@Override
			public void onPostExecute(JSONArray result) {
				onResultReceived(result);
			}
		}
		
		/**
		 * Asynchronous task that processes a json object and notifies the
		 * listener when done.
		 */
		public class JsonRemoveTask extends ApplySyncTask {

			public JsonRemoveTask(Context context) {
				super(context);
			}

			public void onResultReceived(JSONArray items) {
				// notify parent if listener available
				if(listener != null) {
					listener.onJsonRemoved();
				}
			}

			@Override
			public void onPostExecute(JSONArray result) {
				onResultReceived(result);
			}
		}
		
		public class LoadConfigTask extends AsyncTask {
			public int source;
			public int configType;

			public LoadConfigTask(int source, int configType) {
				super();
				this.source = source;
				this.configType = configType;
			}

			@Override
			public ApiRequest doInBackground(Object[] params) {
				return loadConfigData((Long[])params);
			}

			@Override 
			public void onPostExecute(Object result) {
				deliverConfig((ApiRequest)result);
			}

			public ApiRequest loadConfigData(Long[] params) {
				// A null request skips body building and is returned as null, so nothing is
				// executed.
				final ApiRequest req = ApiRequest.widgetListRequest(params[0], configType);
				if(req != null) {
					JSONObject body = new JSONObject();
					// Locally cached checksums for this user, id and source are sent so the server
					// can compare them; requires a signed-in user.
					ArrayList sel = WidgetTable.queryChecksums(SessionManager.getCurrentUser().getId(), params[0], source);

					try {
						JSONArray idList = new JSONArray();
						for(int i = 0; i < sel.size(); i++) {
							JSONObject jsonObj = new JSONObject();
							jsonObj.put("id", ((XwWidget)sel.get(i)).getId());
							// The subtitle field holds the checksum here.
							jsonObj.put("checksum", ((XwWidget)sel.get(i)).getChecksum());
							idList.put(jsonObj);
						}
						body.put("idList", idList);
						req.setBody(body);
					} catch(JSONException ex) {
						AppLog.logDebugWithThrowable(WidgetManager.class, "LoadConfigurationTask", ex);
					}
				}
				return req;
			}

			public void deliverConfig(ApiRequest result) {
				if(result != null) {
					service.execute(result);
				}
			}
		}
		
		public class MoveWidgetsTask extends AsyncTask {
			private final List taskWidgets = widgets;
			@Override
			public void onPreExecute() {}

			@Override 
			public ApiRequest doInBackground(Object[] params) {
				return moveWidgetsInBackground((Long[])params);
			}

			@Override 
			public void onPostExecute(Object result) {
				deliverResult((ApiRequest)result);
			}

			public ApiRequest moveWidgetsInBackground(Long[] id) {
				ApiRequest req = null;

				try {
					JSONObject body = new JSONObject();
					JSONArray itemListJson = new JSONArray();

					for(int i = 0; i < taskWidgets.size(); i++) {
						JSONObject itemJson = new JSONObject();
						// write item id
						itemJson.put("id", ((XwWidget)taskWidgets.get(i)).getId());
						// write item type
						itemJson.put("type", ((XwWidget)taskWidgets.get(i)).getSortOrder());
						itemListJson.put(itemJson);
					}

					// write json array into json object
					body.put("widgetList", itemListJson);

					// add desired folder id
					body.put("folderId", id[0]);

					req = ApiRequest.moveWidgetListRequest();
					req.setBody(body);
				} catch(JSONException ex) {
					AppLog.logDebugWithThrowable(WidgetManager.class, "MoveWidgetlistTask", ex);
				}
				return req;
			}

			public void deliverResult(ApiRequest result) {
				if(result != null) {
					service.execute(result);
				}
			}
		}
	}
}
