/*
 * Supplies the strategies for the time request: one turns a TimeNetRequestBean into a parameter
 * map, one parses the response string, and getSpecialPath gives the path segment the request goes
 * to.
 */
package cn.pelnevo.domainbean_model.time;

import cn.pelnevo.my_domainbean_engine.domainbean_tools.IDomainBeanAbstractFactory;
import cn.pelnevo.my_domainbean_engine.domainbean_tools.IParseDomainBeanToDataDictionary;
import cn.pelnevo.my_domainbean_engine.domainbean_tools.IParseNetRespondStringToDomainBean;

public final class TimeDomainBeanToolsFactory implements IDomainBeanAbstractFactory{

	@Override
	public IParseDomainBeanToDataDictionary getParseDomainBeanToDDStrategy() {
		// Each getter builds a new instance on every call, so no strategy object is reused between
		// calls.
		return new TimeParseDomainBeanToDD();
	}

	@Override
	public IParseNetRespondStringToDomainBean getParseNetRespondStringToDomainBeanStrategy() {
		return new TimeParseNetRespondStringToDomainBean();
	}

	@Override
	public String getSpecialPath() {
		return "content/reading";
	}

}
