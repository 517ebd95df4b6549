/*
 * Status codes paired with user-facing Chinese descriptions, grouped into system (-1 to 99), user
 * (1000xx and nearby), group (3000xx) and chat-server (400000) errors. getST turns a numeric code
 * back into a constant.
 */
package me.ixvera.chatbase;

/**
 * 系统状态维护类
 */
public enum ST {

	unknow(-1,"未知状态"), 
	ok(0,""), 
	sysError(1,"系统错误"), 
	netError(2,"网络错误"), 
	tokenLost(3,"缺少参数token"), 
	tokenError(4,"缺少参数token"), 
	paramError(5,"参数错误"), 
	belongError(6,"数据所属错误"), 
	smsGetwayError(7,"短信网关不可用"),
	userNotLogin(8,"用户未登录"),
	norole(10,"没有权限"),
	unknowError(99, "未知错误"),
	
	/************ 用户相关  ****************/
	userRegistExist(100000, "用户已注册"),
	userNotExist(100001, "用户不存在"),
	userRegMobError(100002, "手机号不正确"),
	userUnregist(100100, "用户未注册"),
	userForgetTooMany(100101, "发送密码次数太多"),
	userRegistVerfyError(100102, "校验码错误"),
	userIsBlockUser(100200, "用户已存在于黑名单"),
	userSmsSendMax(100300, "下发短信太多"),
	SmsSendDefeated(100400, "发送短信失败"),
	loginWrongPassword(100110, "密码错误"),
	groupNameNotAvailable(110011, "圈子名称已被使用"),
	contactNotExist(200000, "联系人不存在"),
	activateSMSFailed(111111, "激活失败"),
	
	/************ 群组相关  ****************/
	roomExist(300000,"圈子已存在"),
	roomNotExist(300001,"圈子不存在"),
	roomCreateNotAllowed(300002,"只能注册1个圈子"),
	roomCreateException(300003,"创建圈子失败"),
	
	creatRoomTooMore(300004,"创建房间太频繁"),
	XMPPError(400000,"聊天服务器异常");
	
	/**
	 * Both fields are public and settable, and every enum constant is a process-wide singleton. A
	 * setState call therefore changes the code for all callers and changes what getST matches. As
	 * declared, every code is unique.
	 */
	public int state;
	public String description;

	private ST(int state, String desc) {
		this.state = state;
		this.description = desc;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the constant whose code matches, and unknow when none does.
	 */
	public static ST getST(int st) {
		// This is a linear scan in declaration order. getST(300001) returns roomNotExist. getST(9)
		// matches nothing and falls through to unknow, the same result as getST(-1).
		for(ST s : ST.values()){
			if(s.state == st){
				return s;
			}
		}
		return unknow;
	}
}
