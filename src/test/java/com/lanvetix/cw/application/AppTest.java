/*
 * Checks that App exposes the Robolectric application as its context and returns the same UUID on
 * every call. Also checks that AppPreferences values written through one instance are read back
 * through a fresh instance built on the same context.
 */
package com.lanvetix.cw.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void preferencesPersistAndTheDeviceIdStays() {
        assertSame(RuntimeEnvironment.getApplication(), App.getContext());
        String uuid = App.getUUID();
        // Equal results from two calls show the id is created once and then kept.
        assertEquals(uuid, App.getUUID());

        AppPreferences prefs = App.getSelf().getAppPreferences();
        prefs.storeString("webkit_url", "http://127.0.0.1/");
        prefs.storeInteger("count", 3);
        // The boolean key is probed with containsInteger, which here only tests whether the key
        // exists.
        assertFalse(prefs.containsInteger("first_boot"));
        prefs.storeBoolean("first_boot", true);

        // A new instance over the same context reads the same stored values.
        AppPreferences reread = new AppPreferences(App.getContext());
        assertEquals("http://127.0.0.1/", reread.readString("webkit_url", null));
        assertEquals(3, reread.readInteger("count", 0));
        // A key that was never stored yields the given default, 7.
        assertEquals(7, reread.readInteger("missing", 7));
        assertTrue(reread.containsInteger("first_boot"));
        reread.remove("webkit_url");
        // Removing through one instance is visible through the other, since both use the same
        // storage.
        assertNull(prefs.readString("webkit_url", null));
    }
}
