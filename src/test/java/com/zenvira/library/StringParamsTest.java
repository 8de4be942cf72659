/*
 * Tests StringParams, a list of key:value entries joined by ';' in which a backslash escapes ';',
 * ':' and itself and an empty value drops its colon. Also tests Hash, which starts at 0xbeef and
 * adds each character code plus 1 per string.
 */
package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The match data format (StringParams) and its additive checksum (Hash). */
public class StringParamsTest {

    @Test
    public void encodesDecodesAndEdits() {
        StringParams params = new StringParams();
        params.add("board", "a;b:c\\d");
        params.add("turn", 3);
        params.add("flag", "");
        assertEquals("board:a\\;b\\:c\\\\d;turn:3;flag", params.encode());

        // Decoding keeps the duplicate turn:9 and drops the entry with an empty key; get returns
        // the first match, and "" for a missing key.
        StringParams read = new StringParams(params.encode() + ";:orphan;turn:9");
        assertEquals("a;b:c\\d", read.get("board"));
        assertEquals("3", read.get("turn"));
        assertEquals("", read.get("flag"));
        assertEquals("", read.get("none"));
        assertEquals("x:y", new StringParams("k:x:y").get("k"));

        assertTrue(read.set("turn", "4"));
        assertFalse(read.set("none", "1"));
        assertTrue(read.remove("board"));
        assertFalse(read.remove("board"));
        read.setOrAdd("seed", 7);
        assertEquals("turn:4;flag;turn:9;seed:7", read.encode());
    }

    @Test
    public void checksumCoversKeysAndValues() {
        StringParams params = new StringParams("turn:4;flag");
        // Each key and value adds its character codes plus 1, so the empty value of flag adds just
        // 1.
        int expected = 0xbeef + ('t' + 'u' + 'r' + 'n' + 1) + ('4' + 1) + ('f' + 'l' + 'a' + 'g' + 1) + 1;
        assertEquals(expected, params.getChecksum());
        params.applyChecksum();
        // A second apply replaces the checksum entry rather than adding one, and the entry is left
        // out of its own sum.
        params.applyChecksum();
        assertEquals("turn:4;flag;checksum:" + expected, params.encode());
        assertTrue(new StringParams(params.encode()).validChecksum());
        assertFalse(new StringParams(params.encode().replace("turn:4", "turn:5")).validChecksum());
    }

    @Test
    public void hashAddsCharacterCodes() {
        assertEquals(0xbeef + 'A' + 1, new Hash("A").get());
        Hash number = new Hash();
        number.add(12);
        assertEquals(0xbeef + '1' + '2' + 1, number.get());
        assertEquals(new Hash("ab").get(), new Hash("ba").get());
        assertEquals(0xbeef + 1, new Hash("").get());
    }
}
