/*
 * Holds an account's start balance for one month, its change date and whether the user entered it,
 * and copies these to or from an object stream. writeObject writes a version int and then the five
 * fields in a fixed order. readObject discards the int and reads them back in that order.
 */
package de.torteria.app;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

/**
 * Start balance of an account in a month, with the date of its last change, and
 * store/load functions. manuallyChanged marks a balance the user entered.
 */
public class MonthStart {
	private String uuidAccount;
	private Date month;
	private double balance;
	private Date changed;
	private boolean manuallyChanged;

	/**
	 * Private and never assigned here, so every record begins with 0.
	 */
	private static int version;

	public MonthStart() {
	}

	public void writeObject(ObjectOutputStream objectOutputStream)
			throws IOException {
		objectOutputStream.writeInt(version);
		objectOutputStream.writeObject(uuidAccount);
		objectOutputStream.writeObject(month);
		objectOutputStream.writeDouble(balance);
		objectOutputStream.writeObject(changed);
		// Written last, after changed, and readObject reads it last too. If the two are swapped in
		// only one method, readObject meets primitive data where it expects an object and throws
		// OptionalDataException.
		objectOutputStream.writeBoolean(manuallyChanged);
	}

	public void readObject(ObjectInputStream objectInputStream)
			throws IOException, ClassNotFoundException {
		// fetch version
		objectInputStream.readInt();

		uuidAccount = (String) objectInputStream.readObject();
		month = (java.util.Date) objectInputStream.readObject();
		balance = objectInputStream.readDouble();
		changed = (java.util.Date) objectInputStream.readObject();
		manuallyChanged = objectInputStream.readBoolean();
	}

	public String getUuidAccount() {
		return uuidAccount;
	}

	public void setUuidAccount(String uuidAccount) {
		this.uuidAccount = uuidAccount;
	}

	public Date getMonth() {
		return month;
	}

	public void setMonth(Date month) {
		this.month = month;
	}

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public Date getChanged() {
		return changed;
	}

	public void setChanged(Date changed) {
		this.changed = changed;
	}

	public boolean isManuallyChanged() {
		return manuallyChanged;
	}

	public void setManuallyChanged(boolean manuallyChanged) {
		this.manuallyChanged = manuallyChanged;
	}

}
