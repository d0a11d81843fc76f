package cn.xiaoneng.uiapi;

/**
 * 小能 SDK 回调,获取客户端的操作并做出相对应的反应
 */

public interface XNSDKListenerAPP {


	/**
	 * 获得当前的会话数
	 *
	 * @param sessionNum
	 */
	void onChatSessionNum(int sessionNum);

	/**
	 * 拒绝访客的返回
	 *
	 * @param userId
	 * @param code
	 */
	void onRefuseVisitor(String userId, int code);

	/**
	 * 回复访客邀请的返回
	 *
	 * @param userId
	 * @param token
	 * @param operation
	 */
	void onInvitationResponse(String userId, String token, int operation);

	/**
	 * 访客信息变化的时候回调
	 *
	 * @param userId
	 * @param lastUpdateTimeMillis
	 * @param loginTimeMillis
	 * @param clientType
	 */
	void onDeviceType(String userId, String lastUpdateTimeMillis, String loginTimeMillis, int clientType);

	/**
	 * 点击功能按钮
	 * position 位置
	 */

	void onClickFunctionIcon(String functionName, String position);

}
