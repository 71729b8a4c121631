/*
 * Serializable result holding only the validate flag from a time response; it stays mutable
 * through setValidate.
 */
package cn.pelnevo.domainbean_model.time;

import java.io.Serializable;

public final class TimeNetRespondBean implements Serializable{
	/**
	 * A fixed serialVersionUID keeps serialized instances readable while the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 8580406908826318013L;
	private boolean validate;
	
	public TimeNetRespondBean(boolean validate){
		this.validate = validate;
	}
	
	public boolean getValidate() {
		return validate;
	}
	public void setValidate(boolean validate) {
		this.validate = validate;
	}
	
	
}
