/*
 * Checks how CommandUtils.parseNumber reads a quantity out of a command, whether it is written in
 * digits or in words.
 */
package com.priviza.companion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CommandUtilsTest {

    @Test
    void parseNumberReadsTheAmountOfAMiningCommand() {
        assertEquals(12, CommandUtils.parseNumber("mine 12 stone"));
        // A number spelled out as a word counts too, so "three" reads as 3.
        assertEquals(3, CommandUtils.parseNumber("chop three oak trees"));
        // "half stack" is checked before "stack", and an explicit number beats vague words
        assertEquals(32, CommandUtils.parseNumber("get me half stack of sand"));
        // A plain "stack" is 64, which is twice the 32 of a half stack.
        assertEquals(64, CommandUtils.parseNumber("get me a stack of sand"));
        assertEquals(5, CommandUtils.parseNumber("get some 5 logs"));
        // no quantity at all means "unspecified"
        assertEquals(0, CommandUtils.parseNumber("mine stone"));
    }
}
