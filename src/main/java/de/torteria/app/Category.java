/*
 * Holds a category's name, income or expense kind, budget, color and sort order, plus its uuid,
 * deleted flag and change date, and copies them to or from an object stream. writeObject writes a
 * version int and then eight fields in a fixed order. readObject discards the int and reads them
 * back in the same order, so a new field has to go into both methods at the same position.
 * isHeader is not in the stream, so it stays false when a record is read into a new Category.
 */
package de.torteria.app;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

/**
 * An income or expense category, with its budget, color and sort order, and store/load functions.
 * isExpense is 1 for an expense category and 0 for an income category.
 */
public class Category {
	private String uuid;
	private String category;
	private long isExpense;
	private double budget;
	private boolean deleted;
	private Date changed;
	private long color;
	private long sortOrder;

	/**
	 * Marks a header row of the category list. It is not stored.
	 */
	public boolean isHeader = false;

	/**
	 * Private and never assigned in this class, so the version written is always 0.
	 */
	private static int version;

	public Category() {
	}

	/**
	 * Leaves uuid and changed null and deleted false until their setters run; writing such an
	 * object writes null references for uuid and changed.
	 */
	public Category(String category, long isExpense, double budget, long color, long sortOrder) {
		this.category = category;
		this.isExpense = isExpense;
		this.budget = budget;
		this.color = color;
		this.sortOrder = sortOrder;
	}

	public void writeObject(ObjectOutputStream objectOutputStream)
			throws IOException {
		objectOutputStream.writeInt(version);
		objectOutputStream.writeObject(uuid);
		objectOutputStream.writeObject(category);
		objectOutputStream.writeLong(isExpense);
		objectOutputStream.writeDouble(budget);
		objectOutputStream.writeBoolean(deleted);
		objectOutputStream.writeObject(changed);
		objectOutputStream.writeLong(color);
		objectOutputStream.writeLong(sortOrder);
	}

	public void readObject(ObjectInputStream objectInputStream)
			throws IOException, ClassNotFoundException {
		// fetch version
		objectInputStream.readInt();

		uuid = (String) objectInputStream.readObject();
		category = (String) objectInputStream.readObject();
		// Read with readLong because it is written with writeLong; reading it as an int would take
		// 4 of its 8 bytes and shift every later field by four bytes.
		isExpense = objectInputStream.readLong();
		budget = objectInputStream.readDouble();
		deleted = objectInputStream.readBoolean();
		changed = (java.util.Date) objectInputStream.readObject();
		color = objectInputStream.readLong();
		sortOrder = objectInputStream.readLong();
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public long getIsExpense() {
		return isExpense;
	}

	public void setIsExpense(long isExpense) {
		this.isExpense = isExpense;
	}

	public double getBudget() {
		return budget;
	}

	public void setBudget(double budget) {
		this.budget = budget;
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

	public long getColor() {
		return color;
	}

	public void setColor(long color) {
		this.color = color;
	}

	public long getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(long sortOrder) {
		this.sortOrder = sortOrder;
	}

	public void setHeader(boolean isHeader) {
		this.isHeader = isHeader;
	}

}
