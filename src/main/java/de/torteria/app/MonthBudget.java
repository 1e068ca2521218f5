/*
 * Holds the budget of one category, named by its uuid, from a given month on, with its change
 * date, and copies it to or from an object stream. writeObject writes a version int, then uuidCat,
 * month, budget and changed. readObject skips the int and reads the same four values in the same
 * order.
 */
package de.torteria.app;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

/**
 * Budget of a category from a month on, with the date of its last change, and
 * store/load functions.
 */
public class MonthBudget {
	private String uuidCat;
	private Date month;
	private double budget;
	private Date changed;

	/**
	 * Never assigned in this class, so 0 is written at the start of every record.
	 */
	private static int version;

	/**
	 * All fields start as null or 0.0; a record written before its setters run carries null
	 * references.
	 */
	public MonthBudget() {
	}

	public void writeObject(ObjectOutputStream objectOutputStream)
			throws IOException {
		objectOutputStream.writeInt(version);
		objectOutputStream.writeObject(uuidCat);
		objectOutputStream.writeObject(month);
		objectOutputStream.writeDouble(budget);
		objectOutputStream.writeObject(changed);
	}

	public void readObject(ObjectInputStream objectInputStream)
			throws IOException, ClassNotFoundException {
		// fetch version
		objectInputStream.readInt();

		uuidCat = (String) objectInputStream.readObject();
		month = (java.util.Date) objectInputStream.readObject();
		budget = objectInputStream.readDouble();
		changed = (java.util.Date) objectInputStream.readObject();
	}

	public String getUuidCat() {
		return uuidCat;
	}

	public void setUuidCat(String uuidCat) {
		this.uuidCat = uuidCat;
	}

	public Date getMonth() {
		return month;
	}

	public void setMonth(Date month) {
		this.month = month;
	}

	public double getBudget() {
		return budget;
	}

	public void setBudget(double budget) {
		this.budget = budget;
	}

	public Date getChanged() {
		return changed;
	}

	public void setChanged(Date changed) {
		this.changed = changed;
	}

}
