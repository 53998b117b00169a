/*
 * Sends one HTTP request and collects the whole response body as bytes, in one of two modes. In
 * mode 0 the encoded body goes to a NetworkRequestTask on the AsyncTask thread pool, which later
 * reports through the NetworkCallback listener on the main thread while execute returns null at
 * once. In mode 1 a Callable is submitted to the shared TaskExecutor, and the caller blocks up to
 * 300 seconds for the bytes. The url, method, mode, headers and payload or body fields must be set
 * before execute. In mode 1, responseCode holds the last status and is set to 408 when the socket
 * times out.
 */
package api.request;

import android.os.AsyncTask;

import app.core.AppLog;

import http.HttpRequest;

import entity.RequestBody;
import entity.ResponseHandler;
import progress.ProgressListener;
import encoding.PayloadEncoder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class NetworkRequest {
    public int method;
    public int mode;
    public int responseCode;
    public String url;
    public NetworkCallback listener;
    public Map headers;
    public RequestBody payload;
    public JSONObject body;
    public Future future;
    public NetworkRequestTask asyncTask;

    public void setListener(NetworkCallback listener) {
        this.listener = listener;
    }

    public void setHeaders(Map headers) {
        this.headers = headers;
    }

    public void setPayload(RequestBody payload) {
        this.payload = payload;
    }

    public void setResponseHandler(ResponseHandler responseHandler) {

    }

    public void setProgressListener(ProgressListener progressListener) {

    }

    public void setBody(JSONObject body) {
        this.body = body;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * In mode 0 the AsyncTask is cancelled with interruption; otherwise the mode 1 Future is
     * cancelled if one exists. Before execute has run both are null, and nothing happens.
     */
    public void cancelRequest() {
        if (mode == 0 && asyncTask != null) {
            asyncTask.cancel(true);
        } else if (future != null) {
            future.cancel(true);
        }
    }

    /**
     * Wraps execute and prints and swallows every exception. A null result therefore covers all of
     * these alike: no URL, mode 0, an unknown mode, a timeout, or any failure.
     */
    public byte[] send() {
        byte[] result = null;

        try {
            result = execute();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public byte[] execute() throws IOException, InterruptedException, ExecutionException, TimeoutException {
        // Without a URL nothing is sent and no listener callback ever fires.
        if (url == null) {
            return null;
        }

        byte[] data = null;

        // The payload takes priority over body, and a JSONObject body is wrapped as a UTF-8
        // RequestBody before encoding. With neither, data stays null. These bytes are handed only
        // to the mode 0 task, because mode 1 encodes again inside its Callable.
        if (payload != null) {
            data = PayloadEncoder.encode(payload);
        } else if (body != null) {
            RequestBody requestBody = new RequestBody(body.toString(), "UTF-8");
            data = PayloadEncoder.encode(requestBody);
        }

        // Mode 0 runs on an AsyncTask and reports through the listener, mode 1 blocks for the result
        if (mode == 0) {
            asyncTask = new NetworkRequestTask(this, url, headers);
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
        } else if (mode == 1) {
            future = TaskExecutor.getInstance().submit(new Callable<byte []>() {
                @Override
                public byte[] call() {
                    byte[] result = null;

                    URL httpUrl = null;

                    try {
                        HttpURLConnection connection;
                        httpUrl = new URL(url);
                        HttpRequest httpRequest = new HttpRequest(httpUrl);

                        // Method codes 1 to 4 map to POST, PUT, PATCH and DELETE. Code 0 and any
                        // other value fall back to GET.
                        switch (method) {
                            case 1:
                                connection = httpRequest.openConnection("POST");
                                break;
                            case 2:
                                connection = httpRequest.openConnection("PUT");
                                break;
                            case 3:
                                connection = httpRequest.openConnection("PATCH");
                                break;
                            case 4:
                                connection = httpRequest.openConnection("DELETE");
                                break;
                            default:
                                connection = httpRequest.openConnection("GET");
                                break;
                        }

                        connection.setDoInput(true);
                        connection.setUseCaches(false);
                        connection.setAllowUserInteraction(false);

                        // Missing headers are treated as an empty set.
                        Set set = (headers == null) ? Collections.emptySet() : headers.entrySet();
                        Iterator iterator = set.iterator();

                        while(iterator.hasNext()) {
                            Map.Entry entry = (Map.Entry) iterator.next();
                            // Keys and values are cast to String, so a map holding other types
                            // throws ClassCastException. The outer catch logs it, and the result
                            // stays null.
                            connection.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
                        }

                        byte[] data = getPayloadToSend();
                        long datalen = (data == null) ? 0 : data.length;
                        // Output is enabled only when there are bytes to write. Content-Length is
                        // always sent, as 0 for an empty body.
                        connection.setDoOutput((datalen > 0) ? true : false);

                        connection.setRequestProperty("Content-Length", String.valueOf(datalen));

                        InputStream inputStream;

                        if (datalen > 0) {
                            DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
                            writer.write(data);
                            writer.flush();
                        }

                        // getResponseCode completes the exchange and reads the status line, so it
                        // has to come after the body is written.
                        responseCode = connection.getResponseCode();

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        // Non-2xx responses are read from the error stream, so the server's error
                        // body is still returned as the result.
                        if (responseCode >= 200 && responseCode < 300) {
                            inputStream = connection.getInputStream();
                        } else {
                            inputStream = connection.getErrorStream();
                        }

                        byte[] byte_data = new byte[2048];
                        int read;

                        // Copies in 2048-byte chunks until read reports the end; a 5000-byte body
                        // takes reads of 2048, 2048 and 904.
                        while ((read = inputStream.read(byte_data)) > 0) {
                            baos.write(byte_data, 0, read);
                        }

                        result = baos.toByteArray();

                        baos.close();
                        inputStream.close();
                    } catch (SocketTimeoutException ste) {
                        ste.printStackTrace();
                        responseCode = 408;
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.logDebugWithThrowable(getClass(), e.getMessage(), e);
                    }

                    return result;
                }

                // Repeats the encoding from execute on the worker thread, reading the outer
                // payload and body fields at call time.
                private byte[] getPayloadToSend() {
                    byte[] result = null;

                    if (payload != null) {
                        result = PayloadEncoder.encode(payload);
                    } else if (body != null) {
                        RequestBody requestBody = new RequestBody(body.toString(), "UTF-8");
                        result = PayloadEncoder.encode(requestBody);
                    }

                    return result;
                }
            });

            // Blocks the calling thread for up to 300 seconds. On expiry a TimeoutException
            // propagates to the caller, and the submitted task is not cancelled by this call.
            return (byte[]) future.get(300, TimeUnit.SECONDS);
        }

        return null;
    }

    /**
     * Holds its NetworkRequest only through a WeakReference, so a discarded request can be
     * collected while the task is pending. The url and headers are captured at construction, so
     * later setUrl or setHeaders calls on the owner do not affect a running task.
     */
    public class NetworkRequestTask extends AsyncTask<byte[], Void, byte[]> {
        public final String url;
        public final Map headers;
        public int responseCode;
        public WeakReference<NetworkRequest> ownerRef;

        public NetworkRequestTask(NetworkRequest networkRequest, String url, Map headers) {
            this.url = url;
            this.headers = headers;
            ownerRef = new WeakReference<>(networkRequest);
        }

        @Override
        public byte[] doInBackground(byte[]... bytes) {
            NetworkRequest networkRequest = ownerRef.get();

            // If the owner has been collected, the task cancels itself, so onCancelled runs
            // instead of onPostExecute.
            if (networkRequest == null) {
                this.cancel(true);

                return null;
            }

            // The encoded body arrives as the first execute argument; a missing or empty argument
            // list means no body.
            byte[] data = (bytes == null || bytes.length == 0) ? null : bytes[0];

            try {
                URL httpUrl = new URL(url);
                HttpRequest httpRequest = new HttpRequest(httpUrl);

                // Only GET and POST are used on this path: method 0 is GET, and every other code,
                // including 2 to 4, becomes POST.
                HttpURLConnection connection = httpRequest.openConnection(networkRequest.method == 0 ? "GET" : "POST");

                connection.setDoInput(true);
                connection.setUseCaches(false);
                connection.setAllowUserInteraction(false);

                if (headers != null) {
                    Set set = headers.entrySet();
                    Iterator iterator = set.iterator();

                    while(iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        connection.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
                    }
                }

                // For GET the body is dropped even if one was encoded; method 0 with a 100-byte
                // body sends Content-Length 0 and writes nothing.
                long datalen = (data == null || networkRequest.method == 0) ? 0 : data.length;
                connection.setDoOutput((datalen > 0) ? true : false);

                connection.setRequestProperty("Content-Length", String.valueOf(datalen));

                InputStream inputStream;

                if (datalen > 0) {
                    DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
                    writer.write(data);
                    writer.flush();
                }

                // The status is kept on the task, not on the owner, and onPostExecute reads it
                // from here.
                responseCode = connection.getResponseCode();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                if (responseCode >= 200 && responseCode < 300) {
                    inputStream = connection.getInputStream();
                } else {
                    inputStream = connection.getErrorStream();
                }

                byte[] byte_data = new byte[2048];
                int read;

                while ((read = inputStream.read(byte_data)) > 0) {
                    baos.write(byte_data, 0, read);
                }

                byte[] result = baos.toByteArray();

                baos.close();
                inputStream.close();
                return result;
            } catch (SocketTimeoutException ste) {
                ste.printStackTrace();
                responseCode = 408;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public void onPostExecute(byte[] bytes) {
            NetworkRequest owner = ownerRef.get();

            if (owner == null) {
                return;
            }

            NetworkCallback requestListener = owner.listener;

            if (requestListener == null) {
                return;
            }

            // Null bytes mean no response body was read, so onError gets a null body together with
            // the code recorded so far.
            if (bytes == null) {
                requestListener.onError(owner, null, responseCode);
            } else {
                // Any 2xx counts as success and reads the normal stream.
                if (responseCode >= 200 && responseCode < 300) {
                    requestListener.onSuccess(owner, bytes, responseCode);
                } else {
                    requestListener.onError(owner, bytes, responseCode);
                }
            }
        }
    }

    /**
     * Both callbacks receive the originating request. In onError the body is null when nothing was
     * read, and otherwise holds the bytes from the error stream.
     */
    public interface NetworkCallback {
        void onSuccess(NetworkRequest request, byte[] body, int responseCode);
        void onError(NetworkRequest request, byte[] body, int responseCode);
    }
}
