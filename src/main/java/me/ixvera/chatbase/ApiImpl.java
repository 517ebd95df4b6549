/*
 * Static wrappers around the server's HTTP API: each builds a form parameter string, posts it
 * through HttpUtil and folds the reply into app state. The login calls copy the returned profile
 * into Globals, which persists it, and pass room lists to MucRoomUtil. The room, blacklist and
 * area calls write their results to content-provider or DAO tables, or to Consts.AreaMap. The
 * device id, app id and channel come from AppBaseUtil and BaseApplication, so
 * BaseApplication.initApplication must have run first. Most calls catch and log their own
 * failures, and those that return a reply return null then; the two login methods pass JSON and
 * I/O errors to the caller.
 */
package me.ixvera.chatbase;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Build;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import me.ixvera.chatbase.data.BlackListDAO;
import me.ixvera.chatbase.data.MucRoom;
import me.ixvera.chatbase.data.MucRoomDAO;
import me.ixvera.chatbase.utils.AppBaseUtil;
import me.ixvera.chatbase.utils.HttpUtil;
import me.ixvera.chatbase.utils.MucRoomUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiImpl {
	
	/**
	 * Sends one profile field as a small object, {name:"value"}. Only the value is quoted, by
	 * JSONObject.quote, and the whole text is URL-encoded as the str parameter; for example job
	 * and cook give {job:"cook"}. Failures are only printed.
	 */
	public static void saveUserInfo(String name,String value){
		try {
			HttpUtil.post("user/update.json","&str="+URLEncoder.encode("{"+name+":"+JSONObject.quote(value)+"}","UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	/**
	 * 通过设备ID登录
	 * @throws IOException 
	 * @throws JSONException 
	 */
	public static void loginByDeviceId()throws JSONException, IOException {
		// Plain login, without the first-run screen and OS fields.
		loginByDeviceId(false);
	}	
	/**
	 * 通过设备ID登录
	 * @param forceRegist 为true时同时上传基础数据
	 * @throws IOException 
	 * @throws JSONException 
	 */
	public static void loginByDeviceId(boolean forceRegist)throws JSONException, IOException {
		
		 	 // Values are appended without URL encoding.
		 	 StringBuffer param = new StringBuffer();
	         param.append("roomId=").append(Globals.maxRoomId)
	         	  .append("&sex=").append(Globals.sex)
	         	  .append("&deviceId=").append(AppBaseUtil.getDeviceId())
	         	  .append("&channel=").append(BaseApplication.CHANNEL)
	         	  .append("&appVersion=").append(AppBaseUtil.getVersion())
	         	  .append("&appId=").append(BaseApplication.APP_ID);
	         if (forceRegist) {
	        	 //isFirst 为基础数据上传
	        	 param.append("&isFirst=1")
         		.append("&sw=").append(BaseApplication.screenWidth)	
         		.append("&sh=").append(BaseApplication.screenHight)
         		.append("&os=").append(Build.VERSION.SDK_INT);
	         }
	         
			String requestStr = HttpUtil.post("notlogin/groupsLoginByDeviceId.json", param.toString());
			
			JSONObject json = new JSONObject(requestStr);
			Log.d("LoginStr", requestStr);
			// getInt throws JSONException when the reply has no state, and that reaches the caller
			// before anything is saved.
			int state = json.getInt("state");
			// The profile and room list are applied only on success; on any other state they are
			// left alone, but the save below still runs.
			if(state==ST.ok.state){
				//更新用户信息
				Globals.doUserInfo(json);
				
				MucRoomUtil.doMucRoom(json.getJSONArray("rooms"));
			}
			// Runs whatever the state, persisting Globals as they now stand.
			Globals.save();
			
			//自己发布的房间owner 更新为1
			ContentResolver cr = BaseApplication.context.getContentResolver();
			ContentValues cv=new ContentValues();
			cv.put("owner", "1");
			// Marks every stored room whose creator is the current user as owned. It comes after
			// doUserInfo, so on success it matches the freshly returned user id.
			cr.update(MucRoom.CONTENT_URI, cv, "creator=?",new String[]{Globals.userId});
		

	}
	
	//下载头像
	public static void syncDownUserHead(String userId){
		// This is the same URL Consts.getUserHead builds, so the file goes where the image
		// loader's disk cache looks up that avatar.
		String url=HttpUtil.getApiURL("userimage/"+userId+"_80x80");
		File local=ImageLoader.getInstance().getDiscCache().get(url);
		//删除无效文件
		if(local.length()==0L){
			local.delete();
		}
		if (!local.exists()) {
			try {
				// Downloads straight into the cache file; on error the URL and the target path are
				// printed.
				HttpUtil.doBreakpointResumeDownload(url, local,null);
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println(url+";==>"+local.getAbsolutePath());
			}
		}
	}
	
	//app区域化信息
	public static String getCategoryByAppId()
	{
		String s=null;
		try {
			// s stays null if the post throws, and callers such as getAreadatas test for that.
			s = HttpUtil.post("getCategoryByAppId.jspx", "appid="+BaseApplication.APP_ID, false);
		} catch (IOException e) {
			Log.e("getCategoryByAppId", e.toString());
		}
		
		return s;
	}
	
	public static void updateUserLocation(String latitude,String longitude)
	{
	  StringBuffer param = new StringBuffer();
	  param.append("appid=").append(BaseApplication.APP_ID)
    	  .append("&deviceId=").append(AppBaseUtil.getDeviceId())
    	  .append("&latitude=").append(latitude)
    	  .append("&longitude=").append(longitude);  

	  try {
		// The location is keyed by device id, not user id; failures are only logged.
		HttpUtil.post("notlogin/updateUserLocation.jspx", param.toString());
	} catch (IOException e) {
		Log.e("updateUserLocation", e.toString());
	}
	}
	
	public static void getNearRoom() {
		try {
			String requestStr = HttpUtil.post("notlogin/nearbyRoom.jspx", "appId="+BaseApplication.APP_ID+"&deviceId="+AppBaseUtil.getDeviceId(), false);
			Log.i("getNearRoom", requestStr);
			// A null reply ends the call before any parsing or flag changes.
			if(requestStr==null)return;
			JSONObject json = new JSONObject(requestStr);
			LinkedList<MucRoom> roomlist = MucRoomUtil.doMucRoom( json.getJSONArray("rooms"));
			if(roomlist==null)return;
			
			/**
			 * 重置就近标记
			 */
			MucRoomDAO.ResetIsNear();
	        for(int i=0;i<roomlist.size();i++){
	        	MucRoom mr=roomlist.get(i);
	        	// isNear is set to a 1-based rank in the server's order: the first room gets 1,
	        	// the third gets 3.
	        	mr.isNear=i+1;
	        	mr.save();
	        }
	     

		} catch (Exception e) {
			Log.e("getNearRoom", e.toString());
		}
	}
	
	public static void getAreadatas(){
		// The new map replaces Consts.AreaMap only after the whole reply has parsed; a
		// JSONException part-way leaves the previous map in place.
		LinkedHashMap<String,String[]> AreaMap=new LinkedHashMap<String,String[]>();
		String resultString= ApiImpl.getCategoryByAppId();
		if(resultString!=null)
		{
		  try {
		     JSONArray jsonArr = new JSONArray(resultString);

		     for(int i=0;i<jsonArr.length();i++)
		      {
		        // Each element is itself an array: positions 0 and 1 are copied as text, and
		        // positions 2 and 3 are treated as URLs.
		        JSONArray itemArr = new JSONArray(jsonArr.get(i).toString());
		        String[] item=new String[4];
		        // Entries whose first value is 1 or less are skipped: [2,...] is kept and [1,...]
		        // is dropped.
		        if(itemArr.getInt(0)>1){

		        item[0]=itemArr.get(0).toString();
		        item[1]=itemArr.get(1).toString();
		        try {
		        	// Positions 2 and 3 become local file paths when the fetch works. On
		        	// IOException the URL text is kept instead, and a null file leaves the slot
		        	// null.
		        	File file=HttpUtil.urlToFile(itemArr.get(2).toString(), true);
		        	if(file!=null){
						item[2]=file.getAbsolutePath();
					}
		        } catch (IOException e) {
		        	item[2]=itemArr.get(2).toString();
				}
		        try {
		        	File file=HttpUtil.urlToFile(itemArr.get(3).toString(), true);
		        	if(file!=null){
						item[3]=file.getAbsolutePath();
					}
		        } catch (IOException e) {
		        	item[3]= itemArr.get(3).toString();
				}

		        // Keyed by position 0; a repeated key replaces the earlier array but keeps its
		        // place in the order.
		        AreaMap.put(item[0],item);
		        }
		      }
		        Consts.AreaMap=AreaMap;
		  }catch (JSONException e) {
		      e.printStackTrace();
		    }

		}
	}
	
	public static void loginByQQ() throws JSONException, IOException {
		StringBuffer param = new StringBuffer();
		// QQ login uses its own device id: the real id followed by the decimal hashCode of
		// id+qqToken+APP_ID. For example, id abc with hash -12345 gives abc-12345, which never
		// equals the plain id.
		String newDeviceId = AppBaseUtil.getDeviceId()
				+ String.valueOf((AppBaseUtil.getDeviceId()
						+ Globals.qqToken + BaseApplication.APP_ID).hashCode());
		param.append("deviceId=").append(newDeviceId).append("&qqToken=")
				.append(Globals.qqToken).append("&appId=")
				.append(BaseApplication.APP_ID);
		Log.d("LoginStr", param.toString());
		String requestStr = HttpUtil.post("notlogin/shanyouLogin.json", param.toString());

		JSONObject json = new JSONObject(requestStr);
		Log.d("LoginStr", requestStr);
		// Unlike loginByDeviceId, no room list is handled, and storage is written only through
		// doUserInfo, which saves itself.
		int state = json.getInt("state");
		if (state == ST.ok.state) {
			Log.d("LoginStr", "更新用户信息");
			Globals.doUserInfo(json);
		}

	}
	
	public static void updateBlackList() {
		try {
			// The reply is the full blacklist as a JSON array, and BlackListDAO.updateAll takes it
			// whole.
			String requestStr = HttpUtil.post("blackList/get.json", "", true);
			Log.i("getBlackList", requestStr);
			if(requestStr==null)return;
			JSONArray blackList= new JSONArray(requestStr);	
			if(blackList==null)return;
			BlackListDAO.updateAll(blackList);
	     

		} catch (Exception e) {
			Log.e("getBlackList", e.toString());
		}
	}
	
	public static JSONObject addBlackList(String blackUserId) {
		try {
			String requestStr = HttpUtil.post("blackList/add.json", "blackUserId="+blackUserId, true);
			Log.i("addBlackList", requestStr);
			if(requestStr==null)return null;
			// After a post that returns a reply, the local list is refetched from the server
			// rather than edited. The parsed reply is returned, or null on any failure, including
			// a parse error after the refresh.
			updateBlackList();
			return new JSONObject(requestStr);
			
	     

		} catch (Exception e) {
			Log.e("addBlackList", e.toString());
		}
		return null;
	}
	
	public static JSONObject deleteBlackList(String blackUserId) {
		try {
			String requestStr = HttpUtil.post("blackList/delete.json", "blackUserId="+blackUserId, true);
			Log.i("addBlackList", requestStr);
			if(requestStr==null)return null;
			// Same refresh-then-return flow as addBlackList.
			updateBlackList();
			return new JSONObject(requestStr);
			
	     

		} catch (Exception e) {
			Log.e("addBlackList", e.toString());
		}
		return null;
	}
	
	public static String hotUsers() {
		String requestStr=null;
		try {
			// Returns the raw reply text for the caller to parse, or null if the post throws.
			requestStr = HttpUtil.post("notlogin/hotUsers.jspx", 
					"userId="+Globals.userId, false);
			Log.i("hotUsers", requestStr);
			

		} catch (IOException e) {
			e.printStackTrace();
		}
		return requestStr;
	}
	
}
