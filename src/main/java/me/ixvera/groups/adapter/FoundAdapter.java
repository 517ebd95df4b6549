/*
 * Backs a grid of area entries taken from Consts.AreaMap. initDatas fetches the areas if the map
 * is empty and copies its values in the background. It then appends them and notifies on the
 * grid's UI thread, and each cell gets the first four strings of its entry plus the grid and its
 * position.
 */
package me.ixvera.groups.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import java.util.LinkedList;

import me.ixvera.chatbase.ApiImpl;
import me.ixvera.chatbase.Consts;
import me.ixvera.groups.view.FoundItemView;
import me.ixvera.groups.view.FoundItemView_;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class FoundAdapter extends BaseAdapter {
	@RootContext
	Context context;

	/**
	 * Modified only inside the Runnable posted to the grid, so the adapter reads it on the UI
	 * thread.
	 */
	public LinkedList<String[]> datas = new LinkedList<String[]>();
	/**
	 * Set by initDatas and passed to every item view.
	 */
	GridView gridView;

	/**
	 * Runs in the background. Each call appends every area again, so calling it twice duplicates
	 * the data. The areas are added and the adapter notified on the grid's UI thread.
	 */
	@Background
	public void initDatas(GridView gridView) {
		this.gridView = gridView;
		if (Consts.AreaMap == null || Consts.AreaMap.size() == 0)
			ApiImpl.getAreadatas();
		// Copied on the background thread so that the posted Runnable touches only this snapshot,
		// not the map.
		final LinkedList<String[]> areas = new LinkedList<String[]>(Consts.AreaMap.values());
		gridView.post(new Runnable() {
			@Override
			public void run() {
				datas.addAll(areas);
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public int getCount() {
		return datas.size();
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
		// Each entry must hold at least four strings; item[0] to item[3] go to the cell unchanged.
		String[] item = datas.get(position);
		FoundItemView foundItemView;

		if (convertView == null) {
			foundItemView = FoundItemView_.build(context);
		} else {
			foundItemView = (FoundItemView) convertView;
		}
		foundItemView.buildView(item[0], item[1], item[2], item[3], gridView,
				position);
		return foundItemView;
	}

}
