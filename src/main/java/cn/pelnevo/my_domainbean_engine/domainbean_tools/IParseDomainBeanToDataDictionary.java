/*
 * Strategy turning a request object into string parameter names and values.
 */
package cn.pelnevo.my_domainbean_engine.domainbean_tools;

import java.util.Map;

/**
 * 把请求业务Bean解析成请求参数字典
 */
public interface IParseDomainBeanToDataDictionary {
	public Map<String, String> parseDomainBeanToDataDictionary(Object netRequestDomainBean);
}
