/*
 * Checks the storage rules that room and message code depends on. It covers MucRoom's countdown
 * text and its save-by-roomId, the argument forms DataUtils accepts for ordering, selection and
 * arguments, and Globals persistence. Each test builds its own rows through the model classes and
 * reads them back through the same static helpers, so a change to one form shows up as a count or
 * value mismatch here.
 */
package me.ixvera.groups;

import java.util.LinkedList;

import me.ixvera.chatbase.Globals;
import me.ixvera.chatbase.data.DataHelper;
import me.ixvera.chatbase.data.Msg;
import me.ixvera.chatbase.data.MucRoom;
import me.ixvera.chatbase.utils.DataUtils;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the room jobs rest on: room countdown and saving, DataUtils call forms, Globals persistence. */
public class DataRulesTest extends AppTestBase {

	@Test
	public void roomCountdownSavingAndMaxRoomId() throws Exception {
		MucRoom r = new MucRoom();
		// 3725900 ms is 1 h 2 min 5.9 s. The expected "01:02:05" means the remainder is cut off,
		// not rounded. The few milliseconds that pass before getLeftTime only make that remainder
		// smaller.
		r.endtime = System.currentTimeMillis() + 3725900;
		assertEquals("01:02:05", r.getLeftTime());
		// An end time already in the past must show as zero, not as a negative count.
		r.endtime = System.currentTimeMillis() - 5000;
		assertEquals("00:00:00", r.getLeftTime());

		// The clock is read before the save so the end time can be bounded on both sides: saving
		// adds the JSON "time" field, in milliseconds, to the clock at the moment of the save.
		long before = System.currentTimeMillis();
		MucRoom first = MucRoom.saveMucRoom(new JSONObject("{roomId:'100005',description:'a',time:60000}"));
		assertTrue(first.endtime >= before + 60000 && first.endtime <= System.currentTimeMillis() + 60000);
		MucRoom.saveMucRoom(new JSONObject("{roomId:'100003',description:'c',time:1000}"));
		// Saving an existing roomId again updates that row in place: it keeps the same _id, takes
		// the new description, and the table still holds two rows.
		MucRoom again = MucRoom.saveMucRoom(new JSONObject("{roomId:'100005',description:'b',time:1000}"));
		assertEquals(first._id, again._id);
		assertEquals("b", MucRoom.findByRoomId("100005").description);
		assertEquals(2, DataUtils.simpleQueryForLong("select count(*) from MucRoom"));
		assertEquals(100005, Globals.maxRoomId);
	}

	@Test
	public void dataUtilsCallForms() throws Exception {
		// Three rooms with categories 2, 1, 2 and upnum 1, 2, 3. Category 2 therefore matches the
		// first and third rooms, and the upnum total is 6.
		String[] ids = { "100001", "100002", "100003" };
		int[] cats = { 2, 1, 2 };
		for (int i = 0; i < ids.length; i++) {
			MucRoom r = new MucRoom();
			r.roomId = ids[i];
			r.category = cats[i];
			r.upnum = i + 1;
			r.insert();
		}
		// Argument order is class, order-by, selection, then selection arguments. "roomId desc"
		// puts 100003 ahead of 100001.
		LinkedList<MucRoom> two = DataUtils.list(MucRoom.class, "roomId desc", "category=?", "2");
		assertEquals(2, two.size());
		assertEquals("100003", two.get(0).roomId);
		assertEquals("100001", two.get(1).roomId);
		// An empty or null selection and a null order each list every row. A selection that
		// matches nothing gives an empty list rather than null.
		assertEquals(3, DataUtils.list(MucRoom.class, null, "").size());
		assertEquals(3, DataUtils.list(MucRoom.class, "roomId", null).size());
		assertEquals(0, DataUtils.list(MucRoom.class, null, "category=?", "9").size());

		// query returns one matching row, or null when none matches. queryInt reads the named
		// column of the matched row through the content URI and gives 0 when no row matches.
		assertEquals("100002", DataUtils.query(MucRoom.class, "category=?", "1").roomId);
		assertNull(DataUtils.query(MucRoom.class, "roomId=?", "1"));
		assertEquals(3, DataUtils.queryInt(MucRoom.CONTENT_URI, new String[] { "upnum" }, "roomId=?", "100003"));
		assertEquals(0, DataUtils.queryInt(MucRoom.CONTENT_URI, new String[] { "upnum" }, "roomId=?", "1"));
		// simpleQueryForLong runs raw SQL against the table: 1 + 2 + 3 = 6.
		assertEquals(6, DataUtils.simpleQueryForLong("select sum(upnum) from MucRoom"));
	}

	@Test
	public void globalsSurviveReloadAndUnreadIsWritten() throws Exception {
		// A string and two numbers are saved, cleared, then reloaded, showing that save and
		// loadKeyVal round-trip each field type.
		Globals.nickname = "小明";
		Globals.maxRoomId = 100007;
		Globals.age = 21;
		Globals.save();
		Globals.nickname = null;
		Globals.maxRoomId = 0;
		Globals.age = 0;
		DataHelper.loadKeyVal(Globals.class);
		assertEquals("小明", Globals.nickname);
		assertEquals(100007, Globals.maxRoomId);
		assertEquals(21, Globals.age);

		Msg m = new Msg();
		m.userId = "10009";
		m.roomId = "0";
		m.chatType = 2;
		m.unread = 4;
		m.insert();
		// updateMsgUnread must pick up the stored unread count of 4. Clearing msgUnRead and
		// reloading proves it also wrote the total to the key/value store.
		Globals.updateMsgUnread();
		assertEquals(4, Globals.msgUnRead);
		Globals.msgUnRead = 0;
		DataHelper.loadKeyVal(Globals.class);
		assertEquals(4, Globals.msgUnRead);
	}
}
