/** 列表项的类型. */
final class ActionType {
	/**
	 * Entry picks CONTACT whenever its contact is non-null, and GROUP otherwise.
	 */
	static final int CONTACT = 1;
	static final int GROUP = 2;
}
