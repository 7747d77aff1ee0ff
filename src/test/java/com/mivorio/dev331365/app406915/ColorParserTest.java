/*
 * Checks that ColorParser accepts a hash followed by six hex digits, read as opaque, or by eight
 * hex digits with alpha first, and throws IllegalArgumentException for every other form tried.
 */
package com.mivorio.dev331365.app406915;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorParserTest {
    @Test
    public void parsesHashRgbAndArgbAndRefusesTheRest() {
        assertEquals(0xffbebebe, ColorParser.parseColor("#bebebe"));
        assertEquals(0x80bebebe, ColorParser.parseColor("#80BEBEBE"));
        // Covers no hash, a name, wrong lengths, non-hex digits, a sign and an empty string.
        for (String bad : new String[] {"bebebe", "red", "#bebe", "#bebebeb", "#zzzzzz", "#-12345", ""}) {
            try {
                ColorParser.parseColor(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
