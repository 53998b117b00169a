/*
 * Sends the request described by ApiRequest over HttpURLConnection on the calling worker thread
 * and turns the JSON reply into a result through the subclass's parseResponse. The request body is
 * either the byte array or an existing file; a file is streamed in 2048-byte chunks and progress
 * is posted through postResult. Any non-success reply and any exception leave call() as a
 * RequestException, and TaskExecutor reports its message to the callback.
 */
package app.request;

import android.content.Context;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpRequest extends ApiRequest {

    /**
     * Last percent computed during a file upload, kept so the same value is not handled twice in a
     * row.
     */
    public long progress;

    public HttpRequest(String name, Context context) {
        super(name, context);
    }

    @Override
    public Object call() {
        URL url;
        HttpURLConnection urlConnection = null;
        DataOutputStream outputStream = null;
        InputStream inputStream;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        InputStream inputBytes = null;

        Object result = null;
        String line;
        try {
            // A file that is null or does not exist is ignored, and the request is then sent
            // without it.
            if (file != null && file.exists()) {
                inputBytes = new FileInputStream(file);
            }

            url = new URL(this.url);

            urlConnection = new http.HttpRequest(url).openConnection(method);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setAllowUserInteraction(false);
            urlConnection.setRequestProperty("Accept", accept);

            if (contentType != null) {
                urlConnection.setRequestProperty("Content-Type", contentType);
            }

            // A file request replaces any contentType set earlier with the type guessed from the
            // stream's first bytes.
            if (inputBytes != null) {
                urlConnection.setRequestProperty("Content-Type", URLConnection.guessContentTypeFromStream(inputBytes));
            }

            // Applied after Accept and Content-Type, so an entry in the header map overrides both.
            // Each key and value must be a String, otherwise the cast fails and call() ends with a
            // RequestException.
            for (Object o : headers.entrySet()) {
                Map.Entry kv = (Map.Entry) o;
                urlConnection.setRequestProperty((String) kv.getKey(), (String) kv.getValue());
            }

            // The body wins when both a body and a file are set. The file length is taken from
            // available() before anything is read, and with neither set the length is 0, output is
            // disabled, and Content-Length is sent as 0.
            long postDataLength = body != null ? body.length : inputBytes != null ? inputBytes.available() : 0;

            urlConnection.setDoOutput(postDataLength > 0);
            urlConnection.setRequestProperty("Content-Length", String.valueOf(postDataLength));

            if (postDataLength > 0 && body != null) {
                outputStream = new DataOutputStream(urlConnection.getOutputStream());
                outputStream.write(body);
                outputStream.flush();
            } else if (postDataLength > 0 && inputBytes != null) {
                outputStream = new DataOutputStream(urlConnection.getOutputStream());

                // Upload the file in chunks and report progress in steps of 5 percent
                int bufferSize = 2048;
                // The body field is reused as the chunk buffer, so after an upload it holds this
                // 2048-byte array.
                body = new byte[bufferSize];
                long bytesAvailable = inputBytes.available();
                long numBytesToRead = Math.min(bytesAvailable, bufferSize);
                long numBytesRead = inputBytes.read(body, 0, (int) numBytesToRead);

                long totalBytesRead = 0;

                while (numBytesRead > 0) {
                    outputStream.write(body, 0, (int) numBytesToRead);

                    totalBytesRead += numBytesRead;
                    long totalBytes = inputBytes.available();

                    bytesAvailable = totalBytes;
                    numBytesToRead = Math.min(bytesAvailable, bufferSize);
                    numBytesRead = inputBytes.read(body, 0, (int) numBytesToRead);

                    // postDataLength is the file size taken before the upload, so the percent
                    // reaches 100 on the last chunk; the increment then lifts it above 100, so the
                    // bounds check keeps it from being posted.
                    int currentPercent = (int) (((float) totalBytesRead / (float) postDataLength) * 100);
                    currentPercent++;

                    // Example: a floor of 19 percent becomes 20 and is posted, while a floor of 20
                    // becomes 21 and is skipped. Posted values are therefore multiples of 5 from 0
                    // to 95.
                    if (progress != currentPercent) {
                        progress = currentPercent;

                        if (currentPercent < 100 && currentPercent >= 0 && currentPercent % 5 == 0) {
                            postResult(currentPercent);
                        }
                    }
                }

                outputStream.flush();
                inputBytes.close();
            }

            final int httpResult = urlConnection.getResponseCode();
            final StringBuilder output = new StringBuilder();

            // Any status other than 200 is read from the error stream, so the server's error JSON
            // can still be parsed.
            if (httpResult == HttpURLConnection.HTTP_OK) {
                inputStream = urlConnection.getInputStream();
            } else {
                inputStream = urlConnection.getErrorStream();
            }

            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader, 2048);

            // Lines are joined without their line breaks; this is harmless for JSON, which the
            // next step expects.
            while ((line = bufferedReader.readLine()) != null) {
                output.append(line);
            }

            String resultLine = output.toString();
            JSONObject jsonResponse = null;

            try {
                // A reply that is not a JSON object leaves jsonResponse null, and that case falls
                // into the error branch below.
                jsonResponse = new JSONObject(resultLine);
            } catch (JSONException e) {
                e.printStackTrace();
            }


            // Success needs status 200, a parsed object, a "state" that is not ERROR (a missing
            // one counts as empty), and a "status" of OK (a missing one counts as OK), all
            // compared case-insensitively.
            if (httpResult == HttpURLConnection.HTTP_OK && jsonResponse != null &&
                    !jsonResponse.optString("state", "").equalsIgnoreCase("ERROR") &&
                    (jsonResponse.optString("status", "OK").equalsIgnoreCase("OK"))) {
                result = parseResponse(jsonResponse);
            } else {
                JSONObject error = jsonResponse == null? null : jsonResponse.optJSONObject("error");
                // The code comes from error.code when an "error" object exists, otherwise from
                // "state". It is null when the reply was not JSON at all.
                String errorCode = error == null? (jsonResponse == null? null : jsonResponse.optString("state", null)) : error.optString("code", null);
                throw new RequestException(errorCode != null ? errorCode : null);
            }
        } catch (Exception e) {
            // This also catches the RequestException thrown just above and wraps it again, so the
            // outer message is still the server's error code.
            throw new RequestException(e.getMessage(), e);
        } finally {
            // Close all streams
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Closing the buffered reader also closes the reader and response stream beneath it.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public abstract Object parseResponse(JSONObject json);
}
