package com.parse;

import java.lang.reflect.Field;

/**
 * Parse keeps its state in statics and refuses a second initialize in one JVM; each test's
 * application initializes it again, so the state is dropped after each test. The command cache
 * is dropped unclosed: its connectivity listener is never set up under Robolectric.
 */
public class ParseReset {

    public static void reset() throws Exception {
        Field queue = Parse.class.getDeclaredField("eventuallyQueue");
        queue.setAccessible(true);
        queue.set(null, null);
        Parse.destroy();
    }
}
