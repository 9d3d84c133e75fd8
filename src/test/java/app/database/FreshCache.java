/*
 * Clears the cache singleton by reflection, initialises it again for the given context and returns
 * the new instance.
 */
package app.database;

import android.content.Context;

import java.lang.reflect.Field;

/**
 * Test helper: the cache is a process-wide singleton that outlives a test, so each test that
 * needs an empty cache opens a new one in its own data folder.
 */
public final class FreshCache {

    public static CacheDatabase open(Context context) throws ReflectiveOperationException {
        Field instance = CacheDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Passing null as the object is how reflection sets a static field, and the field must be
        // named instance.
        instance.set(null, null);
        CacheDatabase.init(context);
        return CacheDatabase.getInstance();
    }
}
