/*
 * Parses a JSON response into a TimeNetRespondBean carrying the root object's boolean validate
 * field; null input and any JSONException both surface as IllegalArgumentException, with the JSON
 * error kept as the cause.
 */
package cn.pelnevo.domainbean_model.time;

import cn.pelnevo.my_domainbean_engine.domainbean_tools.IParseNetRespondStringToDomainBean;

import org.json.JSONException;
import org.json.JSONObject;

public final class TimeParseNetRespondStringToDomainBean implements IParseNetRespondStringToDomainBean {

	@Override
	public Object parseNetRespondStringToDomainBean(String netRespondString) {

		if (null == netRespondString) {
			throw new IllegalArgumentException("netRespondString is null!"); // 传入的字符串不能为null
		}

		try {
			// Text that is not a JSON object, such as an array, throws here.
			JSONObject jsonRootObject = new JSONObject(netRespondString);
			// A missing or non-boolean validate field counts as a malformed response.
			boolean validate = jsonRootObject.getBoolean(TimeDatabaseFieldsConstant.RespondBean.validate.name());
			return new TimeNetRespondBean(validate);
		} catch (JSONException e) {
			throw new IllegalArgumentException("服务器返回的数据格式不符 !", e);
		}
	}

}
