/** 好友或陌生人. state: 0 正常, 1 已屏蔽, 2 待验证. */
final class Contact {
	final String id;
	final String name;
	/**
	 * Parsed from a list line's third field; any value besides 1 or 2 shows as normal.
	 */
	final int state;

	Contact(String id, String name, int state) {
		this.id = id;
		this.name = name;
		this.state = state;
	}

	boolean isBlocked() {
		return state == 1;
	}

	boolean isPending() {
		return state == 2;
	}
}
