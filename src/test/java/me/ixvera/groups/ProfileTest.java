/*
 * Covers the user's own settings screen, location reports with near-room ranking, and the way
 * HttpUtil adds the token. The settings test edits fields through the screen's dialogs and city
 * list, then checks Globals, the key/value store and the server's copy of the profile. It
 * continues with avatar upload from the album and from the camera. The location tests create rooms
 * as peers at set coordinates, report the app's place, and read the isNear rank stored by
 * ApiImpl.getNearRoom. post calls the server directly, while HttpUtil.post is the app's own client
 * under test.
 */
package me.ixvera.groups;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Callable;

import me.ixvera.chatbase.ApiImpl;
import me.ixvera.chatbase.BaseApplication;
import me.ixvera.chatbase.Consts;
import me.ixvera.chatbase.Datas;
import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.activity.CityList;
import me.ixvera.chatbase.data.DataKeyVal;
import me.ixvera.chatbase.data.MucRoomDAO;
import me.ixvera.chatbase.service.MucChatService;
import me.ixvera.chatbase.service.SingleChatService;
import me.ixvera.chatbase.utils.DataUtils;
import me.ixvera.chatbase.utils.HttpUtil;
import me.ixvera.groups.activity.ShanZuSettingActivity_;
import me.ixvera.groups.activity.TabHostMainActivity_;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My profile, location and near rooms, and HttpUtil's token rules. */
public class ProfileTest extends AppTestBase {

	@Test
	public void profileEditsReachServerAndGlobals() throws Exception {
		loginApp();
		ActivityController<ShanZuSettingActivity_> ctl = Robolectric.buildActivity(ShanZuSettingActivity_.class).setup();
		final ShanZuSettingActivity_ a = ctl.get();
		// Each text field goes through one edit dialog. The signature holds '&' and quotes to
		// check that the value reaches the server whole.
		edit(a, R.id.rl_name_click, "小李");
		edit(a, R.id.rl_tv_job, "画家");
		edit(a, R.id.rl_sign_click, "你好&\"再见\"");
		edit(a, R.id.rl_sign_click, "一二三四五六七八九十一二三四五六七"); // 17 chars: refused
		// showedToast matches any toast shown so far, not only the latest one.
		waitFor("long signature refused", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast("个人签名过长！不要大于16个字符");
			}
		});
		pick(a, R.id.rl_age_click, 4); // 20岁
		pick(a, R.id.rl_constellation_click, 1); // 金牛座
		// left and shown again before the city list comes in front: one receiver, one observer
		ctl.pause().resume();
		Uri keyVals = Uri.parse(BaseApplication.PROVIDER_PREFIX + "DataKeyVal");
		// Exactly one observer on the DataKeyVal URI after pause and resume shows that resuming
		// does not register a second observer.
		assertEquals(1, shadowOf(a.getContentResolver()).getContentObservers(keyVals).size());
		a.findViewById(R.id.rl_city_click).performClick();
		// The city list is started for a result, but the chosen city comes back through the
		// BROARDCAST_SELECT_CITY broadcast. That broadcast must have exactly one receiver while
		// the settings screen is paused.
		Intent cityIntent = shadowOf(a).getNextStartedActivityForResult().intent;
		ctl.pause();
		CityList cities = Robolectric.buildActivity(CityList.class, cityIntent).setup().get();
		ListView list = (ListView) cities.findViewById(R.id.city_list);
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Consts.BROARDCAST_SELECT_CITY)).size());
		list.performItemClick(null, 1, 1); // 上海
		ctl.resume();
		// The saves run in the background, so every field is polled for in a single wait.
		waitFor("all saved", new Callable<Boolean>() {
			public Boolean call() {
				return "上海".equals(Globals.city) && "金牛座".equals(Globals.constellation) && Globals.age == 20
						&& "你好&\"再见\"".equals(Globals.signature) && "画家".equals(Globals.job) && "小李".equals(Globals.nickname);
			}
		});
		assertEquals("上海", ((TextView) a.findViewById(R.id.tv_edit_city)).getText().toString());
		assertEquals("小李", DataUtils.query(DataKeyVal.class, "key=?", "nickname").val);
		// The server must hold each value exactly as typed, including the quotes and '&' in the
		// signature.
		JSONObject u = new JSONObject(post("user/getUser.json", "token=" + Globals.token + "&userId=" + Globals.userId + "&md="))
				.getJSONArray("users").getJSONObject(0);
		assertEquals("小李", u.getString("maskName"));
		assertEquals("画家", u.getString("job"));
		assertEquals("你好&\"再见\"", u.getString("signature"));
		assertEquals(20, u.getInt("age"));
		assertEquals("金牛座", u.getString("constellation"));
		assertEquals("上海", u.getString("city"));

		// avatar: pick a picture from the album (cropped into the given file), upload it
		byte[] before = get(api("/mask/userimage/" + Globals.userId + "_80x80"));
		a.findViewById(R.id.img_avatar).performClick();
		// Item 1 of the avatar dialog is the album. Item 0, used further down, is the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent album = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, album.getData());
		// The test writes the picture into Datas.userAvatarCamera itself, because that is the file
		// the upload reads after the result arrives.
		FileOutputStream picked = new FileOutputStream(Datas.userAvatarCamera);
		picked.write(get(api("/mask/image/pick_120x120.png")));
		picked.close();
		shadowOf(a).receiveResult(album, Activity.RESULT_OK, new Intent());
		waitFor("avatar uploaded", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast("上传成功");
			}
		});
		assertFalse(Arrays.equals(before, get(api("/mask/userimage/" + Globals.userId + "_80x80"))));

		// a camera photo goes to the crop once, not again when the screen comes back
		camera();
		a.findViewById(R.id.img_avatar).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
		FileOutputStream shot = new FileOutputStream(Datas.userAvatarCamera);
		shot.write(get(api("/mask/image/pick_120x120.png")));
		shot.close();
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent());
		// The camera result must start the crop. The loop then drains any other started
		// activities, so the check after pause and resume sees only new starts.
		assertEquals("com.android.camera.action.CROP", shadowOf(a).getNextStartedActivity().getAction());
		while (shadowOf(a).getNextStartedActivity() != null) {
		}
		ctl.pause().resume();
		// Coming back from the crop must not start it a second time.
		assertNull(shadowOf(a).getNextStartedActivity());
		passesOtherKeys(a);
	}

	@Test
	public void locationUpdateRanksNearRooms() throws Exception {
		Peer near = peer("pn"), far = peer("pf");
		String nearRoom = room(near, "pn", 31.2, 121.4), farRoom = room(far, "pf", 39.9, 116.4);
		loginApp();
		// next to the far room's creator (SingleChatService), then next to the near one (MucChatService)
		SingleChatService.intent().updateUserLocation(at(39.8, 116.3)).start();
		runServices();
		ApiImpl.getNearRoom();
		// isNear is a rank: 1 for the room whose creator is closest to the reported place, 2 for
		// the other. Reporting a new place through MucChatService reverses the two ranks.
		assertEquals(1, MucRoomDAO.findByRoomId(farRoom).isNear);
		assertEquals(2, MucRoomDAO.findByRoomId(nearRoom).isNear);
		MucChatService.intent().updateUserLocation(at(31.3, 121.5)).start();
		runServices();
		ApiImpl.getNearRoom();
		assertEquals(1, MucRoomDAO.findByRoomId(nearRoom).isNear);
		assertEquals(2, MucRoomDAO.findByRoomId(farRoom).isNear);
	}

	@Test
	public void tabsSendTheLastKnownLocation() throws Exception {
		String nearRoom = room(peer("pn"), "pn", 31.2, 121.4);
		room(peer("pf"), "pf", 39.9, 116.4); // the newest: listed first while the app's place is unknown
		loginApp();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The tab screen is expected to read the last known network location and report it by
		// itself. runServices lets that report finish before the ranking is read.
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(31.3, 121.5));
		Robolectric.buildActivity(TabHostMainActivity_.class).setup();
		runServices();
		ApiImpl.getNearRoom();
		assertEquals(1, MucRoomDAO.findByRoomId(nearRoom).isNear);
	}

	@Test
	public void httpUtilTokenRules() throws Exception {
		loginApp();
		// token joined before params, with or without a leading '&'
		assertEquals(0, new JSONObject(HttpUtil.post("user/update.json", "&str={job:\"厨师\"}")).getInt("state"));
		assertEquals(0, new JSONObject(HttpUtil.post("user/update.json", "str={city:\"天津\"}", true)).getInt("state"));
		JSONObject u = new JSONObject(HttpUtil.post("user/getUser.json", "userId=" + Globals.userId + "&md="))
				.getJSONArray("users").getJSONObject(0);
		assertEquals("厨师", u.getString("job"));
		assertEquals("天津", u.getString("city"));
		// a profile value is sent whole, quotes and '&' included
		ApiImpl.saveUserInfo("job", "\"厨师\"&帮厨");
		u = new JSONObject(HttpUtil.post("user/getUser.json", "userId=" + Globals.userId + "&md="))
				.getJSONArray("users").getJSONObject(0);
		assertEquals("\"厨师\"&帮厨", u.getString("job"));
		// With no blocks stored, the block list call returns the bare empty array.
		assertEquals("[]", HttpUtil.post("blackList/get.json", ""));
		// without a token, and with a bad one: the server's state 4 reply comes back as it is
		assertEquals(4, new JSONObject(HttpUtil.post("blackList/get.json", "", false)).getInt("state"));
		Globals.token = "bad";
		assertEquals(4, new JSONObject(HttpUtil.post("user/getUser.json", "userId=" + Globals.userId)).getInt("state"));
	}

	/** Opens an edit dialog by its row, types the text and presses OK (the NEGATIVE button). */
	private void edit(Activity a, int row, String text) {
		a.findViewById(row).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(text);
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
	}

	private void pick(Activity a, int row, int item) {
		a.findViewById(row).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	private String room(Peer creator, String deviceId, double lat, double lng) throws Exception {
		// Posts the creator's location under this deviceId, then creates a room with the creator's
		// token. The roomId from the reply is how the tests look the room up in MucRoomDAO.
		post("notlogin/updateUserLocation.jspx", "appid=5&deviceId=" + deviceId + "&latitude=" + lat + "&longitude=" + lng);
		return new JSONObject(post("ofmucroom/create.json", "token=" + creator.token + "&name=r&time=600&endImage=&category=1"))
				.getString("roomId");
	}

	private static Location at(double lat, double lng) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lng);
		return l;
	}

	private static byte[] get(String url) throws Exception {
		InputStream in = new URL(url).openStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// Copies chunks until read returns -1 or 0, collecting the whole response body.
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		in.close();
		return buf.toByteArray();
	}
}
