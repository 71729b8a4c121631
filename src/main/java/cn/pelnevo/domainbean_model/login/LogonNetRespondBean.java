/*
 * Serializable holder for a user name and password, filled through setters; it exposes no getters.
 */
package cn.pelnevo.domainbean_model.login;

import java.io.Serializable;

/**
 * 绑定账号(当前登录的账号)
 */
public final class LogonNetRespondBean implements Serializable {
	private static final long serialVersionUID = 4505248754487356462L;

	private String user_name;
	private String user_password;

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public void setUser_password(String user_password) {
		this.user_password = user_password;
	}
}
