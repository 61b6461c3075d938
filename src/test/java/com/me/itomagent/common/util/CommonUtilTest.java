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

        assertEquals(Long.valueOf(5), util.getLatestServerEncryptionKeyID(11));
        assertEquals(Long.valueOf(5), util.getLatestPollerEncryptionKeyID(11));
        assertEquals("p5", util.getRCEncryptionKey(11));
        assertEquals("s1", util.getServerEncryptionKey(11, 3));
        assertEquals("p1", util.getPollerEncryptionKey(11, 4));
        assertEquals("t2", util.getServerEncryptionKey(12, 9));
        assertEquals("q2", util.getRCEncryptionKey(12));

        assertEquals("123456", util.getRCEncryptionKey(99));
        assertEquals("123456", util.getServerEncryptionKey(99, 1));
        assertNull(util.getLatestServerEncryptionKeyID(99));
        assertNull(util.getLatestPollerEncryptionKeyID(99));

        NavigableMap<Long, String> poller = new TreeMap<>();
        poller.put(7L, "p7");
        NavigableMap<Long, String> server = new TreeMap<>();
        server.put(8L, "s8");
        util.addEncyptionKeys(11, poller, server);
        assertEquals("p7", util.getRCEncryptionKey(11));
        assertEquals(Long.valueOf(8), util.getLatestServerEncryptionKeyID(11));
        assertNull(util.getServerEncryptionKey(11, 5));
    }
}
