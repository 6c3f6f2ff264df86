/*
 * Checks the types that Serializer and JSONReader give back. A list holding one mixed-value map is
 * serialized and deserialized. A raw JSON string is read with JSONReader. A null value makes its
 * own round trip.
 */
package com.elrador.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Values written as JSON read back with the types the callers cast to: integral numbers as Long
 * (even when an Integer was written), mutable maps and lists, JSON null as null.
 */
@RunWith(RobolectricTestRunner.class)
public class JsonSerializationTest {

    @Test
    @SuppressWarnings("unchecked")
    public void roundTripGivesLongsAndMutableContainers() {
        Map<String, Object> host = new HashMap<String, Object>();
        host.put("host", "10.0.0.2");
        // Written as an Integer. The assertion on port expects a Long back.
        host.put("port", 7800);
        host.put("length", 12.5);
        host.put("none", null);
        // Arrays.asList is fixed-size. The add on the read-back list after the assertions would
        // throw UnsupportedOperationException if the reader returned such a list.
        host.put("ids", Arrays.asList(1L, 2L));
        List<Map<String, Object>> hosts = new ArrayList<Map<String, Object>>();
        hosts.add(host);

        List<Map<String, Object>> read = (List<Map<String, Object>>) Serializer.deserialize(Serializer.serialize(hosts));

        Map<String, Object> map = read.get(0);
        assertEquals(Long.valueOf(7800), map.get("port"));
        assertEquals(12.5, (Double) map.get("length"), 0.0);
        // The key must survive with a null value, not be dropped.
        assertTrue(map.containsKey("none"));
        assertNull(map.get("none"));
        assertEquals(Arrays.asList(1L, 2L), map.get("ids"));
        // remove returns the old value and also proves the map can be changed.
        assertEquals("10.0.0.2", map.remove("host"));
        ((List<Object>) map.get("ids")).add(3L);
    }

    @Test
    public void readerTurnsServerIntegersIntoLongs() {
        Object read = new JSONReader().read("{\"server_time\":1500,\"big\":5000000000}");
        assertEquals(Long.valueOf(1500), ((Map<?, ?>) read).get("server_time"));
        // 5000000000 is above Integer.MAX_VALUE (2147483647), and 1500 fits in an int, yet both
        // must come back as Long.
        assertEquals(Long.valueOf(5000000000L), ((Map<?, ?>) read).get("big"));
    }

    @Test
    public void serializerRoundTripsNull() {
        assertNull(Serializer.deserialize(Serializer.serialize(null)));
    }
}
