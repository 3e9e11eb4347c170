/** 界面文字. */
final class Strings {
	/** 加载步骤: 连接, 登录, 接收列表, 填充列表. */
	static final String[] loadingSteps = { "正在连接...", "正在登录...", "正在接收列表...", "正在加载列表..." };
}
