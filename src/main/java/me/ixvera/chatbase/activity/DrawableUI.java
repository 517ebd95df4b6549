package me.ixvera.chatbase.activity;

/**
 * These are the two hooks BaseActivity.onCreate calls, resources first and then screen data.
 */
public interface DrawableUI {
	
	/**初始化资源*/
	public void initUIResources();
	/**初始化界面数据*/
	public void initUIDate();
}
