/*
 * Immutable holder of the single _json request value, created only through Builder, whose build()
 * copies the value given to its constructor.
 */
package cn.pelnevo.domainbean_model.time;

public final class TimeNetRequestBean {
	private final String _json;
	
	private TimeNetRequestBean(Builder builder){
		this._json = builder._json;
	}
	
	public String get_json() {
		return _json;
	}

	@Override
	public String toString() {
		return "TimeNetRequestBean [_json=" + _json + "]";
	}

	public static class Builder{
		private final String _json;
		
		/**
		 * There is no null check here, so a null _json is kept and later becomes a null map value.
		 */
		public Builder(String _json){
			this._json =_json;
		}
		
		public TimeNetRequestBean build(){
			return new TimeNetRequestBean(this);
		}
		
	}
}
