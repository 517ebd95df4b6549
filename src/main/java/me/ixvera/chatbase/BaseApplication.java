/*
 * Application subclass that fills static fields the rest of the app reads: the context,
 * portrait-normalized screen size, thumbnail limits, manifest meta-data, the cache folder and the
 * shared ImageLoader. initApplication does this only once, guarded by context being null. onCreate
 * calls it, then installs the crash handler. When the network is up and Globals holds a stored
 * user id, onCreate also starts the XMPP chat service. The static helpers then answer cache-file,
 * top-activity and display-size questions from that state.
 */
package me.ixvera.chatbase;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import me.ixvera.chatbase.data.DataHelper;
import me.ixvera.chatbase.service.SingleChatService;
import me.ixvera.chatbase.utils.HttpUtil;
import me.ixvera.chatbase.utils.NetUtil;

public class BaseApplication extends Application {
	public static final String TAG = "BaseApplication";
	public static String[] IP_API;
	public static Context context;
	public static String PROVIDER_PREFIX;
	public static String APP_PACKAGE_NAME;
	public static String CHANNEL;
	public static String URL_UPDATE;
	public static int screenWidth;
	public static int screenHight;
	public static int thumbnailMaxVal;
	public static int thumbnailMinVal;
	
	public static String APP_ID;
	public static DataHelper dataHelper;
	
	//缓存文件夹
	private static File cacheDir;
	
	// 音频消息最长、最短时间
    public static int max_sound_time = 120;
    public static int min_sound_time = 5;
	
	public synchronized static Context getAppContext(){
		return BaseApplication.context;
	}
	
	public static File getCacheFile(){
		return cacheDir;
	}
	
	/**
	 * Recreates the cache folder if it has been removed; cacheDir stays null until initApplication
	 * runs, so calling this earlier fails.
	 */
	public static File getCacheFile(String name){
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		return new File(cacheDir, name);
		
	}

	public static void initApplication(Context context){
		// Only the first call does anything; later calls are ignored, even with another context.
		if (BaseApplication.context == null) {
			BaseApplication.context = context;
			
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			
			// Width is always the shorter side and height the longer, so a landscape 1920x1080
			// reads as 1080x1920.
			if(dm.widthPixels>dm.heightPixels)
			{
				screenWidth = dm.heightPixels;
				screenHight = dm.widthPixels;
			}else
			{
				screenWidth = dm.widthPixels;
				screenHight = dm.heightPixels;
			}
			
			// The longer side picks the thumbnail limit: under 1280 gives 150, 1280 to 1919 gives
			// 200, and 1920 or more gives 300.
			if(screenHight<1280)
			{
				thumbnailMaxVal = 150;
			}else if(screenHight>=1280 && screenHight<1920)
			{
				thumbnailMaxVal = 200;
			}else
			{
				thumbnailMaxVal = 300;
			}
			
			// Keeps the screen's aspect ratio in integer math: 1080x1920 gives 300*1080/1920 =
			// 168.
			thumbnailMinVal = thumbnailMaxVal*screenWidth/screenHight;
			
			APP_PACKAGE_NAME = context.getPackageName();
			BaseApplication.PROVIDER_PREFIX = "content://" + APP_PACKAGE_NAME + ".data.DataProvider/";
			
			try {
				ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
						BaseApplication.APP_PACKAGE_NAME, PackageManager.GET_META_DATA);
	        	Bundle bundle = ai.metaData;
	        	// The values are read in order inside one try. If one throws, for example when
	        	// IP_API is absent, the fields after it stay null and startup carries on.
	        	IP_API = bundle.getString("IP_API").split(";");
	        	CHANNEL = bundle.getString("UMENG_CHANNEL");
	        	URL_UPDATE = bundle.getString("URL_UPDATE");
	        	// get().toString() also accepts a numeric manifest value, which the Bundle holds
	        	// as a number rather than a String.
	        	APP_ID = bundle.get("APP_ID").toString();
	        	
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			cacheDir = StorageUtils.getCacheDirectory(context);
			
			DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
	        .showImageOnFail(R.drawable.io_fail)
	        .cacheInMemory(true)
	        .cacheOnDisc(true)
	        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	        .bitmapConfig(Bitmap.Config.RGB_565)
	        .build();
			
		 // Sets one loader thread below normal priority, a 5 MB weak memory cache and an unlimited
		 // disk cache in cacheDir. ApiImpl.syncDownUserHead reads that disk cache, so this init
		 // must happen first.
		 ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
		    .threadPoolSize(1)
		    .threadPriority(Thread.NORM_PRIORITY-1)
		    .memoryCache(new WeakMemoryCache())
		    .memoryCacheSize(1024*1024*5)
		    .discCache(new UnlimitedDiscCache(cacheDir))
		    .defaultDisplayImageOptions(defaultOptions)
		    .writeDebugLogs()
		    .build();
		 
		 // Three screen widths, e.g. 3240 on a 1080-wide screen.
		 maxDisplaySize = screenWidth*3;
		 Log.i(TAG, APP_PACKAGE_NAME+"cacheDir ="+maxDisplaySize+";;"+StorageUtils.getCacheDirectory(context).getAbsolutePath());
		 ImageLoader.getInstance().init(config);
		}

	}
	
	
	public static void  updateVersion()
	{
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		BaseApplication.initApplication(this.getApplicationContext());
		
		//异常处理不能注释
		CrashHandler crashHandler = CrashHandler.getInstance();  
        //注册crashHandler  
        crashHandler.init(getApplicationContext());
        
        if(NetUtil.networkCheck())
        {
        	// userId here is whatever Globals loaded from storage in its static block, so a stored
        	// login restarts chat without a new login.
        	if(Globals.userId!=null&&Globals.userId.length()>0)
        	{
        		Log.i(TAG, "已经保存用户信息，自动登录XMPP");
        		SingleChatService.intent().initXMPP().start();
        	}else
        	{
        		Log.e(TAG, "应用启动时检查网络不可用");
        	}
        	
        }else
        {
        	Log.e(TAG, "应用启动时检查网络不可用");
        }
		
	}
	
	//返回最大显示尺寸
	private static int maxDisplaySize;
	public static int getMaxDisplaySize(){
		return maxDisplaySize;
		
	}
	public static boolean isTopActivity() {
		
		ActivityManager activityManager = (ActivityManager)context.getSystemService(ACTIVITY_SERVICE);
		// Asks only for the frontmost task; true when its top activity belongs to this package.
		List<RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
		if(tasksInfo.size() > 0){
		  if(BaseApplication.APP_PACKAGE_NAME.equals(tasksInfo.get(0).topActivity.getPackageName()))
		   return true;
		}
		return false;
	}
	
	public static ComponentName getTopActivity() {
		ActivityManager activityManager = (ActivityManager)context.getSystemService(ACTIVITY_SERVICE);
		List<RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
		if(tasksInfo.size() > 0){
		  return	tasksInfo.get(0).topActivity;
		}
		// null when the system reports no running task.
		return null;
	}

	
	public static File urlToFile(String url) throws IOException {
		
		return HttpUtil.urlToFile(url, true);
	}
	
	
	@Override
	public void onTerminate() {
		Log.e(TAG, "出错了，应用程序将要关闭");
		super.onTerminate();
	}

	@Override
	public void onLowMemory() {
		Log.e(TAG, "出错了，onLowMemory 内存占用太大。");
		super.onLowMemory();
	}

}
