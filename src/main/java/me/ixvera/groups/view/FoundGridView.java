/*
 * Shows the discovery page as a grid of prefecture entries and opens a PrefectureActivity_ for the
 * entry that is tapped. Once the layout is bound, the injected adapter first fills its datas from
 * the grid and is then set as the grid's adapter. init must be given the hosting activity before
 * the first tap, because the click handler builds and starts its intent from that activity.
 */
package me.ixvera.groups.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import me.ixvera.groups.R;
import me.ixvera.groups.activity.PrefectureActivity_;
import me.ixvera.groups.adapter.FoundAdapter;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@SuppressLint("NewApi")
@EViewGroup(R.layout.activity_found_gridview)
public class FoundGridView extends RelativeLayout
{// 发现页面
	/**
	 * GridView部分
	 */
	@Bean
	FoundAdapter adapter;

	@ViewById
	GridView gridView;

	private Activity activity;

	public FoundGridView(Context context)
	{
		super(context);
	}

	/**
	 * Must run before any tap. The click handler uses this activity both as the intent's context
	 * and to start it.
	 */
	public void init(Activity activity)
	{
		this.activity = activity;
	}

	@AfterViews
	void initView()
	{

		// datas is filled before the grid gets the adapter, so the grid's first layout already
		// sees every row.
		adapter.initDatas(gridView);

		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// 打开所点击的专区
				Intent intent = new Intent(activity, PrefectureActivity_.class);
				// position indexes datas directly, so datas must be in the same order as the
				// grid's items. Index 1 of each row is sent as the name and index 0 as the number.
				intent.putExtra("PrefectureName", adapter.datas.get(position)[1]);
				intent.putExtra("PrefectureNum", adapter.datas.get(position)[0]);
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * 页面销毁的时候
	 */
	public void onDestroy()
	{
	}
}
