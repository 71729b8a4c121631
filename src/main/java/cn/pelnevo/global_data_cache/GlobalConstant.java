/*
 * Name of the application-wide shared preferences store, kept in a class that cannot be
 * instantiated.
 */
package cn.pelnevo.global_data_cache;

public final class GlobalConstant {
	private GlobalConstant() {
		
	}
	
	//Application SharedPreference String Constant
	public static final String APP_GLOBAL_SHARED_PREFERENCES = "ZhuiMengBuKe";
}
