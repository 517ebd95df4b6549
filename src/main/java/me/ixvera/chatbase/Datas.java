/*
 * Static fields shared across screens at run time; every field except OnLineUserlist is null until
 * some caller assigns it.
 */
package me.ixvera.chatbase;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

// 运行时的共享状态
public class Datas {
	// 当前一对一聊天的对方
	public static String CurrentChatUserId;
	// 当前进入的房间
	public static String CurentEnterRoomId;
	// 待上传的图片
	public static ArrayList<String> selectUploadPics;
	// 拍照的文件
	public static File createRoomCamera;
	public static File userAvatarCamera;
	// 在线用户
	public static LinkedList<String> OnLineUserlist = new LinkedList<String>();
}
