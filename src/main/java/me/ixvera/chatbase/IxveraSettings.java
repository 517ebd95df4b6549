/*
 * Static settings shared across the app: chat server address, domain and port, the group-chat
 * domain built from the domain, social-login keys and scope, and Activity classes and drawable ids
 * that must be assigned at runtime. Screens read these fields directly. For example,
 * SettingActivity starts SplashActivity and SingleChatActivity starts TabsMainActivity or
 * UserinfoActivity.
 */
package me.ixvera.chatbase;

public class IxveraSettings {
	
	public static String IP_OPENFIRE="203.0.113.10";
	public static String OPENFIRE_DOMAIN="chat.example";
	public static String URL_PROTOCOL = "http://api.service.example/mask/protocol.html";
	
	public static int OPENFIRE_PORT=5222;
	public static String GROUP_DOMAIN = "@conference." + OPENFIRE_DOMAIN;
	
	public static String QQ_weixin_id = "TODO";

	
	/**
	 * 是否启用群聊功能
	 */
	public static boolean EnableMuc = false;

	
	public static String qq_openid_key;
	public static String qq_openid_id;
	
	public static String wb_APP_KEY;
	//微博回调地址
	public static String wb_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
	
	public static String wb_SCOPE = 
			"email,direct_messages_read,direct_messages_write,"
			+ "friendships_groups_read,friendships_groups_write,"
			+ "statuses_to_me_read,follow_app_official_microblog,"
			+ "invitation_write";
	
	//SplashActivity 启动页面
	public static Class<?> SplashActivity;
	public static Class<?> SettingActivity;
	
	public static Class<?> UserinfoActivity;
	
	/**
	 * These Class fields start as null. SingleChatActivity checks TabsMainActivity and
	 * UserinfoActivity for null before use, but SettingActivity.btn_quit starts SplashActivity
	 * without checking.
	 */
	public static Class<?> TabsMainActivity;
	
	public static Class<?> MUCRoomChat;
	
	public static Class<?> LoadBlogService;
	
	public static int[] splashpage;
	public static int splashStartPage;
	
	public static int R_drawable_logo;
	public static int R_drawable_iv_photo;
	public static int R_drawable_qq_login;
	public static int R_drawable_wb_login;
	public static int R_drawable_lastpage;
	
}
