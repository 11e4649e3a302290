/*
 * Converts between strings like "a=1&b=2" and key-value tables, with caller-chosen separators and
 * an optional Vector that records key order.
 */
package org.quavilia.taxi42.common;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class Parser {
    /**
     * Both separators are skipped by one character, so they must be single characters. Every piece
     * needs a name-value separator or substring throws, and that includes empty input and a
     * trailing separator. A repeated name keeps its last value in result but is listed twice in
     * indexes.
     */
    public static void parseParams(final String source, final String paramsSeparator, final String nameValueSeparator, final Map<String, String> result, final Vector indexes) {
        String loc = source;
        int i;
        do {
            i = loc.indexOf(paramsSeparator);
            final String curr;
            if ( i == -1 ) {
                curr = loc;
            } else {
                curr = loc.substring(0, i);
                loc = loc.substring(i + 1);
            }
            final String name = curr.substring(0, curr.indexOf(nameValueSeparator)), value = curr.substring(curr.indexOf(nameValueSeparator) + 1);
            result.put(name, value);
            if ( indexes != null ) indexes.addElement(name);
        } while ( i > -1 );
    }

    /**
     * With indexes, keys come out in that order and a missing key prints as "null". Without
     * indexes, the Hashtable's own order is used.
     */
    public static String formatParams(final Hashtable source, final Vector indexes, final String paramsSeparator, final String nameValueSeparator) {
        String result = "";
        if ( indexes != null && indexes.size() > 0 ) {
            result += indexes.elementAt(0) + nameValueSeparator + source.get(indexes.elementAt(0));
            for ( int i = 1 ; i < indexes.size() ; i++ ) {
                result += paramsSeparator + indexes.elementAt(i) + nameValueSeparator + source.get(indexes.elementAt(i));
            }
        } else if ( source != null && source.size() > 0 ) {
            for ( final Enumeration en = source.keys() ; en.hasMoreElements() ; ) {
                final Object key = en.nextElement();
                if ( ! "".equals(result) ) result += paramsSeparator;
                result += key + nameValueSeparator + source.get(key);
            }
        }
        return result;
    }
}
