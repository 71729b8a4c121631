/*
 * Checks TimeDomainBeanToolsFactory's strategies: the request bean's JSON becomes a one-entry data
 * dictionary under _json, the answer's validate flag is read back, the special path is fixed, and
 * null, wrong-type or flag-less input throws IllegalArgumentException.
 */
package cn.pelnevo.domainbean_model.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.pelnevo.my_domainbean_engine.domainbean_tools.IParseDomainBeanToDataDictionary;
import cn.pelnevo.my_domainbean_engine.domainbean_tools.IParseNetRespondStringToDomainBean;

import java.util.Collections;

import org.junit.Test;

public class TimeDomainBeanToolsFactoryTest {
	private final TimeDomainBeanToolsFactory factory = new TimeDomainBeanToolsFactory();

	@Test
	public void requestBecomesJsonEntryAndAnswerItsValidateFlag() {
		String json = "{\"book\":\"7\"}";
		// The JSON text passes through unchanged as the only map entry.
		assertEquals(Collections.singletonMap("_json", json), factory.getParseDomainBeanToDDStrategy()
				.parseDomainBeanToDataDictionary(new TimeNetRequestBean.Builder(json).build()));
		IParseNetRespondStringToDomainBean parser = factory.getParseNetRespondStringToDomainBeanStrategy();
		// Extra fields such as response are ignored; only validate decides the result.
		assertTrue(((TimeNetRespondBean) parser.parseNetRespondStringToDomainBean(
				"{\"response\":\"ok\",\"validate\":true}")).getValidate());
		assertFalse(((TimeNetRespondBean) parser.parseNetRespondStringToDomainBean("{\"validate\":false}"))
				.getValidate());
		assertEquals("content/reading", factory.getSpecialPath());
	}

	@Test
	public void nullWrongTypeAndMalformedAnswerAreRejected() {
		IParseDomainBeanToDataDictionary toDD = factory.getParseDomainBeanToDDStrategy();
		IParseNetRespondStringToDomainBean parser = factory.getParseNetRespondStringToDomainBeanStrategy();
		// A String is not a TimeNetRequestBean, so even text shaped like the dictionary is
		// rejected.
		for (Object bad : new Object[] { null, "{\"_json\":\"x\"}" }) {
			try {
				toDD.parseDomainBeanToDataDictionary(bad);
				fail("accepted " + bad);
			} catch (IllegalArgumentException expected) {
			}
		}
		// An answer with no validate field is rejected just as null is.
		for (String bad : new String[] { null, "{\"error\":\"x\"}" }) {
			try {
				parser.parseNetRespondStringToDomainBean(bad);
				fail("accepted " + bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
