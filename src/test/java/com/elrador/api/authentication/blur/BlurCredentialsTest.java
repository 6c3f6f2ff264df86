package com.elrador.api.authentication.blur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Map;

import org.junit.Test;

/**
 * The sign-in screen passes (null, email, password, null, email, null, null); the typed e-mail and
 * password must come out as the sign-in's username and password, and the extra fields merged
 * after them must not replace them.
 */
public class BlurCredentialsTest {

    @Test
    public void signInScreenArgumentsDeliverTypedEmailAndPassword() {
        BlurCredentials credentials = new BlurCredentials(null, "ann@example.com", "secret1", null,
                "ann@example.com", null, null);

        assertEquals("ann@example.com", credentials.getEmail());
        assertEquals("secret1", credentials.getPassword());
        Map<String, Object> info = credentials.getInfo();
        assertFalse(info.containsKey("username"));
        assertFalse(info.containsKey("password"));
        assertFalse(info.containsValue(null));
    }
}
