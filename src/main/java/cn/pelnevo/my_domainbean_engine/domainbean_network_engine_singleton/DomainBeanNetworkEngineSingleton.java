/*
 * Stateless enum singleton; NetRequestIndex has no fields, so instances differ only by identity.
 */
package cn.pelnevo.my_domainbean_engine.domainbean_network_engine_singleton;

/**
 * 业务Bean网络引擎(单例)
 */
public enum DomainBeanNetworkEngineSingleton {
	getInstance;

	/**
	 * 一次网络请求的索引, 页面各自持有一个, 用来标识自己发起的请求.
	 */
	public static class NetRequestIndex {
	}
}
