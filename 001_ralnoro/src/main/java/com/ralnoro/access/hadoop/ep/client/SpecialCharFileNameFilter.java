package com.ralnoro.access.hadoop.ep.client;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;

/**
 * Input path filter applied when sas.ep.apply.special.character.filter is set: it rejects a path
 * whose last name component holds a special character, that is a control or non-ASCII character,
 * a blank, a quote, or a shell or glob metacharacter. Only the last component is tested, since
 * FileInputFormat applies the filter to every directory and file it lists on the way down.
 */
public class SpecialCharFileNameFilter implements PathFilter {

    private static final String SPECIAL_CHARACTERS = " \"'`$&;|<>*?[]{}()!\\";

    public SpecialCharFileNameFilter() {
    }

    @Override
    public boolean accept(Path path) {
        String name = path.getName();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Only printable ASCII from 0x21 to 0x7e passes this test, so blanks, tabs and DEL are
            // rejected. The string adds the punctuation. "a b.txt" is rejected; "part-00000" is
            // accepted.
            if (c < 0x21 || c > 0x7e || SPECIAL_CHARACTERS.indexOf(c) >= 0) {
                return false;
            }
        }
        // An empty name, such as the root's, is accepted.
        return true;
    }
}
