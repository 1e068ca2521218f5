/*
 * Holds a month's opening balance and when it last changed, and serializes it field by field
 * through Java object streams. writeObject emits a version int, then month, balance and changed,
 * and readObject must read them in that same order, discarding the version.
 */
package de.torteria.app;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

/**
 * Start balance of a month, with the date of its last change, and
 * store/load functions.
 */
public class StartBalance {
	private Date month;
	private Double balance;
	private Date changed;

	/**
	 * Private and never assigned in this class, so every write records 0.
	 */
	private static int version;

	public StartBalance(Date month, Double balance, Date changed) {
		this.month = month;
		this.balance = balance;
		this.changed = changed;
	}

	public void writeObject(ObjectOutputStream objectOutputStream)
			throws IOException {
		objectOutputStream.writeInt(version);
		objectOutputStream.writeObject(month);
		objectOutputStream.writeObject(balance);
		objectOutputStream.writeObject(changed);
	}

	public void readObject(ObjectInputStream objectInputStream)
			throws IOException, ClassNotFoundException {
		// fetch version
		objectInputStream.readInt();

		// The casts throw ClassCastException if the stream was not written by writeObject in this
		// order.
		month = (java.util.Date) objectInputStream.readObject();
		balance = (Double) objectInputStream.readObject();
		changed = (java.util.Date) objectInputStream.readObject();
	}

	public Date getMonth() {
		return month;
	}

	public void setMonth(Date month) {
		this.month = month;
	}

	public Double getBalance() {
		return balance;
	}

	public void setBalance(Double balance) {
		this.balance = balance;
	}

	public Date getChanged() {
		return changed;
	}

	public void setChanged(Date changed) {
		this.changed = changed;
	}

	/**
	 * Leaves every field null, for an instance that readObject fills afterwards.
	 */
	public StartBalance() {
	}

}
