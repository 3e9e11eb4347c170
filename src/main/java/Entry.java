/** 列表中的一行: 一个联系人或一个群. */
final class Entry {
	final int type;
	final Contact contact;
	final Group group;

	Entry(Contact contact, Group group) {
		// A null contact makes the entry a group, so name() then reads group and needs it
		// non-null.
		this.type = contact != null ? ActionType.CONTACT : ActionType.GROUP;
		this.contact = contact;
		this.group = group;
	}

	String name() {
		return contact != null ? contact.name : group.name;
	}
}
