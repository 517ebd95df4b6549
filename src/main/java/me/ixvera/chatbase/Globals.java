/*
 * Process-wide store for the signed-in user's profile and settings, kept as static fields and
 * persisted through DataHelper's key-value table. The static block loads the saved values when the
 * class is first used, save writes them back, and removeAll clears the stored rows. doUserInfo
 * copies a login reply into the fields, the unread helpers recount from the Msg table, and
 * ResetGlobas clears both memory and storage.
 */
package me.ixvera.chatbase;

import me.ixvera.chatbase.data.DataHelper;
import me.ixvera.chatbase.data.DataKeyVal;
import me.ixvera.chatbase.utils.DataUtils;

import org.json.JSONException;
import org.json.JSONObject;

//保存当前用户信息
public class Globals {
	public static String password;
	public static String token;
	public static String name;
	public static String nickname;
	public static String userId;
	public static String city;

	public static String lastBlogTime;
	public static String qqToken;
	public static String hometown;
	public static String job;
	public static String education;
	public static String constellation;
	public static String signature;

	public static long lastCheckUpateTime;
	public static int notifyVoice = 0;
	public static int notifyShake = 0;
	public static int ProvincialTraffic;
	public static int gender = 0;

	// 在字段初始化之后载入已保存的值
	static {
		DataHelper.loadKeyVal(Globals.class);
	}
	
	public static void save() {
		DataHelper.saveKeyVal(Globals.class);
	}
	/**
	 * These fields come after the static block and have no initializer, so the values it loaded
	 * survive. Adding an initializer here would overwrite them when the class loads.
	 */
	public static long cleanTime;
	public static long maxRoomId;
	public static int msgUnRead;
	public static int sex;
	public static int age;
	public static int notify;

	public static void removeAll() {
		DataHelper.removeAllKeyVal();
	}

	public static String getNickname() {
		return getNickname(Consts.DEFAULT_NICKNAME);
	}

	public static String getNickname(String def) {
		// A null, empty or whitespace-only nickname counts as missing and yields def.
		return (nickname != null && nickname.trim().length() > 0) ? nickname
				: def;
	}

	// 登录后修改用户信息
	public static void doUserInfo(JSONObject json) throws JSONException{
		// Stored keys are cleared just before the save() at the end, which writes the fresh set.
		password = json.getString("password");
		JSONObject result = json.getJSONObject("result");
		if(result.has("name"))
		{
			name = result.getString("name");
		}
		
		if(result.has("maskName"))
		{
			nickname = result.getString("maskName");
		}
		
		if(nickname == null || nickname.trim().length() == 0)
		{
			nickname = Consts.DEFAULT_NICKNAME;
		}
		
		if(result.has("token"))
		{
			token = result.getString("token");
		}
		// id and age are required; if either is missing, a JSONException ends the call before
		// anything stored is removed.
		userId = result.getString("id");
		
	
		// Only the assignment is guarded; the null check after it always runs. A missing key keeps
		// the old value, and a null becomes "": no city key with city null gives "".
		if (result.has("city"))
			 city=result.getString("city");
		 	 city=city==null?"":city;

		if (result.has("hometown"))
			  hometown=result.getString("hometown");
		 	  hometown=hometown==null?"":hometown;
		 	  
		 if (result.has("job"))
			  job=result.getString("job");
		 	  job=job==null?"":job;
		  
		 if (result.has("education"))
			   education=result.getString("education");
		 	   education=education==null?"":education;
		  
	    if (result.has("constellation"))
		 	constellation=result.getString("constellation");
	 		constellation=constellation==null?"":constellation;
	 	
	    if (result.has("signature"))
	 		signature=result.getString("signature");
		 	signature=signature==null?"":signature;
		
	 	age = result.getInt("age");
		
		removeAll();
	 	save();
		
	}
		
		//同步未读数
		public  static void syncUnread(){
			// Sums the unread column over all Msg rows; save then writes every field, not just
			// this one.
			msgUnRead = (int)DataUtils.simpleQueryForLong("select sum(unread) from Msg");
			save();
		}
		
		public  static void updateMsgUnread(){
			try {
				msgUnRead=(int)DataUtils.simpleQueryForLong("select sum(unread) from Msg");
				// Rewrites only the stored msgUnRead row when one exists; otherwise a full save
				// creates it.
				DataKeyVal dkv =DataUtils.query(DataKeyVal.class,"key=?","msgUnRead");
				if(dkv!=null)
				{
					dkv.val=String.valueOf(msgUnRead);
					dkv.update();
				}else{
					save();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	//清空用户信息
		public static void ResetGlobas(){
			// Clears the listed fields in memory, and removeAll below drops the stored rows, so a
			// restart finds nothing saved.
			password=null;
			token=null;
			name=null;
			nickname=null;
			userId=null;
			city=null;
			lastBlogTime=null;
			qqToken=null;
			hometown=null;
			job=null;		
			education=null;
			constellation=null;
			signature=null;
			cleanTime = 0;
			msgUnRead=0;
			sex=0;
			age=0;
			notify=0;
			notifyVoice = 0;
			notifyShake = 0;
			ProvincialTraffic=0;
			lastCheckUpateTime=0;
			removeAll();
		}
}
