/*
 * Holds one person's uuid, name, deleted flag and change date, and copies them to or from an
 * object stream. writeObject writes a version int followed by uuid, name, deleted and changed.
 * readObject throws the int away and reads the four back in the same order.
 */
package de.torteria.app;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

/**
 * A person that entries are assigned to. The person with uuid "0" stands for "no person".
 * Has store/load functions.
 */
public class PersonItem {
	private String uuid;
	private String name;
	private boolean deleted;
	private Date changed;

	/**
	 * Private and not assigned in this class, so it stays 0.
	 */
	private static int version;

	public PersonItem() {
	}

	/**
	 * Sets only uuid and name; deleted stays false and changed stays null until they are set.
	 */
	public PersonItem(String uuid, String name) {
		this.uuid = uuid;
		this.name = name;
	}

	public void writeObject(ObjectOutputStream objectOutputStream)
			throws IOException {
		objectOutputStream.writeInt(version);
		objectOutputStream.writeObject(uuid);
		objectOutputStream.writeObject(name);
		objectOutputStream.writeBoolean(deleted);
		objectOutputStream.writeObject(changed);
	}

	public void readObject(ObjectInputStream objectInputStream)
			throws IOException, ClassNotFoundException {
		// fetch version
		objectInputStream.readInt();

		uuid = (String) objectInputStream.readObject();
		name = (String) objectInputStream.readObject();
		deleted = objectInputStream.readBoolean();
		// The cast fails with ClassCastException if the stream holds another type at this place; a
		// null that was written comes back as null.
		changed = (java.util.Date) objectInputStream.readObject();
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public Date getChanged() {
		return changed;
	}

	public void setChanged(Date changed) {
		this.changed = changed;
	}

	@Override
	public String toString() {
		// The CSV export writes the object itself.
		return name;
	}

}
