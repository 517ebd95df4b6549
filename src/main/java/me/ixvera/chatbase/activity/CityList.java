/*
 * Lists the city names from a string-array resource. A tap sends a broadcast with action
 * Consts.BROARDCAST_SELECT_CITY carrying the name in extra "city", then closes the screen. The
 * picker therefore hands back its result through a receiver rather than an activity result.
 */
package me.ixvera.chatbase.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.R;

/**
 * 选择城市：点一个城市，广播出去后关闭。
 */
public class CityList extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_list);
		final String[] cities = getResources().getStringArray(R.array.city_list);
		ListView list = (ListView) findViewById(R.id.city_list);
		list.setAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, cities));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(Consts.BROARDCAST_SELECT_CITY);
				// position indexes cities directly because the adapter shows that same array in
				// the same order.
				intent.putExtra("city", cities[position]);
				sendBroadcast(intent);
				finish();
			}
		});
	}
}
