/*
 * Field names for the time request and response; TimeParseDomainBeanToDD uses _json.name() as its
 * only parameter key.
 */
package cn.pelnevo.domainbean_model.time;

public final class TimeDatabaseFieldsConstant {
	private TimeDatabaseFieldsConstant() {
	}
	
	//请求业务Bean的所有属性的名字
	public static enum RequestBean {
		_json;
	}
	
	//响应业务Bean的所有属性名字
	public static enum RespondBean {
		response,validate,error;
	}
}
