/*
 * Shared constants and screen-derived helpers: broadcast actions, message and request codes, time
 * spans, image options, and the area map that ApiImpl.getAreadatas replaces. It also holds avatar
 * sizes, a guarded Otto event bus and the chat list ordering. Some values read
 * BaseApplication.screenWidth on each call, and wallUserHeadWidth reads it once when the class
 * loads, so the class should first load after BaseApplication.initApplication.
 */
package me.ixvera.chatbase;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;

import me.ixvera.chatbase.data.BaseChat;
import me.ixvera.chatbase.utils.HttpUtil;

@SuppressLint("SimpleDateFormat") public class Consts {
	
	//选择城市的广播
		public static final String BROARDCAST_SELECT_CITY = "com.ixvera.setting.city";
		
		//选择多张图片进入聊天室
		public static final String BROARDCAST_SELECT_PICS_CHAT = "com.ixvera.selectmore.pic.chat";
		
		//voice
		public static final int RECORD_SUCCESS = 11;
		public static final int PUSH_DOWN_RECORD = 12;
		public static final int RECORD_STOP_FLAG = 13;
		public static final int RECORD_CANCEL = 14;
		public static final int LOAT_CHAT_NUM = 15;
		public static final int CREATE_ROOM_AUDIO_PATH = 16;
		public static final int MAX_ACCEPT_MUCROOM_NUM= 5;
	
		public static final int MAX_MSG_LENGTH = 200;
		
		//muc 选择多张图片
		public static final String BROARDCAST_SELECT_PICS_MUC = "com.ixvera.selectmore.pic.muc";
		
		
		public static String BROARDCAST_SELECT_PICS_TYPE;
		
		public static final int SELECT_PIC_BY_TAKE_PHOTO = 2;
		public static final int SELECT_PIC_BY_PICK_PHOTO = 3;
		
		/**
		 * 3*60*60 = 10800; the next two come to 1,800,000 and 180,000.
		 */
		public static final long CreateRoomTime = 3 * 60 * 60;
		public static final long UpDowTime = 30 * 60 * 1000;
		public static final long TIME_SPACE = 180 * 1000;
		
		public static final int ZipImageWidth = 800;
		
		/**
		 * The later imageScaleType(EXACTLY) replaces the IN_SAMPLE_INT set just above. These
		 * options keep only a disk copy, not a memory one.
		 */
		public static DisplayImageOptions BigDefaultOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(false)
		.cacheOnDisc(true)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.EXACTLY)
		.build();
		
		
		//区域信息
		public static LinkedHashMap<String,String[]> AreaMap=new LinkedHashMap<String,String[]>();
		
		public final static String default_bg = "assets://pics/p912499016.jpg";
		
		public static int res[] = new int[]{
			R.drawable.mic_2,
			R.drawable.mic_3,
			R.drawable.mic_4,
			R.drawable.mic_5
			};
		
		/**
		 * The same URL that ApiImpl.syncDownUserHead downloads into the image cache.
		 */
		public static String getUserHead(String userId) {
			return HttpUtil.getApiURL("userimage/"+userId+"_80x80");
		}
			public static String DEFAULT_NICKNAME = "无名";
			public static final UpProgressUpdater UpProgress = new UpProgressUpdater();
			/**
			 * A square one eighth of the screen width, e.g. 135 px on a 1080-wide screen, set 20
			 * px from the left; the right-hand variant below uses a right margin instead.
			 */
			public static RelativeLayout.LayoutParams getAvatarLayoutParams() {
		        RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
		        		BaseApplication.screenWidth/8, BaseApplication.screenWidth/8);
		        parms.leftMargin = 20;
		        return parms;
		        }
			
			public static RelativeLayout.LayoutParams getRightAvatarLayoutParams() {
		        RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
		        		BaseApplication.screenWidth/8, BaseApplication.screenWidth/8);
		        parms.rightMargin = 20;
		        return parms;
		        }
			
			/**
			 * Records what is registered, so the overrides below can catch repeats.
			 */
			private static HashSet<Object> busObjects = new HashSet<Object>();
			/**
			 * ThreadEnforcer.ANY lets any thread register and post. register hands an object to
			 * Otto only once and logs a second attempt; unregister ignores null and logs objects
			 * that were never registered.
			 */
			public static final Bus BUS = new Bus( ThreadEnforcer.ANY ){
				@Override
				public void register(Object object) {
					if(!busObjects.contains(object)){
						super.register(object);
						busObjects.add(object);
					}else {
						Log.e("BUS ERROR", "重复注册BUS"+object.getClass());
						
					}
					
				}
				@Override
				public void unregister(Object object) {
					if(object!=null){
					if(busObjects.contains(object)){
					busObjects.remove(object);
					super.unregister(object);
					}else {
						Log.e("BUS ERROR", "未注册BUS"+object.getClass());
					}
					}
				}
			};
			
			private final static int getWallUserHeadWidth(){
				int w = BaseApplication.screenWidth/3;
				return w*99/100;
			}
			
			/**
			 * Fixed when the class loads at 99% of a third of the width: 1080 gives 360*99/100 =
			 * 356, and an unset width gives 0.
			 */
			public final static int wallUserHeadWidth = getWallUserHeadWidth();
			
			public final static Comparator<BaseChat> ChaListOrder = new Comparator<BaseChat>(){
				@Override
				public int compare(BaseChat lhs, BaseChat rhs) {
					// Sorts by createAt, then by _id; a row without a time (0) comes first.
					if (lhs.createAt != rhs.createAt) {
						return lhs.createAt > rhs.createAt ? 1 : -1;
					}else {
						return lhs._id > rhs._id ? 1 : lhs._id < rhs._id ? -1 : 0;
					}
				}	
			};
			
			public static final int UPLOAD_FAILULE = 10;
}
