package com.pelsavio.safesync.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {
    @Test
    public void givesBackTheTextOnlyWithTheSameKey() {
        String secret = Encryption.encrypt("key one", "user@example.com");
        assertNotEquals("user@example.com", secret);
        assertEquals("user@example.com", Encryption.decrypt("key one", secret));
        assertNotEquals("user@example.com", Encryption.decrypt("key two", secret));
        assertNull(Encryption.encrypt("key one", null));
        assertNull(Encryption.decrypt("key one", null));
    }
}
