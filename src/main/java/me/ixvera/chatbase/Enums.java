/*
 * val is the integer written to, and matched against, the stored rows for chat type and message
 * state.
 */
package me.ixvera.chatbase;

public class Enums {

	// 会话类型
	public enum ChatType {
		muc(1), chat(2);
		public int val;

		ChatType(int val) {
			this.val = val;
		}
	}

	// 消息状态
	public enum MsgState {
		sending(0), sendOk(1), receive(2);
		public int val;

		MsgState(int val) {
			this.val = val;
		}
	}
}
