/*
 * These tests check the per-sensor, versioned key store held by the CommonUtil singleton. Versions
 * are looked up by the highest ID at or below the requested one. The map overload replaces a
 * sensor's keys rather than merging them. A concurrent writer must never leave a reader without a
 * key. Because the singleton is shared, each test uses its own sensor IDs.
 */
package com.me.itomagent.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.NavigableMap;
import java.util.TreeMap;
import org.junit.jupiter.api.Test;

class CommonUtilTest {

    @Test
    void encryptionKeysAreVersionedPerSensor() {
        CommonUtil util = CommonUtil.getInstance();
        util.addEncyptionKeys(11, "p1", "s1", 1, 1);
        util.addEncyptionKeys(12, "q2", "t2", 2, 2);
        util.addEncyptionKeys(11, "p5", "s5", 5, 5);

        // The latest ID follows the largest ID, not the order of insertion.
        assertEquals(Long.valueOf(5), util.getLatestServerEncryptionKeyID(11));
        assertEquals(Long.valueOf(5), util.getLatestPollerEncryptionKeyID(11));
        assertEquals("p5", util.getRCEncryptionKey(11));
        // ID 3 has no exact key, so the floor is taken: 1 gives "s1". Likewise ID 4 for poller
        // gives "p1".
        assertEquals("s1", util.getServerEncryptionKey(11, 3));
        assertEquals("p1", util.getPollerEncryptionKey(11, 4));
        // Sensor 11's ID-5 keys don't leak into sensor 12. ID 9 falls back to sensor 12's only
        // version, ID 2.
        assertEquals("t2", util.getServerEncryptionKey(12, 9));
        assertEquals("q2", util.getRCEncryptionKey(12));

        // An unknown sensor yields null from every getter, not an exception.
        assertNull(util.getRCEncryptionKey(99));
        assertNull(util.getServerEncryptionKey(99, 1));
        assertNull(util.getPollerEncryptionKey(99, 1));
        assertNull(util.getLatestServerEncryptionKeyID(99));
        assertNull(util.getLatestPollerEncryptionKeyID(99));

        NavigableMap<Long, String> poller = new TreeMap<>();
        poller.put(7L, "p7");
        NavigableMap<Long, String> server = new TreeMap<>();
        server.put(8L, "s8");
        // After this call, ID 5 returns null because sensor 11's server map holds only ID 8, which
        // proves the old versions are gone.
        util.addEncyptionKeys(11, poller, server);
        // The RC key is the latest poller key.
        assertEquals("p7", util.getRCEncryptionKey(11));
        assertEquals(Long.valueOf(8), util.getLatestServerEncryptionKeyID(11));
        assertNull(util.getServerEncryptionKey(11, 5));

        // A null poller key stored at ID 0 leaves the RC key null.
        util.addEncyptionKeys(13, null, "s3", 3, 0);
        assertNull(util.getRCEncryptionKey(13));
    }

    @Test
    void keysStayReadableWhileAnotherThreadReplacesThem() throws InterruptedException {
        CommonUtil util = CommonUtil.getInstance();
        NavigableMap<Long, String> keys = new TreeMap<>();
        keys.put(1L, "k1");
        // The same map serves as both the poller and the server keys.
        util.addEncyptionKeys(21, keys, keys);
        Thread writer = new Thread(() -> {
            for (int i = 0; i < 200000; i++) {
                util.addEncyptionKeys(21, keys, keys);
            }
        });
        writer.start();
        try {
            // Each read during the 200000 replacements must still see "k1", so a replace can never
            // expose an empty or partial state.
            while (writer.isAlive()) {
                assertEquals("k1", util.getRCEncryptionKey(21));
            }
        } finally {
            // Joining in finally stops the writer from outliving a failed assertion.
            writer.join();
        }
    }
}
