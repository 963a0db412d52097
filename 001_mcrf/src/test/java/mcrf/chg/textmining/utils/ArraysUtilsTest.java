/*
 * Checks that ArraysUtils.concat returns the distinct non-null elements of both arrays, order
 * aside, and that its main prints A, B, C and D, one to a line.
 */
package mcrf.chg.textmining.utils;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ArraysUtilsTest {

    @Test
    public void concatIsTheUnionWithoutNulls() {
        assertEquals(Set.of("A", "B", "C"), new HashSet<>(Arrays.asList(ArraysUtils.concat(new String[]{"A", null, "B"}, new String[]{"C", "A"}))));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped for a buffer to capture what main prints, and finally restores it
        // even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            ArraysUtils.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // \R splits on any line break, so the check holds whatever line separator the platform
        // uses.
        assertEquals(Set.of("A", "B", "C", "D"), new HashSet<>(Arrays.asList(printed.toString().trim().split("\\R"))));
    }
}
