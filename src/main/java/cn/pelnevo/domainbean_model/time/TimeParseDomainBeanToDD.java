/*
 * Turns a TimeNetRequestBean into a parameter map keyed by the field-name constants, and rejects
 * null or wrongly typed input with IllegalArgumentException before any cast happens.
 */
package cn.pelnevo.domainbean_model.time;

import cn.pelnevo.my_domainbean_engine.domainbean_tools.IParseDomainBeanToDataDictionary;

import java.util.HashMap;
import java.util.Map;

public final class TimeParseDomainBeanToDD implements IParseDomainBeanToDataDictionary{

	@Override
	public Map<String, String> parseDomainBeanToDataDictionary(
			Object netRequestDomainBean) {
		
		if (null == netRequestDomainBean) {
			throw new IllegalArgumentException("netRequestDomainBean is null!"); // 传入的bean不能为null
		}

		boolean isRightObjectType = (netRequestDomainBean instanceof TimeNetRequestBean);
		if (!isRightObjectType) {
			throw new IllegalArgumentException("传入的业务Bean的类型不符 !"); 
		}

		TimeNetRequestBean requestBean = (TimeNetRequestBean) netRequestDomainBean;

		// 创建一个Map用来储存请求参数
		Map<String, String> params = new HashMap<String, String>();
		
		// The key is the enum constant's name, "_json". A bean built with the string "x" gives the
		// single entry "_json" -> "x", and a null _json gives a null value.
		params.put(TimeDatabaseFieldsConstant.RequestBean._json.name(), requestBean.get_json());
		
		return params;
	}

}
