package cn.pelnevo.my_domainbean_engine.domainbean_tools;

/**
 * 一个网络接口的业务Bean工具集(抽象工厂)
 */
public interface IDomainBeanAbstractFactory {
	/**
	 * 把请求业务Bean解析成请求参数字典的策略
	 */
	public IParseDomainBeanToDataDictionary getParseDomainBeanToDDStrategy();

	/**
	 * 把服务器返回的字符串解析成响应业务Bean的策略
	 */
	public IParseNetRespondStringToDomainBean getParseNetRespondStringToDomainBeanStrategy();

	/**
	 * 接口的相对路径
	 */
	public String getSpecialPath();
}
