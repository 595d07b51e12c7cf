package com.parse;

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
    }
}
