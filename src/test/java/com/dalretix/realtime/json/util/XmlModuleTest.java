/*
 * Checks that an XmlMapper with XmlModule writes a Map under an xml root element, one child per
 * entry, in the LinkedHashMap's insertion order.
 */
package com.dalretix.realtime.json.util;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class XmlModuleTest {

	@Test
	public void mapIsWrittenUnderXmlRootInOrder() throws Exception {
		XmlMapper mapper = new XmlMapper(new XmlModule());
		Map<String, String> map = new LinkedHashMap<>();
		map.put("b", "1");
		map.put("a", "2");
		assertEquals("<xml><b>1</b><a>2</a></xml>", mapper.writeValueAsString(map));
	}
}
