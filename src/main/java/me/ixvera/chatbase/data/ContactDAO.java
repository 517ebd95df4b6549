package me.ixvera.chatbase.data;

import me.ixvera.chatbase.utils.DataUtils;

public class ContactDAO {
	// 没有时返回 null
	public static Contact findByUserId(String userId) {
		return DataUtils.query(Contact.class, "userId=?", userId);
	}
}
