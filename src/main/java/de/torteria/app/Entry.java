/*
 * Holds one booking: amount, date, category, account and person references, an optional recurrence
 * (interval, interval type, end date) and a transfer flag with a second account. writeObject and
 * readObject serialize the fields by hand in a fixed order behind a leading version number, so
 * streams from older versions stop reading before the field groups they lack. Several getters
 * normalize stored values: empty account and person ids read as "0", a null father id as "", and a
 * recurring interval below 1 as 1. A per-month occurrence date can be attached to recurring
 * entries without touching the stored date.
 */
package de.torteria.app;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

public class Entry {
	/**
	 * Values for intervalType; MONTH is the default in both constructors.
	 */
	public static int MONTH = 0;
	public static int WEEK = 1;	
		
	public static String DATE_FORMAT = "dd.MM.yyyy";
	
	/**
	 * Written first by writeObject; readObject reads the later field groups only when the stream
	 * version is at least 1, 2 and 3.
	 */
	private static int version = 3;

	private String uuid;
	private String categoryUuid;
	private String accountUuid;
	private String accountUuid2;
	private String fatherUuid;
	private String name;
	private Date date;
	private Double val;
	private boolean deleted;
	private Date changed;
	private String personUuid;
	/**
	 * A recurring entry
	 */
	private boolean recurring;
	private Date endDate;
	private int interval;
	private int isTransfer;
	
	
	private int intervalType = MONTH;
	private String note = "";

	/**
	 * Display date of a recurring entry within the month being viewed; it is neither serialized
	 * nor copied by the copy constructor.
	 */
	private Date tempDateInCurrentMonth = null;

	public Entry(String uuid, String categoryUuid, String fatherUuid, String name,
			Date date, Double mAmount, boolean mDeleted, Date mChanged,
			String mAccountUuid, String personUuid, boolean mRecurring,
			Date mEndDate, int mInterval, int intervalType, String mNote, int isTransfer, String accountUuid2) {
		super();		
		this.uuid = uuid;
		this.categoryUuid = categoryUuid;
		this.fatherUuid = fatherUuid;
		this.name = name;
		this.date = date;
		this.val = mAmount;
		this.deleted = mDeleted;
		this.changed = mChanged;		
		this.accountUuid = mAccountUuid;
		this.personUuid = personUuid;
		this.recurring = mRecurring;
		this.endDate = mEndDate;
		this.interval = mInterval;
		this.intervalType = intervalType;
		this.note = mNote;
		this.isTransfer = isTransfer;		
		this.accountUuid2 = accountUuid2;
	}
	
	public boolean isRecurring() {
		return recurring;
	}
	
	public int getInterval() {
		// A recurring entry with interval 0 or below is treated as repeating every 1 period;
		// non-recurring entries return the raw value.
		if(this.isRecurring() && this.interval <= 0) {
			return 1;
		}
		return this.interval;
	}

	public void setInterval(int interval) {
		this.interval = interval;
	}

	public void setRecurring(boolean recurring) {
		this.recurring = recurring;
	}

	public Date getEndDate() {
		return endDate;
	}
	
	public Entry(Entry entry) {
		// Copies through getters, so normalized values are copied: a null account id becomes "0",
		// a null father id "", and interval 0 on a recurring entry becomes 1. The Date objects are
		// shared, not cloned.
		this(entry.getUuid(),entry.getCategoryUuid(),entry.getFatherUuid(),entry.getName(),
				entry.getDate(),entry.getValue(),entry.isDeleted(),	entry.getChanged(),entry.getAccountUuid(),
				entry.getPersonUuid(),entry.isRecurring(),entry.getEndDate(),entry.getInterval(),
				entry.getIntervalType(),entry.getNote(),entry.getIsTransfer(),entry.getAccountUuid2());
	}

	public Entry() {	
		intervalType = MONTH; // Default MONTH
		note = ""; // Default is empty
	}

	public void setEndDate(Date endDate) {
		// The end date is passed through DateHelper.setToLastMinute before it is stored.
		this.endDate = DateHelper.setToLastMinute(endDate);
	}

	/**
	 * Field order must stay identical to readObject, and new fields go after the last group
	 * together with a version bump.
	 */
	public void writeObject(ObjectOutputStream oos)throws IOException {        
        oos.writeInt(version);
        oos.writeObject(uuid);
        oos.writeObject(categoryUuid);
        oos.writeObject(fatherUuid);
        oos.writeObject(name);
        oos.writeObject(date);
        oos.writeDouble(val);
        oos.writeBoolean(deleted);
        oos.writeObject(changed);
        oos.writeObject(accountUuid);
        oos.writeObject(personUuid);
        oos.writeBoolean(recurring);
        oos.writeObject(endDate);
        oos.writeInt(interval);
        
        oos.writeInt(intervalType);
        oos.writeObject(note);
        
        oos.writeInt(isTransfer);
        oos.writeObject(accountUuid2);
    }

    public void readObject(ObjectInputStream in)throws IOException, ClassNotFoundException {
        // Example: a stream written with version 2 reads recurrence, interval type and note but
        // leaves isTransfer and accountUuid2 as they were, 0 and null on a new Entry().
        int ver = in.readInt();
        uuid = (String)in.readObject();
        categoryUuid = (String)in.readObject();
        fatherUuid = (String)in.readObject();
        name = (String)in.readObject();    
        date = (Date)in.readObject();    
        val = in.readDouble();
        deleted = in.readBoolean();
        changed = (Date)in.readObject();
        accountUuid = (String)in.readObject();
        personUuid = (String)in.readObject();
        if(ver>=1) {
        	 recurring = in.readBoolean();        
             endDate = (Date)in.readObject();
             interval = in.readInt();
        }       
        if(ver>=2) {
        	intervalType = in.readInt();
        	note = (String)in.readObject();
        }
        if(ver>=3) {
        	this.isTransfer = in.readInt();
        	this.accountUuid2 = (String)in.readObject();
        }
    }

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// Stores the name with surrounding whitespace trimmed.
		this.name = name.trim();
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public double getValue() {
		return val;
	}

	public void setValue(double value) {
		this.val = value;
	}

	public String getCategoryUuid() {
		return categoryUuid;
	}

	public void setCategoryUuid(String categoryUuid) {
		this.categoryUuid = categoryUuid;
	}

	@Override
	public String toString() {
		return this.name + " " + this.date.toString() + " " + this.val.toString();
	}

	public String getFatherUuid() {	
		// A missing father id is reported as "" rather than null.
		return (fatherUuid == null)? "":fatherUuid;
	}

	public void setFatherUuid(String fatherUuid) {
		this.fatherUuid = fatherUuid;
	}


	public String getAccountUuid() {
		// A null or empty account id is reported as "0"; getPersonUuid and getAccountUuid2 follow
		// the same rule.
		return (this.accountUuid == null || this.accountUuid.equals(""))?"0":accountUuid;
	}
	
	public void setAccountUuid(String accountUuid) {
		this.accountUuid = accountUuid;
	}

	public String getPersonUuid() {
		return (this.personUuid == null || this.personUuid.equals(""))?"0":personUuid;
	}

	public void setPersonUuid(String personUuid) {
		this.personUuid = personUuid;
	}
	
	public int getIntervalType() {
		return intervalType;
	}

	public void setIntervalType(int intervalType) {
		this.intervalType = intervalType;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	/**
	 * Get date of the entry for the current month. If temp date was set, return temp date, otherwise the
	 * normal date. 
	 * 
	 * @return Date of the entry for the current month.
	 */
	public Date getDateInCurrentMonth() {		
		// Non-recurring entries always report their own date; recurring ones use the temporary
		// date when one was set.
		if(this.isRecurring()) {
			return (this.tempDateInCurrentMonth == null)? this.date:this.tempDateInCurrentMonth;
		} else {
			return this.date;
		}		
	}

	public void setDateInCurrentMonth(Date tempDateInCurrentMonth) {
		this.tempDateInCurrentMonth = tempDateInCurrentMonth;
	}

	public int getIsTransfer() {
		return isTransfer;
	}

	public void setIsTransfer(int isTransfer) {
		this.isTransfer = isTransfer;
	}
	
	public String getAccountUuid2() {
		return (this.accountUuid2 == null || this.accountUuid2.equals(""))?"0":accountUuid2;
	}
	
	public void setAccountUuid2(String accountUuid2) {
		this.accountUuid2 = accountUuid2;
	}

}
