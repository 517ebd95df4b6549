/*
 * Base of the chat list adapters: a photo list handed to the rows and an onDestroy hook for the
 * bus.
 */
package me.ixvera.chatbase.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;

import me.ixvera.chatbase.Consts;

/**
 * 聊天列表适配器的基类。
 */
public abstract class ChatAbstractAdapter extends BaseAdapter {

	/** 本聊天里显示过的图片 */
	public ArrayList<String> mSelectPhotos = new ArrayList<String>();

	/**
	 * 页面关闭时调用，取消在BUS上的注册。
	 */
	public void onDestroy() {
		Consts.BUS.unregister(this);
	}
}
