/** 群. */
final class Group {
	/**
	 * A group id also keys its chat in MMIDlet, sharing one table with contacts.
	 */
	final String id;
	final String name;

	Group(String id, String name) {
		this.id = id;
		this.name = name;
	}
}
