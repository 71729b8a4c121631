/*
 * Strategy turning raw response text into a response object.
 */
package cn.pelnevo.my_domainbean_engine.domainbean_tools;

/**
 * 把服务器返回的字符串解析成响应业务Bean
 */
public interface IParseNetRespondStringToDomainBean {
	public Object parseNetRespondStringToDomainBean(String netRespondString);
}
