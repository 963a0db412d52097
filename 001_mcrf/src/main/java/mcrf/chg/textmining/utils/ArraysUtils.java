/*
 * Merges two string arrays into one array of distinct non-null values; main prints a sample merge.
 */
package mcrf.chg.textmining.utils;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

public class ArraysUtils {



    /**
     * Order follows HashSet iteration, not input order. {"A","B"} with {"A","C","D"} gives A, B, C
     * and D once each.
     */
    public static String[] concat(String[] a, String[] b) {
        Set<String> set = new HashSet<>();
        Stream.of(a).forEach(s -> {
            if(s != null) set.add(s);
        });
        Stream.of(b).forEach(s -> {
            if(s != null) set.add(s);
        });
        return set.toArray(new String[set.size()]);
    }

    public static void main(String[] args) {
        String[] a  = {"A","B"};
        String[] b = {"A","C","D"};
        String[] concat = concat(a, b);
        for (String s : concat) {
            System.out.println(s);
        }

    }
}
