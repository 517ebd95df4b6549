/*
 * Lists chat rooms from the local database and builds each row with MucRoomView, passing the share
 * helper, the area flag and the list view into every row. One of the init methods must fill
 * mucDatas before the list shows anything.
 */
package me.ixvera.groups.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.LinkedList;

import me.ixvera.chatbase.data.MucRoom;
import me.ixvera.chatbase.utils.DataUtils;
import me.ixvera.groups.view.MucRoomView;
import me.ixvera.groups.view.MucRoomView_;
import me.ixvera.groups.view.UMShare;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class MucroomAdapter extends BaseAdapter {

	@RootContext
	Context context;

	/**
	 * Null until an init method runs; getCount then reports 0.
	 */
	public LinkedList<MucRoom> mucDatas = null;
	ListView lv;
	public boolean Areavisible;
	public UMShare umShare;
		
	public MucroomAdapter() {}
	@Override
	public int getCount() {
		return mucDatas != null ? mucDatas.size() : 0;
	}

	/**
	 * "Location" lists rooms with isNear above 0. Any other orderBy is used as a column to sort
	 * descending among rooms whose endtime is still in the future.
	 */
	public void initData(String orderBy,ListView lv) {
		this.lv = lv;
		if(!"Location".equals(orderBy)){
			// endtime is compared with the current time in milliseconds.
			mucDatas = DataUtils.list(MucRoom.class, orderBy + " desc", " endtime>?",String.valueOf(System.currentTimeMillis())); 
		}else{
			mucDatas = DataUtils.list(MucRoom.class, "isNear", " isNear>0");
		}
	}
	
	/**
	 * Matches rooms whose category is the number or its negative, such as "5" or "-5", largest
	 * roomId first. lv keeps whatever initData set, and neither init method notifies the list, so
	 * the caller must.
	 */
	public void initPrefectureData(String PrefectureNum){
		mucDatas = DataUtils.list(MucRoom.class, "roomId desc", " category =? or category =?", PrefectureNum,"-"+PrefectureNum);
	}
	

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		MucRoomView mucroomView;
		if (convertView == null) {
			mucroomView = MucRoomView_.build(context);
		} else {
			mucroomView = (MucRoomView) convertView;
		}

		mucroomView.buildView(mucDatas.get(position), umShare,Areavisible,lv);
		return mucroomView;
	}
}
