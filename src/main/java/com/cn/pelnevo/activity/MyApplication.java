package com.cn.pelnevo.activity;

import android.app.Application;

import com.cn.pelnevo.custom_control.CircleProgressObservable;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

/**
 * 应用程序入口, 保存全局的Application实例
 */
public class MyApplication extends Application {

	private static MyApplication application;
	/**
	 * CircleProgressObservable is a process-wide singleton whose Timer must be scheduled only once.
	 */
	private static boolean circleProgressStarted = false;

	public static MyApplication getApplication() {
		return application;
	}

	/**
	 * 书籍保存的根目录, 每本书保存在以content_id命名的子目录中
	 */
	public static File getBookFolder() {
		// The folder is not created here; onCreate creates it once at startup.
		return new File(getApplication().getExternalFilesDir(null), "books");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything else here because getBookFolder() below goes through
		// getApplication().
		application = this;

		// 初始化图片加载器, 书籍封面都通过它显示
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

		// Book.bookSaveDirPath() is created with mkdir, which needs this folder to exist.
		getBookFolder().mkdirs();

		if (!circleProgressStarted) {
			circleProgressStarted = true;
			CircleProgressObservable.INSTANCE.start();
		}
	}
}
