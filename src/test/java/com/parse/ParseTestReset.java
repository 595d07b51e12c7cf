package com.parse;

import android.content.Context;

import com.pririnor.slangger.R;

import java.io.IOException;

/**
 * Parse keeps static state across Robolectric tests, so the next Application.onCreate would fail
 * with "ParsePlugins is already initialized". Tests call reset() after each test.
 */
public class ParseTestReset {

    public static void reset() {
        try {
            Parse.destroy();
        } catch (NullPointerException e) {
            // ParseCommandCache.onDestroy without a command cache
        }
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
        ParseRequest.setDefaultInitialRetryDelay(ParseRequest.DEFAULT_INITIAL_RETRY_DELAY);
    }

    /**
     * Starts Parse again as the app does, but every file upload fails as it does without a
     * network, and its retries come at once.
     */
    public static void failFileUploads(Context pContext) {
        reset();
        ParseRequest.setDefaultInitialRetryDelay(1);
        Parse.initialize(new Parse.Configuration.Builder(pContext)
                .applicationId(pContext.getString(R.string.parse_application_id))
                .clientKey(pContext.getString(R.string.parse_client_key))
                .server(pContext.getString(R.string.parse_server_url))
                .addNetworkInterceptor(pChain -> {
                    if (pChain.getRequest().getUrl().contains("/files/")) {
                        throw new IOException("no network");
                    }
                    return pChain.proceed(pChain.getRequest());
                })
                .build());
    }
}
