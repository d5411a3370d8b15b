/*
 * Sends a QueryEntity as a JSON POST to ThemeSettings.backendUrl and parses the reply into a
 * QueryResponseEntity, using one Gson instance in both directions and one OkHttpClient per
 * service. The call runs synchronously on the calling thread. A missing URL and any thrown
 * failure, whether network or parsing, both end in a new, empty QueryResponseEntity instead of an
 * exception.
 */
package app.voice.net;

import android.util.Log;

import de.garvatia.cui.bean.QueryEntity;
import de.garvatia.cui.bean.QueryResponseEntity;

import app.resources.ThemeSettings;

import com.google.gson.Gson;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.IOException;

public class QueryService {
    public final OkHttpClient  httpClient;
    public final Gson gson;

    public final MediaType jsonMediaType;

    public QueryService() {
        gson = new Gson();

        httpClient = new OkHttpClient();
        jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    }

    public QueryResponseEntity sendQuery(final QueryEntity query) {

        try {
            // ThemeSettings.backendUrl is used as the request URL; without it no request is sent.
            if (ThemeSettings.backendUrl == null || ThemeSettings.backendUrl.equals("")) {
                Log.e(QueryService.class.toString(), "Could not find the server url. Have you set it via the VoiceAssistantConfiguration?");
                return new QueryResponseEntity();
            }

            // The query is serialized with the shared Gson and posted as a body with the JSON
            // media type built in the constructor.
            final Request.Builder builder = new Request.Builder().url(ThemeSettings.backendUrl);
            final String requestJson = gson.toJson(query);
            final RequestBody body = RequestBody.create(jsonMediaType, requestJson);
            builder.post(body);

            final Request request = builder.build();

            // execute() blocks the calling thread until the reply arrives, so on Android this must
            // run off the main thread; try-with-resources closes the response afterwards.
            try (final Response response = httpClient.newCall(request).execute()) {

                // An unsuccessful status is only logged; the body is still parsed
                if (!response.isSuccessful())
                    Log.e(QueryService.class.toString(), "Error sending voice assistant query", new IOException("Unexpected code " + response));

                // Worked case: a 500 reply with a JSON error body is logged above and then parsed
                // here like any other reply.
                final String bodyString = response.body().string();

                return gson.fromJson(bodyString, QueryResponseEntity.class);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // This line is reached only after a caught Throwable, so callers cannot tell a failed call
        // from an empty result.
        return new QueryResponseEntity();
    }
}
