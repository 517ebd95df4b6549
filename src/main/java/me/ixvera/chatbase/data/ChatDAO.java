/*
 * Fetches the one-to-one message with the given pid through DataUtils.query.
 */
package me.ixvera.chatbase.data;

import me.ixvera.chatbase.utils.DataUtils;

public class ChatDAO {
	public static Chat findByPid(String pid) {
		return DataUtils.query(Chat.class, "pid=?", pid);
	}
}
