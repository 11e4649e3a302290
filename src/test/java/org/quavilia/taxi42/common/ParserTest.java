/*
 * Checks Parser's round trip between a "name=value;..." string and a table plus its list of names.
 */
package org.quavilia.taxi42.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class ParserTest {

	@Test
	public void parsesAndFormatsInOrder() {
		Hashtable<String, String> params = new Hashtable<>();
		Vector<String> names = new Vector<>();
		// Each pair splits at its first "=", so url keeps "a=b". names keeps the source order,
		// which formatParams then follows.
		Parser.parseParams("c=state;url=a=b;d=1237", ";", "=", params, names);
		assertEquals("a=b", params.get("url"));
		assertEquals("[c, url, d]", names.toString());
		assertEquals("c=state;url=a=b;d=1237", Parser.formatParams(params, names, ";", "="));
		names.add("x");
		// A listed name with no value is written as "x=null".
		assertEquals("c=state;url=a=b;d=1237;x=null", Parser.formatParams(params, names, ";", "="));
	}

	@Test
	public void formatsWithoutNamesAndRefusesMalformedSource() {
		Hashtable<String, String> one = new Hashtable<>();
		one.put("st", "2");
		assertEquals("st:2", Parser.formatParams(one, null, "|", ":"));
		assertEquals("", Parser.formatParams(new Hashtable<>(), new Vector<>(), "|", ":"));
		// A trailing separator or an empty source throws StringIndexOutOfBoundsException instead
		// of being skipped.
		assertThrows(StringIndexOutOfBoundsException.class, () -> Parser.parseParams("a=1;", ";", "=", new Hashtable<>(), null));
		assertThrows(StringIndexOutOfBoundsException.class, () -> Parser.parseParams("", ";", "=", new Hashtable<>(), null));
	}
}
