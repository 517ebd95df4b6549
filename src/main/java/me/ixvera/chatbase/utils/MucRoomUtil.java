package me.ixvera.chatbase.utils;

import android.app.Activity;
import android.content.Intent;

import java.io.IOException;
import java.util.LinkedList;

import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.IxveraSettings;
import me.ixvera.chatbase.data.MucRoom;

import org.json.JSONArray;
import org.json.JSONException;

public class MucRoomUtil {

	/**
	 * Stores each room of the server's array and returns them in the server's order. Saving a room
	 * may raise Globals.maxRoomId, which is written back here.
	 */
	public static LinkedList<MucRoom> doMucRoom(JSONArray rooms) throws JSONException {
		LinkedList<MucRoom> list = new LinkedList<MucRoom>();
		for (int i = 0; i < rooms.length(); i++) {
			list.add(MucRoom.saveMucRoom(rooms.getJSONObject(i)));
		}
		if (rooms.length() > 0) {
			Globals.save();
		}
		return list;
	}

	// 下载热门房间
	public static void downHotRooms() throws IOException, JSONException {
		doMucRoom(new JSONArray(HttpUtil.post("notlogin/hotRooms.json", "")));
	}

	// 下载比本地更新的房间
	public static void downNewRooms() throws IOException, JSONException {
		doMucRoom(new JSONArray(HttpUtil.post("notlogin/rooms.json", "roomId=" + Globals.maxRoomId)));
	}

	// 进入房间
	public static void enterRoom(Activity activity, String roomId) {
		Intent intent = new Intent(activity, IxveraSettings.MUCRoomChat);
		intent.putExtra("name", roomId);
		activity.startActivity(intent);
	}
}
