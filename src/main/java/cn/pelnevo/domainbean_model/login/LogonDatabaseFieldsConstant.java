/*
 * Holds the login request and response field names as enum constants inside a class that cannot be
 * instantiated.
 */
package cn.pelnevo.domainbean_model.login;

public final class LogonDatabaseFieldsConstant {
	private LogonDatabaseFieldsConstant() {
	}

	//请求的业务Bean的所有属性的名字
	public static enum RequestBean {
		user_id, user_password, terminal, platform, province, city;
	}

	//响应的业务Bean的所有属性的名字
	public static enum RespondBean {
		response, validate, user, companyName, role_id, error;
	}
}
