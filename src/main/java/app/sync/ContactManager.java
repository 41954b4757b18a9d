/*
 * Moves contacts between the Android contacts provider and the app's Contact model, in both
 * directions. Reading starts with loadContactIds or loadContacts, which collect ids into
 * contactIds; loadContacts then builds Contact objects from the provider's data rows, and
 * loadContact builds one from a single raw contact. loadContacts files each contact it builds into
 * the nested contactsByName index, which isDuplicate and removeDuplicates later search by name,
 * birthday, company and job title. Writing goes through insertContact, which sends one batch of
 * inserts built by buildInsertOperations and then attaches a photo with setContactPhoto. The
 * static label helpers and getUrlLabel convert between provider type codes and the label text
 * stored in the model, so a label read by a loader maps back to the same code on insert. reset
 * clears all the shared maps, while loadContacts clears only the id maps and leaves contactsByName
 * to keep growing.
 */
package app.sync;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zenvira.smartio.App;
import com.zenvira.smartio.models.Address;
import com.zenvira.smartio.models.Contact;
import com.zenvira.smartio.util.LoadState;

import app.transfer2.CategoryList;
import app.transfer2.TransferManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * The static methods use only the App context and the provider. The instance methods read and
 * write the collections below, so one instance holds one loaded snapshot plus its duplicate index
 * and counters.
 */
public class ContactManager {

	/**
	 * After loadContactIds this holds raw contact _ID values. After loadContacts it holds
	 * aggregate CONTACT_ID values, and the same id can appear more than once when several raw
	 * contacts share one aggregate contact. getContactCount and getContactId read this list.
	 */
	public ArrayList<Long> contactIds = new ArrayList<Long>();
	/**
	 * Keyed by the contact id written as a decimal string and filled only by loadContacts. Because
	 * of the get-or-create lookup there, all data rows with the same CONTACT_ID merge into one
	 * Contact object.
	 */
	public HashMap<String, Contact> contactsById = new HashMap<String, Contact>();
	// firstname, lastname, birthday seconds, company, middlename, jobtitle
	// vnd.android.cursor.item/organization data1(company), data4(title), data5(department)
	public HashMap<String, HashMap<String, HashMap<String, HashMap<String, HashMap<String, HashMap<String, ArrayList<Contact>>>>>>> contactsByName = new HashMap<String, HashMap<String, HashMap<String, HashMap<String, HashMap<String, HashMap<String, ArrayList<Contact>>>>>>>();
	// contact ids per account name
	public HashMap<String, ArrayList<Long>> contactIdsByAccount;
	/**
	 * Maps a given name to the ids carrying it. Both loaders add an id to a name's list only once,
	 * and only when the given name is not empty.
	 */
	public HashMap<String, ArrayList<Long>> contactIdsByFirstName = new HashMap<String, ArrayList<Long>>();

	public ArrayList<Long> loadedContactIds = new ArrayList<Long>();

	/**
	 * Set only while loadContacts retries itself after an IllegalStateException. It limits that
	 * retry to one level, so a second failure inside the retry is not retried again.
	 */
	private boolean reloadingAfterError = false;

	/**
	 * indexedCount goes up once per data row that loadContacts indexes, not once per contact.
	 * duplicateFoundCount is raised by isDuplicate when no match is found. The last two counters
	 * are raised by removeDuplicates, by the entries it removed and by the ids it was given.
	 */
	public int indexedCount = 0;
	public int duplicateFoundCount = 0;
	public int removedDuplicateCount = 0;
	public int totalDuplicateCount = 0;
	/**
	 * loadContact and loadContacts try these patterns in array order and keep the first that
	 * parses. DateFormat.parse does not have to consume the whole string, so
	 * "1990-05-17T10:00:00Z" matches the first pattern and its time part is dropped. Reordering
	 * the array therefore changes results. The instances are shared and SimpleDateFormat keeps
	 * parse state in the object.
	 */
	public final SimpleDateFormat[] dateFormats = new SimpleDateFormat[] {
			new SimpleDateFormat("yyyy-MM-dd", Locale.US),
			new SimpleDateFormat("--MM-dd", Locale.US),
			new SimpleDateFormat("MM-dd-yyyy HH:mm:ss zzz", Locale.US),
			new SimpleDateFormat("dd-yyyy", Locale.US),
			new SimpleDateFormat("yy-MM-dd", Locale.US),
			new SimpleDateFormat("yyyy/MM/dd", Locale.US),
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US),
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US),
			new SimpleDateFormat("yyyyMMdd", Locale.US),
			new SimpleDateFormat("yyyy-MM dd'T'HH:mm:ss.SSS'Z'", Locale.US) };

	/**
	 * Counts raw contacts whose CONTACT_ID is above zero. With maxCount true the result is capped
	 * at 2, so 37 rows give 2 and 1 row gives 1. A null cursor, an empty result or any exception
	 * gives 0, and the finally block closes the cursor in every case.
	 */
	public static long countContacts(boolean maxCount) {
		long count = 0;
		Cursor cursor = null;
		try {

			cursor = App.getInstance().getContentResolver()
					.query(RawContacts.CONTENT_URI, null, RawContacts.CONTACT_ID+"> ?", new String[]{"0"}, null);

			if (cursor != null && cursor.getCount() > 0) {
				if (maxCount)
					count = Math.min(cursor.getCount(), 2);
				else
					count = cursor.getCount();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return count;
	}

	/**
	 * Compares the label, ignoring case, with the device-localized labels for work, home and
	 * other, in that order. Any other text, such as "Cottage", gives TYPE_CUSTOM, and
	 * buildInsertOperations then stores that text as the row's LABEL. The label must not be null,
	 * because compareToIgnoreCase throws on null.
	 */
	static public int postalTypeFromLabel(String label) {
		if (label.compareToIgnoreCase(String
				.valueOf(ContactsContract.CommonDataKinds.StructuredPostal
						.getTypeLabel(App.getContext().getResources(),
								StructuredPostal.TYPE_WORK, ""))) == 0)
			return StructuredPostal.TYPE_WORK;
		else if (label.compareToIgnoreCase(String
				.valueOf(ContactsContract.CommonDataKinds.StructuredPostal
						.getTypeLabel(App.getContext().getResources(),
								StructuredPostal.TYPE_HOME, ""))) == 0)
			return StructuredPostal.TYPE_HOME;
		else if (label.compareToIgnoreCase(String
				.valueOf(ContactsContract.CommonDataKinds.StructuredPostal
						.getTypeLabel(App.getContext().getResources(),
								StructuredPostal.TYPE_OTHER, ""))) == 0)
			return StructuredPostal.TYPE_OTHER;

		return StructuredPostal.TYPE_CUSTOM;
	}

	/**
	 * Same scheme as postalTypeFromLabel, checking the localized email labels for work, home,
	 * mobile and other in that order. Text that matches none of them becomes TYPE_CUSTOM, and the
	 * label must be non-null.
	 */
	static public int emailTypeFromLabel(String label) {
		if (label.compareToIgnoreCase(String
				.valueOf(ContactsContract.CommonDataKinds.Email
						.getTypeLabel(App.getContext().getResources(),
								Email.TYPE_WORK, ""))) == 0)
			return Email.TYPE_WORK;
		else if (label.compareToIgnoreCase(String
				.valueOf(ContactsContract.CommonDataKinds.Email
						.getTypeLabel(App.getContext().getResources(),
								Email.TYPE_HOME, ""))) == 0)
			return Email.TYPE_HOME;
		else if (label.compareToIgnoreCase(String
				.valueOf(ContactsContract.CommonDataKinds.Email
						.getTypeLabel(App.getContext().getResources(),
								Email.TYPE_MOBILE, ""))) == 0)
			return Email.TYPE_MOBILE;
		else if (label.compareToIgnoreCase(String
				.valueOf(ContactsContract.CommonDataKinds.Email
						.getTypeLabel(App.getContext().getResources(),
								Email.TYPE_OTHER, ""))) == 0)
			return Email.TYPE_OTHER;

		return Email.TYPE_CUSTOM;
	}

	/**
	 * Tries each protocol code from 0 up to PROTOCOL_NETMEETING in ascending order and returns the
	 * first whose localized protocol name equals the label, ignoring case. If none matches it
	 * returns -1, the value of Im.PROTOCOL_CUSTOM, and buildInsertOperations then stores the label
	 * as CUSTOM_PROTOCOL.
	 */
	static public int imTypeFromLabel(String label) {
		int retValue = -1;
		for (int i = 0; i <= Im.PROTOCOL_NETMEETING; i++) {
			if (label.compareToIgnoreCase(String
					.valueOf(Im.getProtocolLabel(App.getContext()
							.getResources(), i, ""))) == 0) {
				retValue = i;
				break;
			}
		}
		return retValue;
	}

	/**
	 * Checks ten localized phone type labels in a fixed order: mobile, work, home, main, work fax,
	 * home fax, pager, other fax, work mobile, other. The first match wins. In an English locale
	 * "mobile" returns TYPE_MOBILE, and "Boat" falls through to TYPE_CUSTOM.
	 */
	static public int phoneTypeFromLabel(String label) {
		if (label.compareToIgnoreCase(String
				.valueOf(ContactsContract.CommonDataKinds.Phone
						.getTypeLabel(App.getContext().getResources(),
								Phone.TYPE_MOBILE, ""))) == 0)
			return Phone.TYPE_MOBILE;
		else if (label.compareToIgnoreCase(String
				.valueOf(ContactsContract.CommonDataKinds.Phone
						.getTypeLabel(App.getContext().getResources(),
								Phone.TYPE_WORK, ""))) == 0)
			return Phone.TYPE_WORK;
		else if (label.compareToIgnoreCase(String
				.valueOf(ContactsContract.CommonDataKinds.Phone
						.getTypeLabel(App.getContext().getResources(),
								Phone.TYPE_HOME, ""))) == 0)
			return Phone.TYPE_HOME;
		else if (label.compareToIgnoreCase(String
				.valueOf(ContactsContract.CommonDataKinds.Phone
						.getTypeLabel(App.getContext().getResources(),
								Phone.TYPE_MAIN, ""))) == 0)
			return Phone.TYPE_MAIN;
		else if (label.compareToIgnoreCase(String
				.valueOf(ContactsContract.CommonDataKinds.Phone
						.getTypeLabel(App.getContext().getResources(),
								Phone.TYPE_FAX_WORK, ""))) == 0)
			return Phone.TYPE_FAX_WORK;
		else if (label.compareToIgnoreCase(String
				.valueOf(ContactsContract.CommonDataKinds.Phone
						.getTypeLabel(App.getContext().getResources(),
								Phone.TYPE_FAX_HOME, ""))) == 0)
			return Phone.TYPE_FAX_HOME;
		else if (label.compareToIgnoreCase(String
				.valueOf(ContactsContract.CommonDataKinds.Phone
						.getTypeLabel(App.getContext().getResources(),
								Phone.TYPE_PAGER, ""))) == 0)
			return Phone.TYPE_PAGER;
		else if (label.compareToIgnoreCase(String
				.valueOf(ContactsContract.CommonDataKinds.Phone
						.getTypeLabel(App.getContext().getResources(),
								Phone.TYPE_OTHER_FAX, ""))) == 0)
			return Phone.TYPE_OTHER_FAX;
		else if (label.compareToIgnoreCase(String
				.valueOf(ContactsContract.CommonDataKinds.Phone
						.getTypeLabel(App.getContext().getResources(),
								Phone.TYPE_WORK_MOBILE, ""))) == 0)
			return Phone.TYPE_WORK_MOBILE;
		else if (label.compareToIgnoreCase(String
				.valueOf(ContactsContract.CommonDataKinds.Phone
						.getTypeLabel(App.getContext().getResources(),
								Phone.TYPE_OTHER, ""))) == 0)
			return Phone.TYPE_OTHER;
		return ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
	}

	/**
	 * Below API level 11 it returns TYPE_CUSTOM without comparing anything. Otherwise it scans
	 * every relation type code from TYPE_ASSISTANT through TYPE_SPOUSE inclusive and returns the
	 * first whose localized label matches.
	 */
	static public int relationTypeFromLabel(String label) {
		if (android.os.Build.VERSION.SDK_INT < 11)
			return ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM;

		for (int i = ContactsContract.CommonDataKinds.Relation.TYPE_ASSISTANT; i <= ContactsContract.CommonDataKinds.Relation.TYPE_SPOUSE; i++) {
			if (label
					.compareToIgnoreCase(String
							.valueOf(ContactsContract.CommonDataKinds.Relation
									.getTypeLabel(App.getContext()
											.getResources(), i, ""))) == 0) {
				return i;
			}
		}
		return ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM;
	}

	/**
	 * The inverse of getUrlLabel. Home page, blog, profile and FTP match fixed English words,
	 * while home and work match the localized postal labels. A label written by getUrlLabel, such
	 * as "Blog", therefore maps back to TYPE_BLOG, and null or unknown text gives TYPE_OTHER.
	 */
	static public int urlTypeFromLabel(String label) {
		if (label == null)
			return ContactsContract.CommonDataKinds.Website.TYPE_OTHER;
		else if (label.equalsIgnoreCase("Home Page"))
			return ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE;
		else if (label.equalsIgnoreCase("Blog"))
			return ContactsContract.CommonDataKinds.Website.TYPE_BLOG;
		else if (label.equalsIgnoreCase("Profile"))
			return ContactsContract.CommonDataKinds.Website.TYPE_PROFILE;
		else if (label
				.equalsIgnoreCase(String
						.valueOf(ContactsContract.CommonDataKinds.StructuredPostal
								.getTypeLabel(App.getContext().getResources(),
										StructuredPostal.TYPE_HOME, ""))))
			return ContactsContract.CommonDataKinds.Website.TYPE_HOME;
		else if (label
				.equalsIgnoreCase(String
						.valueOf(ContactsContract.CommonDataKinds.StructuredPostal
								.getTypeLabel(App.getContext().getResources(),
										StructuredPostal.TYPE_WORK, ""))))
			return ContactsContract.CommonDataKinds.Website.TYPE_WORK;
		else if (label.equalsIgnoreCase("FTP"))
			return ContactsContract.CommonDataKinds.Website.TYPE_FTP;

		return ContactsContract.CommonDataKinds.Website.TYPE_OTHER;
	}

	/**
	 * Appends to the caller's list without clearing it, so several contacts can share one batch.
	 * The first insert creates a raw contact with null account type and name, and every data row
	 * after it points back to that insert.
	 */
	public static void buildInsertOperations(
			ArrayList<ContentProviderOperation> operations, Contact contact) {
		operations.add(ContentProviderOperation
				.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null).build());

		// This is the index of the raw contact insert just added. If the list already held 7
		// operations, the raw contact sits at index 7, and each data row resolves RAW_CONTACT_ID
		// from result 7 when the batch runs.
		int backRef = operations.size() - 1;
		if (backRef < 0)
			backRef = 0;

		// The organization row is written only when the company is non-empty. Job title and
		// department travel only inside this row, so a title with no company is not written.
		if (contact.getCompany() != null && contact.getCompany().length() > 0) {
			operations.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Phone.RAW_CONTACT_ID, backRef)
					.withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE)
					.withValue(Organization.COMPANY, contact.getCompany())
					.withValue(Organization.TITLE, contact.getJobTitle())
					.withValue(Organization.DEPARTMENT, contact.getDepartment())
					.build());
		}

		// The nickname is stored with TYPE_CUSTOM and the nickname text itself as its label.
		if (contact.getNickName() != null && contact.getNickName().length() > 0) {
			operations.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Phone.RAW_CONTACT_ID, backRef)
					.withValue(Data.MIMETYPE, Nickname.CONTENT_ITEM_TYPE)
					.withValue(Nickname.NAME, contact.getNickName())
					.withValue(Nickname.TYPE, Nickname.TYPE_CUSTOM)
					.withValue(Nickname.LABEL, contact.getNickName()).build());
		}

		// Added even when every name part is null, so each inserted raw contact gets a
		// structured-name row.
		operations.add(ContentProviderOperation
				.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Phone.RAW_CONTACT_ID, backRef)
				.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
				.withValue(StructuredName.GIVEN_NAME, contact.getFirstName())
				.withValue(StructuredName.FAMILY_NAME, contact.getLastName())
				.withValue(StructuredName.MIDDLE_NAME, contact.getMiddleName())
				.withValue(StructuredName.PREFIX, contact.getPrefix())
				.withValue(StructuredName.SUFFIX, contact.getSufix())
				.withValue(StructuredName.PHONETIC_GIVEN_NAME,
						contact.getPhoneticFirstName())
				.withValue(StructuredName.PHONETIC_FAMILY_NAME,
						contact.getPhoneticLastName())
				.withValue(StructuredName.PHONETIC_MIDDLE_NAME,
						contact.getPhoneticMiddleName()).build());

		// Added even when the note is null, so each inserted raw contact gets a note row.
		operations.add(ContentProviderOperation
				.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Phone.RAW_CONTACT_ID, backRef)
				.withValue(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE)
				.withValue(Note.NOTE, contact.getNote()).build());

		// The numeric seconds value takes priority. It is multiplied by 1000 to get epoch
		// milliseconds and formatted as yyyy-MM-dd in the device's default time zone. For example
		// "0" gives "1970-01-01" in zones at or east of UTC and "1969-12-31" west of it. Text that
		// is not a number throws, the exception is caught, birthday stays null and the text
		// fallback below is used.
		String birthday = null;

		if (contact.getBirthdaySeconds() != null
				&& contact.getBirthdaySeconds().length() > 0) {
			String birthdaySecondsString = contact.getBirthdaySeconds();
			// Date: Use timestamp
			try {
				long birthdaySeconds = Long.parseLong(birthdaySecondsString) * 1000;

				Date date = new Date(birthdaySeconds);

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
						Locale.US);
				birthday = sdf.format(date);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// fall back to the stored birthday text, reformatted when it parses
		if (birthday == null) {
			// The fallback parses the "MM-dd-yyyy HH:mm:ss zzz" text that the loaders store
			// through setBirthday. For example "05-17-1990 05:00:00 GMT" is reformatted as
			// "1990-05-17". If parsing fails, the exception is swallowed and the value keeps the
			// text as it was read.
			birthday = contact.getBirthday();

			SimpleDateFormat sdfInput = new SimpleDateFormat(
					"MM-dd-yyyy HH:mm:ss zzz", Locale.US);

			Date birthdayDate;

			try {
				birthdayDate = sdfInput.parse(birthday);
				SimpleDateFormat sdfDestination = new SimpleDateFormat(
						"yyyy-MM-dd", Locale.US);
				birthday = sdfDestination.format(birthdayDate);
			} catch (Exception ex) {
			}
		}

		// The birthday row is added unconditionally, even when birthday is still null. Email.DATA
		// names the same data1 column that Event.START_DATE uses, so the date lands in the event's
		// start date.
		operations
				.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValueBackReference(Phone.RAW_CONTACT_ID, backRef)
						.withValue(ContactsContract.Data.MIMETYPE,
								Event.CONTENT_ITEM_TYPE)
						.withValue(Event.TYPE,
								ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY)
						.withValue(Email.DATA, birthday).build());
		// Each entry holds epoch seconds as text. An empty value is skipped, and a value that is
		// not a number throws inside the try, so only that one date is dropped.
		for (int i = 0; i < contact.getArrDates().size(); i++) {
			HashMap<String, String> hash = contact.getArrDates().get(i);
			String label = hash.get(Contact.kContactPropertyType);
			String value = hash.get(Contact.kContactPropertyValue);

			if (value != null && value.length() > 0) {
				String secondsString = value;
				try {
					long seconds = Long.parseLong(secondsString) * 1000;

					Date date = new Date(seconds);

					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
							Locale.US);
					String dateStr = sdf.format(date);

					// Labels are compared after trimming and ignoring case. A null label or
					// "other" gives 2, Event.TYPE_OTHER; " Anniversary " gives 1,
					// Event.TYPE_ANNIVERSARY; any other label, such as the loaders' "unknown",
					// gives 0, the custom type, and keeps its text in LABEL.
					int category = 2;

					if (label != null) {
						if (label.trim().equalsIgnoreCase("anniversary"))
							category = 1;
						else if (!label.trim().equalsIgnoreCase("other"))
							category = 0;
					}

					operations
							.add(ContentProviderOperation
									.newInsert(Data.CONTENT_URI)
									.withValueBackReference(
											Phone.RAW_CONTACT_ID, backRef)
									.withValue(
											ContactsContract.Data.MIMETYPE,
											Event.CONTENT_ITEM_TYPE)
									.withValue(Event.TYPE, category)
									.withValue(Event.LABEL, label)
									.withValue(Email.DATA, dateStr).build());

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		}

		// The stored type text becomes a phone type code, and the text is kept as LABEL only when
		// the code is TYPE_CUSTOM. In an English locale "Mobile" gives TYPE_MOBILE with a null
		// label, and "Boat" gives TYPE_CUSTOM labelled "Boat". A null type text throws inside
		// phoneTypeFromLabel.
		for (int i = 0; i < contact.getArrPhones().size(); i++) {
			HashMap<?, ?> hash = contact.getArrPhones().get(i);
			int category = phoneTypeFromLabel((String) hash
					.get(Contact.kContactPropertyType));

			operations
					.add(ContentProviderOperation
							.newInsert(Data.CONTENT_URI)
							.withValueBackReference(Phone.RAW_CONTACT_ID,
									backRef)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
							.withValue(
									ContactsContract.CommonDataKinds.Phone.NUMBER,
									hash.get(Contact.kContactPropertyValue))
							.withValue(
									ContactsContract.CommonDataKinds.Phone.TYPE,
									category)
							.withValue(
									ContactsContract.CommonDataKinds.Phone.LABEL,
									category == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM ? hash
											.get(Contact.kContactPropertyType)
											: null).build());
		}

		// Phone.LABEL and Email.LABEL both name the data3 column, so custom email labels land in
		// the email's label field. The type code is chosen by emailTypeFromLabel using the same
		// rules as for phones.
		for (int i = 0; i < contact.getArrEmails().size(); i++) {
			HashMap<?, ?> hash = contact.getArrEmails().get(i);
			int category = emailTypeFromLabel((String) hash
					.get(Contact.kContactPropertyType));

			operations
					.add(ContentProviderOperation
							.newInsert(Data.CONTENT_URI)
							.withValueBackReference(Phone.RAW_CONTACT_ID,
									backRef)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
							.withValue(
									ContactsContract.CommonDataKinds.Email.DATA,
									hash.get(Contact.kContactPropertyValue))
							.withValue(
									ContactsContract.CommonDataKinds.Email.TYPE,
									category)
							.withValue(
									ContactsContract.CommonDataKinds.Phone.LABEL,
									category == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM ? hash
											.get(Contact.kContactPropertyType)
											: null).build());
		}

		// Relation types come from relationTypeFromLabel. Below API level 11 every relation is
		// therefore written as custom, with its text kept as the label.
		for (int i = 0; i < contact.getArrRelations().size(); i++) {
			HashMap<?, ?> hash = contact.getArrRelations().get(i);

			int category = relationTypeFromLabel((String) hash
					.get(Contact.kContactPropertyType));
			operations
					.add(ContentProviderOperation
							.newInsert(Data.CONTENT_URI)
							.withValueBackReference(Phone.RAW_CONTACT_ID,
									backRef)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)
							.withValue(
									ContactsContract.CommonDataKinds.Relation.NAME,
									hash.get(Contact.kContactPropertyValue))
							.withValue(
									ContactsContract.CommonDataKinds.Relation.TYPE,
									category)
							.withValue(
									ContactsContract.CommonDataKinds.Phone.LABEL,
									category == ContactsContract.CommonDataKinds.Relation.TYPE_CUSTOM ? hash
											.get(Contact.kContactPropertyType)
											: null).build());
		}

		// A result of -1 means no protocol name matched, so the label text goes into
		// CUSTOM_PROTOCOL. Every other result leaves CUSTOM_PROTOCOL null.
		for (int i = 0; i < contact.getArrIMs().size(); i++) {
			HashMap<?, ?> hash = contact.getArrIMs().get(i);

			int category = imTypeFromLabel((String) hash
					.get(Contact.kContactPropertyType));
			operations
					.add(ContentProviderOperation
							.newInsert(Data.CONTENT_URI)
							.withValueBackReference(Phone.RAW_CONTACT_ID,
									backRef)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
							.withValue(
									ContactsContract.CommonDataKinds.Im.DATA,
									hash.get(Contact.kContactPropertyValue))
							.withValue(
									ContactsContract.CommonDataKinds.Im.PROTOCOL,
									category)
							.withValue(
									ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL,
									category == -1 ? hash
											.get(Contact.kContactPropertyType)
											: null).build());
		}

		// Websites carry only a type code and no label, so any text that urlTypeFromLabel does not
		// recognise is stored as TYPE_OTHER.
		for (int i = 0; i < contact.getArrURLs().size(); i++) {
			HashMap<String, String> hash = contact.getArrURLs().get(i);

			operations
					.add(ContentProviderOperation
							.newInsert(Data.CONTENT_URI)
							.withValueBackReference(Phone.RAW_CONTACT_ID,
									backRef)
							.withValue(Data.MIMETYPE,
									Website.CONTENT_ITEM_TYPE)
							.withValue(
									ContactsContract.CommonDataKinds.Website.DATA,
									hash.get(Contact.kContactPropertyValue))
							.withValue(
									ContactsContract.CommonDataKinds.Website.TYPE,
									urlTypeFromLabel(hash
											.get(Contact.kContactPropertyType)))
							.build());
		}

		// The address's type text picks the postal type and is kept as LABEL only for TYPE_CUSTOM.
		// The remaining Address fields map one to one onto the structured postal columns.
		for (int i = 0; i < contact.getArrAddresses().size(); i++) {
			Address addr = contact.getArrAddresses().get(i);

			int category = postalTypeFromLabel(addr.type);
			operations
					.add(ContentProviderOperation
							.newInsert(Data.CONTENT_URI)
							.withValueBackReference(Phone.RAW_CONTACT_ID,
									backRef)
							.withValue(
									ContactsContract.Data.MIMETYPE,
									ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
							.withValue(
									ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
									category)
							.withValue(
									ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
									category == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM ? addr.type
											: null)
							.withValue(
									ContactsContract.CommonDataKinds.StructuredPostal.STREET,
									addr.street)
							.withValue(
									ContactsContract.CommonDataKinds.StructuredPostal.CITY,
									addr.city)
							.withValue(
									ContactsContract.CommonDataKinds.StructuredPostal.REGION,
									addr.state)
							.withValue(
									ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
									addr.zip)
							.withValue(
									ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
									addr.country).build());
		}
	}

	/**
	 * Builds a fresh operation list, so the raw contact insert is guaranteed to be result 0. The
	 * method returns false only when something throws. It returns true even when the returned uri
	 * path names neither raw_contacts nor raw_contact, in which case no id is recorded and no
	 * photo is set.
	 */
	public static boolean insertContact(Contact contact, String photoFullPath) {
		Uri rawContactUri = null;
		boolean retval = false;
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

		buildInsertOperations(ops, contact);

		try {
			ContentProviderResult[] cpr = App.getContext()
					.getContentResolver()
					.applyBatch(ContactsContract.AUTHORITY, ops);

			rawContactUri = cpr[0].uri;

			// The last path segment of the raw contact uri is its row id. For example
			// ".../raw_contacts/42" sets the reference id to 42, a raw contact id, and
			// setContactPhoto then uses that same id.
			if (rawContactUri.getPath().contains("raw_contacts")
					|| rawContactUri.getPath().contains("raw_contact")) {
				long pId = Long
						.parseLong(rawContactUri.getLastPathSegment());
				contact.setReferenceId(pId);

				// setContactPhoto catches its own failures, so a photo that cannot be written does
				// not change the return value.
				if (photoFullPath != null && photoFullPath.length() > 0)
					setContactPhoto(pId, photoFullPath);
			}

			retval = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return retval;
	}

	/**
	 * File.length() returns 0 both for an empty file and for a file that does not exist, so both
	 * cases give false.
	 */
	public static boolean hasFileContent(String fullPath) {
		boolean retValue = false;
		File src = null;
		try {
			src = new File(fullPath);
			if (src.length() > 0)
				retValue = true;
		} catch (Exception ex) {
		}

		return retValue;
	}

	/**
	 * Writes the image into the raw contact's display photo through the provider. If any step
	 * throws, it falls back to inserting a photo data row instead.
	 */
	public static void setContactPhoto(long rawContactId, String fullPath) {
		File f = null;
		try {
			f = new File(fullPath);
		} catch (Exception ex) {
		}

		// A missing or empty file has length 0, so the method returns before it touches the
		// provider.
		if (f.length() == 0)
			return;

		// Builds the uri raw_contacts/<id>/display_photo, which the provider opens as a writable
		// file for the full-size photo.
		Uri rawContactPhotoUri = Uri.withAppendedPath(
				ContentUris.withAppendedId(RawContacts.CONTENT_URI,
						rawContactId), RawContacts.DisplayPhoto.CONTENT_DIRECTORY);
		AssetFileDescriptor afd = null;
		OutputStream os = null;
		InputStream is = null;
		try {
			afd = App.getInstance().getContentResolver()
					.openAssetFileDescriptor(rawContactPhotoUri, "rw");

			os = afd.createOutputStream();

			is = new FileInputStream(fullPath);

			// Copies the file in 1024-byte chunks until read returns -1 at end of file. The bytes
			// are passed on unchanged, with no decoding.
			byte[] buf = new byte[1024];
			int len;
			while ((len = is.read(buf)) > 0) {
				os.write(buf, 0, len);
			}

		} catch (Exception ex) {
			ex.printStackTrace();

			// fall back to storing a scaled copy in the photo data row
			try {
				// Runs only after the stream copy threw. The image is decoded, passed through
				// BitmapUtils.fitBitmap with 512, 512 and true, and stored as PNG bytes in a Photo
				// data row for the same raw contact.
				Bitmap bitmap = BitmapFactory.decodeFile(fullPath);

				bitmap = BitmapUtils.fitBitmap(bitmap, 512, 512, true);

				byte[] serializedBitmapData = BitmapUtils
						.getPngBytes(bitmap);

				ContentValues values = new ContentValues();
				values.put(Data.RAW_CONTACT_ID, rawContactId);
				values.put(Data.MIMETYPE,
						ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
				values.put(ContactsContract.CommonDataKinds.Photo.PHOTO,
						serializedBitmapData);

				App.getContext().getContentResolver()
						.insert(Data.CONTENT_URI, values);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} finally {
			// Runs on both the success and the fallback path. The input stream, the output stream
			// and then the descriptor are each closed through closeQuietly, so a null from an
			// earlier failure is ignored.
			closeQuietly(is);
			closeQuietly(os);
			closeQuietly(afd);
		}
	}

	/**
	 * Accepts null, and it prints an IOException from close instead of throwing it, so the
	 * remaining resources in the finally block still get closed.
	 */
	private static void closeQuietly(java.io.Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Files the contact into the six-level contactsByName tree, keyed in order by first name, last
	 * name, birthday seconds, company, middle name and job title, with a list of contacts at the
	 * leaf. loadContacts calls this after every data row, so one Contact can end up under several
	 * key paths as its fields fill in.
	 */
	public void indexContact(Contact contact) {
		if (contact == null) {
			return;
		}

		// nonEmptyKey maps null and "" to the same sentinel key, so a contact with no first name
		// and one with an empty first name share one branch.
		String firstName = nonEmptyKey(contact.getFirstName());
		String lastName = nonEmptyKey(contact.getLastName());
		String bday = nonEmptyKey(contact.getBirthdaySeconds());
		String companyName = nonEmptyKey(contact.getCompany());
		String middleName = nonEmptyKey(contact.getMiddleName());
		String jobTitle = nonEmptyKey(contact.getJobTitle());

		// Recreates the root when it is null so the walk below can always start from a map.
		if (contactsByName == null) {
			contactsByName = new HashMap<String, HashMap<String, HashMap<String, HashMap<String, HashMap<String, HashMap<String, ArrayList<Contact>>>>>>>();
		}

		// Ends up holding the leaf list for this exact key path, whether that list already existed
		// or was just created.
		ArrayList<Contact> phoneNumbers = null;
		// Each else branch builds the whole chain below the first level that is missing. For
		// example, if the first and last names exist but the birthday key does not, a new
		// birthday-to-company-to-middle-name-to-job-title chain is created and hung under the
		// last-name node.
		if (contactsByName.containsKey(firstName)) {
			HashMap<String, HashMap<String, HashMap<String, HashMap<String, HashMap<String, ArrayList<Contact>>>>>> firstNameNode = contactsByName
					.get(firstName);
			if (firstNameNode.containsKey(lastName)) {
				HashMap<String, HashMap<String, HashMap<String, HashMap<String, ArrayList<Contact>>>>> lastNameNode = firstNameNode
						.get(lastName);
				if (lastNameNode.containsKey(bday)) {
					HashMap<String, HashMap<String, HashMap<String, ArrayList<Contact>>>> bdayNode = lastNameNode
							.get(bday);
					if (bdayNode.containsKey(companyName)) {
						HashMap<String, HashMap<String, ArrayList<Contact>>> companyNode = bdayNode
								.get(companyName);

						if (companyNode.containsKey(middleName)) {
							HashMap<String, ArrayList<Contact>> middleNameNode = companyNode
									.get(middleName);

							if (middleNameNode.containsKey(jobTitle)) {
								phoneNumbers = middleNameNode.get(jobTitle);
							} else {
								phoneNumbers = new ArrayList<Contact>();
								middleNameNode.put(jobTitle, phoneNumbers);
							}
						} else {
							phoneNumbers = new ArrayList<Contact>();

							HashMap<String, ArrayList<Contact>> middleNameNode = new HashMap<String, ArrayList<Contact>>();
							middleNameNode.put(jobTitle, phoneNumbers);

							companyNode.put(middleName, middleNameNode);
						}
					} else {
						phoneNumbers = new ArrayList<Contact>();

						// middleNameNode
						HashMap<String, ArrayList<Contact>> middleNameNode = new HashMap<String, ArrayList<Contact>>();
						middleNameNode.put(jobTitle, phoneNumbers);

						// companyNode
						HashMap<String, HashMap<String, ArrayList<Contact>>> companyNode = new HashMap<String, HashMap<String, ArrayList<Contact>>>();
						companyNode.put(middleName, middleNameNode);

						bdayNode.put(companyName, companyNode);
					}
				} else {
					phoneNumbers = new ArrayList<Contact>();
					// jobNode
					HashMap<String, ArrayList<Contact>> jobNode = new HashMap<String, ArrayList<Contact>>();
					jobNode.put(jobTitle, phoneNumbers);

					// middleNameNode
					HashMap<String, HashMap<String, ArrayList<Contact>>> middleNameNode = new HashMap<String, HashMap<String, ArrayList<Contact>>>();
					middleNameNode.put(middleName, jobNode);

					// companyNode
					HashMap<String, HashMap<String, HashMap<String, ArrayList<Contact>>>> companyNode = new HashMap<String, HashMap<String, HashMap<String, ArrayList<Contact>>>>();
					companyNode.put(companyName, middleNameNode);

					// bdayNode
					lastNameNode.put(bday, companyNode);
				}
			} else {
				phoneNumbers = new ArrayList<Contact>();

				// jobNode
				HashMap<String, ArrayList<Contact>> jobNode = new HashMap<String, ArrayList<Contact>>();
				jobNode.put(jobTitle, phoneNumbers);

				// middleNameNode
				HashMap<String, HashMap<String, ArrayList<Contact>>> middleNameNode = new HashMap<String, HashMap<String, ArrayList<Contact>>>();
				middleNameNode.put(middleName, jobNode);

				// companyNode
				HashMap<String, HashMap<String, HashMap<String, ArrayList<Contact>>>> companyNode = new HashMap<String, HashMap<String, HashMap<String, ArrayList<Contact>>>>();
				companyNode.put(companyName, middleNameNode);

				// bdayNode
				HashMap<String, HashMap<String, HashMap<String, HashMap<String, ArrayList<Contact>>>>> bdayNode = new HashMap<String, HashMap<String, HashMap<String, HashMap<String, ArrayList<Contact>>>>>();
				bdayNode.put(bday, companyNode);

				// lastNameNode
				firstNameNode.put(lastName, bdayNode);
			}
		} else {
			phoneNumbers = new ArrayList<Contact>();

			// jobNode
			HashMap<String, ArrayList<Contact>> jobNode = new HashMap<String, ArrayList<Contact>>();
			jobNode.put(jobTitle, phoneNumbers);

			// middleNameNode
			HashMap<String, HashMap<String, ArrayList<Contact>>> middleNameNode = new HashMap<String, HashMap<String, ArrayList<Contact>>>();
			middleNameNode.put(middleName, jobNode);

			// companyNode
			HashMap<String, HashMap<String, HashMap<String, ArrayList<Contact>>>> companyNode = new HashMap<String, HashMap<String, HashMap<String, ArrayList<Contact>>>>();
			companyNode.put(companyName, middleNameNode);

			// bdayNode
			HashMap<String, HashMap<String, HashMap<String, HashMap<String, ArrayList<Contact>>>>> bdayNode = new HashMap<String, HashMap<String, HashMap<String, HashMap<String, ArrayList<Contact>>>>>();
			bdayNode.put(bday, companyNode);

			// lastNameNode
			HashMap<String, HashMap<String, HashMap<String, HashMap<String, HashMap<String, ArrayList<Contact>>>>>> lastNameNode = new HashMap<String, HashMap<String, HashMap<String, HashMap<String, HashMap<String, ArrayList<Contact>>>>>>();
			lastNameNode.put(lastName, bdayNode);

			// firstNameNode
			contactsByName.put(firstName, lastNameNode);
		}

		// The contact is added only when no non-null entry in the leaf list reports isEqual with
		// it, so calling this twice with the same data leaves one entry.
		boolean found = false;

		{
			for (int c = 0, total = phoneNumbers.size(); c < total; c++) {
				Contact refContact = phoneNumbers.get(c);

				if (refContact == null)
					continue;

				if (refContact.isEqual(contact)) {
					found = true;
					break;
				}
			}
		}

		if (!found)
			phoneNumbers.add(contact);
	}

	/**
	 * Removes from every leaf list of contactsByName each contact whose reference id, written as a
	 * string, appears in ids. An empty ids list returns at once and leaves both counters
	 * unchanged.
	 */
	public void removeDuplicates(ArrayList<String> ids) {
		if (ids.size() == 0)
			return;

		int cnt = 0;

		if (contactsByName != null) {
			for (String firstName : contactsByName.keySet()) {
				if (contactsByName.containsKey(firstName)) {

					HashMap<String, HashMap<String, HashMap<String, HashMap<String, HashMap<String, ArrayList<Contact>>>>>> firstNameNode = contactsByName
							.get(firstName);

					for (String lastName : firstNameNode.keySet()) {
						if (firstNameNode.containsKey(lastName)) {
							HashMap<String, HashMap<String, HashMap<String, HashMap<String, ArrayList<Contact>>>>> lastNameNode = firstNameNode
									.get(lastName);

							for (String bday : lastNameNode.keySet()) {
								if (lastNameNode.containsKey(bday)) {
									HashMap<String, HashMap<String, HashMap<String, ArrayList<Contact>>>> bdayNode = lastNameNode
											.get(bday);

									for (String companyName : bdayNode.keySet()) {
										if (bdayNode.containsKey(companyName)) {
											HashMap<String, HashMap<String, ArrayList<Contact>>> companyNode = bdayNode
													.get(companyName);

											for (String middleName : companyNode
													.keySet()) {
												if (companyNode
														.containsKey(middleName)) {
													HashMap<String, ArrayList<Contact>> middleNameNode = companyNode
															.get(middleName);

													for (String jobTitle : middleNameNode
															.keySet()) {
														if (middleNameNode
																.containsKey(jobTitle)) {
															ArrayList<Contact> mapsNumbers = middleNameNode
																	.get(jobTitle);

															// The index advances only when nothing was removed.
															// After a removal the next element slides into
															// position c and must be checked without skipping
															// it.
															for (int c = 0; c < mapsNumbers
																	.size();) {
																Contact tcontact = mapsNumbers
																		.get(c);

																if (ids.contains(String
																		.valueOf(tcontact
																				.getReferenceId()))) {
																	mapsNumbers
																			.remove(tcontact);
																	cnt++;
																} else {
																	c++;
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// removedDuplicateCount grows by the number of entries actually removed, and
		// totalDuplicateCount by the number of ids given. For example, ids of size 3 matching two
		// indexed entries add 2 and 3.
		removedDuplicateCount += cnt;
		totalDuplicateCount += ids.size();

	}

	/**
	 * Counts entries in contactIds, which can include repeated aggregate ids after loadContacts.
	 */
	public int getContactCount() {
		return contactIds.size();
	}

	/**
	 * Reads one raw contact's entity rows, one row per data item, and fills a new Contact from
	 * them. It does not touch contactsById or contactsByName; contactIdsByFirstName is the only
	 * shared map it changes. When the cursor is null or empty, the contact comes back with nothing
	 * set.
	 */
	public Contact loadContact(Long contactRefId, ArrayList<String> filterList) {

		Contact contact = new Contact();

		{
			Uri contactUri = Uri
					.withAppendedPath(
							ContentUris.withAppendedId(
									RawContacts.CONTENT_URI, contactRefId),
							RawContacts.Entity.CONTENT_DIRECTORY);
			// Column positions used below: 0 is SOURCE_ID, 1 is DATA_ID, 2 is MIMETYPE, and 3 to
			// 12 are DATA1 to DATA10. For most kinds, getInt(4) reads DATA2, which holds the type
			// code.
			Cursor cur = App
					.getInstance()
					.getContentResolver()
					.query(contactUri,
							new String[] { RawContacts.SOURCE_ID,
									RawContacts.Entity.DATA_ID,
									RawContacts.Entity.MIMETYPE,
									RawContacts.Entity.DATA1,
									RawContacts.Entity.DATA2,
									RawContacts.Entity.DATA3,
									RawContacts.Entity.DATA4,
									RawContacts.Entity.DATA5,
									RawContacts.Entity.DATA6,
									RawContacts.Entity.DATA7,
									RawContacts.Entity.DATA8,
									RawContacts.Entity.DATA9,
									RawContacts.Entity.DATA10 }, null, null,
							null);
			if (cur != null && cur.getCount() > 0) {
				while (cur.moveToNext()) {
					cur.getString(0);
					// An entity row with a null DATA_ID carries only raw contact columns and no
					// data item, so there is nothing to map.
					if (cur.isNull(1))
						continue;
					String mime = cur.getString(2);
					String data1 = cur.getString(3);
					String data2 = cur.getString(4);
					String data3 = cur.getString(5);
					String data4 = cur.getString(6);
					String data5 = cur.getString(7);
					String data6 = cur.getString(8);
					String data7 = cur.getString(9);
					String data8 = cur.getString(10);
					String data9 = cur.getString(11);
					String data10 = cur.getString(12);

					// The ids are set before the filter check. A filtered raw contact therefore
					// still comes back with its reference id and rId, and nothing else.
					contact.setReferenceId(contactRefId);
					contact.setrId(String.valueOf(contactRefId));

					if (filterList != null
							&& filterList.contains(String.valueOf(contact.getReferenceId())))
						continue;

					if (mime == null)
						mime = "";
					// For a structured name, DATA2 is the given name, DATA3 the family name, DATA4
					// the prefix, DATA5 the middle name, DATA6 the suffix and DATA7 to DATA9 the
					// phonetic given, middle and family names. A null given name becomes the
					// literal "isEmpty", which is not empty and is therefore added to
					// contactIdsByFirstName under that text.
					if (mime.equals(StructuredName.CONTENT_ITEM_TYPE)) {
						if (data2 == null) {
							data2 = "isEmpty";
						}
						contact.setFirstName(data2);
						if (!TextUtils.isEmpty(data2)) {
							ArrayList<Long> firstNameList = contactIdsByFirstName
									.get(data2);
							if (firstNameList == null) {
								firstNameList = new ArrayList<Long>();
								contactIdsByFirstName.put(data2, firstNameList);
							}
							if (!firstNameList.contains(contactRefId)) {
								firstNameList.add(contactRefId);
							}
						}
						if (data5 == null){
							data5 = "";
						}
						contact.setMiddleName(data5);
						if (data3 == null){
							data3 = "";
						}
						contact.setLastName(data3);
						if (data4 == null){
							data4 = "";
						}
						contact.setPrefix(data4);
						if (data6 == null){
							data6 = "";
						}
						contact.setSufix(data6);
						if (data7 == null){
							data7 = "";
						}
						contact.setPhoneticFirstName(data7);
						if (data8 == null){
							data8 = "";
						}
						contact.setPhoneticMiddleName(data8);
						if (data9 == null){
							data9 = "";
						} 
						contact.setPhoneticLastName(data9);
					} else if (mime.equals(Nickname.CONTENT_ITEM_TYPE)) {
						if (data1 == null){
							data1 = "";
						}
						contact.setNickName(data1);
					} else if (mime.equals(Organization.CONTENT_ITEM_TYPE)) {
						if (data1 == null){
							data1 = "";
						}
						contact.setCompany(data1);
						if (data4 == null){
							data4 = "";
						}
						contact.setJobTitle(data4);
						if (data5 == null){
							data5 = "";
						}
						contact.setDepartment(data5);
					} else if (mime
							.equals(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)) {
						// DATA2 holds the event type code. The birthday becomes the contact's
						// birthday fields, and any other event is appended to the dates list.
						int type = cur.getInt(4);
						String secondsString = "";

						if (type == Event.TYPE_BIRTHDAY) {
							if (data1 == null){
								data1 = "";
							}

							// Example: "1990-05-17" matches the first pattern at local midnight.
							// The five-hour shift moves it to 05:00, secondsString becomes that
							// instant in epoch seconds, and the text becomes "05-17-1990 05:00:00"
							// followed by the zone name.
							if (data1.length() > 0) {
								try {

									Date date1 = null;
									boolean dateParsed = false;
									// the first format that parses wins
									for (SimpleDateFormat sdf : dateFormats) {
										try {
											date1 = sdf.parse(data1);
											dateParsed = true;
											break;
										} catch (ParseException ex) {
											continue;
										}
									}
									if (date1 != null && dateParsed) {

										Calendar calendar = Calendar
												.getInstance();
										calendar.setTime(date1);
										// shift by five hours before taking the timestamp
										calendar.add(Calendar.HOUR_OF_DAY, 5);

										Date birthdayDate = calendar.getTime();
										secondsString = ""
												+ (birthdayDate.getTime() / 1000);
										SimpleDateFormat sdf = new SimpleDateFormat(
												"MM-dd-yyyy HH:mm:ss zzz",
												Locale.US);
										// This output pattern is the one that the fallback in
										// buildInsertOperations parses, so a birthday loaded here
										// can be written back as yyyy-MM-dd.
										data1 = sdf.format(birthdayDate);
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
							// If no pattern parsed, the raw start-date text is kept and
							// secondsString stays "", so buildInsertOperations falls back to the
							// text.
							contact.setBirthday(data1);
							contact.setBirthdaySeconds(secondsString);
						} else {
							if (data1 == null){
								data1 = "";
							}

							if (data1.length() > 0) {
								try {

									Date date1 = null;
									boolean dateParsed = false;
									// the first format that parses wins
									for (SimpleDateFormat sdf : dateFormats) {
										try {
											date1 = sdf.parse(data1);
											dateParsed = true;
											break;
										} catch (ParseException ex) {
											ex.printStackTrace();
											continue;
										}
									}
									if (date1 != null && dateParsed) {

										Calendar calendar = Calendar
												.getInstance();
										calendar.setTime(date1);
										// shift by five hours before taking the timestamp
										calendar.add(Calendar.HOUR_OF_DAY, 5);

										Date otherDate = calendar.getTime();
										secondsString = ""
												+ (otherDate.getTime() / 1000);
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}

							// Without a custom label, DATA3, the type code is turned into
							// "anniversary", "other" or "unknown". buildInsertOperations maps
							// these back to types 1, 2 and 0.
							if (data3 == null) {
								if (type == Event.TYPE_ANNIVERSARY)
									data3 = "anniversary";
								else if (type == Event.TYPE_OTHER)
									data3 = "other";
								else
									data3 = "unknown";
							}

							// The value is the epoch-seconds text, which can be "" when parsing
							// failed. buildInsertOperations skips such entries.
							HashMap<String, String> hash = new HashMap<String, String>();
							hash.put(Contact.kContactPropertyType, data3);
							hash.put(Contact.kContactPropertyValue,
									secondsString);
							contact.getArrDates().add(hash);
						}
					} else if (mime.equals(Note.CONTENT_ITEM_TYPE)) {
						if (data1 == null){
							data1 = "";
						}
						
						contact.setNote(data1);
					} else if (mime.equals(Website.CONTENT_ITEM_TYPE)) {
						// DATA2 holds the website type, which getUrlLabel turns into text that
						// urlTypeFromLabel maps back on insert, and DATA1 holds the URL. Entries
						// are compared by map equality, so a repeated type and URL pair is added
						// once.
						String type = getUrlLabel(cur.getInt(4));
						if (type == null){
							type = "";
						}
						
						if (data1 == null){
							data1 = "";
						}

						HashMap<String, String> hash;
						hash = new HashMap<String, String>(1);
						hash.put(Contact.kContactPropertyValue, data1);
						hash.put(Contact.kContactPropertyType, type);

						if (!contact.getArrURLs().contains(hash))
							contact.getArrURLs().add(hash);
					} else if (mime.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
						// For a postal address, DATA2 is the type, DATA3 the custom label, DATA4
						// the street, DATA7 the city, DATA8 the region, DATA9 the postcode and
						// DATA10 the country.
						int cat = cur.getInt(4);
						String type = String
								.valueOf(ContactsContract.CommonDataKinds.StructuredPostal
										.getTypeLabel(App.getContext()
												.getResources(), cat, ""));
						// A custom label takes priority over the localized type name, and
						// postalTypeFromLabel later turns either back into a type code.
						String typeFloor = type;
						if (data3 != null)
							typeFloor = data3;

						if (data4 == null){
							data4 = "";
						}

						if (data7 == null){
							data7 = "";
						}
						
						if (data8 == null){
							data8 = "";
						}
						
						if (data9 == null){
							data9 = "";
						}
						
						if (data10 == null){
							data10 = "";
						}
						
						// no structured parts: take the street from the formatted address
						if (data4.length() == 0 && data7.length() == 0
								&& data8.length() == 0 && data9.length() == 0
								&& data10.length() == 0) {
							String data4b = CursorUtils.getColumnString(cur, StructuredPostal.FORMATTED_ADDRESS);
							if (data4b != null)
								data4 = data4b;
						}

						// The pieces are passed in the order type, street, city, region, postcode,
						// country, with "" as the last argument.
						Address address = new Address(typeFloor, data4, data7,
								data8, data9, data10, "");

						contact.getArrAddresses().add(address);

					} else if (mime.equals(Phone.CONTENT_ITEM_TYPE)) {
						// DATA1 is the number, DATA2 the type and DATA3 the custom label. Without
						// a custom label, the localized type name is stored, for example "Mobile"
						// in English, and phoneTypeFromLabel maps it back to TYPE_MOBILE on
						// insert.
						ArrayList<HashMap<String, String>> phones = contact
								.getArrPhones();
						String value = data1;
						String nLabel = data3;
						int cat = cur.getInt(4);
						String type = String
								.valueOf(ContactsContract.CommonDataKinds.Phone
										.getTypeLabel(App.getContext()
												.getResources(), cat, ""));
						if (nLabel == null){
							nLabel = type;
						}
						
						HashMap<String, String> hash = new HashMap<String, String>(
								1);
						hash.put(Contact.kContactPropertyValue, value);
						hash.put(Contact.kContactPropertyType, nLabel);

						if (!phones.contains(hash))
							phones.add(hash);

					} else if (mime.equals(Email.CONTENT_ITEM_TYPE)) {
						// Same scheme as for phones: DATA1 is the address, DATA2 the type and
						// DATA3 the label. The pair is added only when an equal value and label
						// pair is not already present.
						ArrayList<HashMap<String, String>> emails = contact
								.getArrEmails();
						String nLabel = data3;
						String placeholder = data1;
						String value = placeholder;
						int cat = cur.getInt(4);
						String type = String
								.valueOf(ContactsContract.CommonDataKinds.Email
										.getTypeLabel(App.getContext()
												.getResources(), cat, ""));
						if (nLabel == null){
							nLabel = type;
						}
						
						HashMap<String, String> hash = new HashMap<String, String>(
								1);
						hash.put(Contact.kContactPropertyValue, value);
						hash.put(Contact.kContactPropertyType, nLabel);

						if (!emails.contains(hash))
							emails.add(hash);

					} else if (mime
							.equals(ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)) {
						ArrayList<HashMap<String, String>> relations = contact
								.getArrRelations();
						String nLabel = data3;
						String placeholder = data1;
						String value = placeholder;

						// DATA1 is the related name, DATA2 the type and DATA3 the label. Below
						// Honeycomb the fallback label is the literal "OTHER", because
						// Relation.getTypeLabel is used only from that level on.
						int cat = cur.getInt(4);
						if (nLabel == null) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
								String type = String
										.valueOf(ContactsContract.CommonDataKinds.Relation
												.getTypeLabel(App.getContext()
														.getResources(), cat,
														""));
								nLabel = type;
							} else {
								nLabel = "OTHER";
							}
						}

						HashMap<String, String> hash = new HashMap<String, String>(
								1);
						hash.put(Contact.kContactPropertyValue, value);
						hash.put(Contact.kContactPropertyType, nLabel);

						if (!relations.contains(hash))
							relations.add(hash);
					} else if (mime.equals(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)) {
						ArrayList<HashMap<String, String>> ims = contact.getArrIMs();
						// For IMs, DATA6 is CUSTOM_PROTOCOL. Without it, the localized protocol
						// label of the DATA5 (PROTOCOL) value is used.
						String nLabel = data6;
						String placeholder = data1;
						String value = placeholder;
						int cat = cur.getInt(7);
						String type = String
								.valueOf(ContactsContract.CommonDataKinds.Im
										.getProtocolLabel(App.getContext()
												.getResources(), cat, ""));
						if (nLabel == null)
							nLabel = type;

						HashMap<String, String> hash = new HashMap<String, String>(
								1);
						hash.put(Contact.kContactPropertyValue, value);
						hash.put(Contact.kContactPropertyType, nLabel);

						if (!ims.contains(hash)) {
							ims.add(hash);
						}
					}
				}
			}
			if (cur != null) {
				cur.close();
			}
		}

		// Neither this method nor the shared index sees the returned contact unless the caller
		// passes it on, for example to indexContact.
		return contact;
	}

	/**
	 * Returns "__EMPTY_VALUE__" for both null and "", so every empty field shares one key in the
	 * contactsByName tree.
	 */
	public final String nonEmptyKey(String key) {
		if (TextUtils.isEmpty(key))
			return "__EMPTY_VALUE__";
		return key;
	}

	/**
	 * Returns -1 for any position at or past the end of the list. A negative position reaches
	 * ArrayList.get and throws IndexOutOfBoundsException.
	 */
	public Long getContactId(int location) {
		if (location >= contactIds.size())
			return (long) -1;
		else
			return contactIds.get(location);
	}

	/**
	 * Clears the id maps and records raw contact _ID values, not aggregate contact ids, into
	 * contactIds. contactIdsByAccount is replaced with an empty map, and contactsByName is left
	 * alone.
	 */
	public void loadContactIds(int maxCount) {
		contactIds.clear();
		contactsById.clear();
		contactIdsByFirstName.clear();

		contactIdsByAccount = new HashMap<String, ArrayList<Long>>();

		try {

			Cursor cursor = App.getInstance().getContentResolver()
					.query(RawContacts.CONTENT_URI, null, RawContacts.CONTACT_ID+"> ?", new String[]{"0"}, null);
			if (cursor != null && cursor.getCount() > 0) {
				int contactCount = 0;
				// A maxCount of 0 means no limit. With maxCount 3 the first three rows are kept,
				// in the provider's order.
				while (cursor.moveToNext() && (contactCount < maxCount || maxCount == 0)) {
					int rawContactIdColumnId = cursor.getColumnIndex(BaseColumns._ID);
					long contactId = cursor.getLong(rawContactIdColumnId);

					contactIds.add(contactId);
					contactCount++;
				}
			}
			if (cursor != null)
				cursor.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Turns a website type code into the label stored in the model. Home page, blog, profile and
	 * FTP get fixed English words, while home and work get localized postal labels. Any other code
	 * gets the localized postal "other" label, which urlTypeFromLabel does not list and so maps to
	 * TYPE_OTHER.
	 */
	public String getUrlLabel(int code) {
		if (code == Website.TYPE_HOMEPAGE)
			return "Home Page";
		else if (code == Website.TYPE_BLOG)
			return "Blog";
		else if (code == Website.TYPE_PROFILE)
			return "Profile";
		else if (code == Website.TYPE_HOME)
			return String
					.valueOf(ContactsContract.CommonDataKinds.StructuredPostal
							.getTypeLabel(App.getContext().getResources(),
									StructuredPostal.TYPE_HOME, ""));
		else if (code == Website.TYPE_WORK)
			return String
					.valueOf(ContactsContract.CommonDataKinds.StructuredPostal
							.getTypeLabel(App.getContext().getResources(),
									StructuredPostal.TYPE_WORK, ""));
		else if (code == Website.TYPE_FTP)
			return "FTP";

		return String
				.valueOf(ContactsContract.CommonDataKinds.StructuredPostal
						.getTypeLabel(App.getContext().getResources(),
								StructuredPostal.TYPE_OTHER, ""));
	}

	/**
	 * Treats the reference id as an aggregate contact id and reads that contact's photo. It
	 * returns null when the provider has no photo, because openContactPhotoInputStream then
	 * returns null.
	 */
	public Bitmap loadPhoto(Contact contact) {

		Uri contactUri = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI,
				Long.valueOf(contact.getReferenceId()));
		InputStream photo_stream = null;
		Bitmap bmp = null;
		try {
			photo_stream = ContactsContract.Contacts.openContactPhotoInputStream(App.getContext().getContentResolver(), contactUri);
			if (photo_stream != null) {
				bmp = BitmapFactory.decodeStream(photo_stream);

			}
			if (photo_stream != null) {
				photo_stream.close();

			}
		} catch (IOException x) {
			x.printStackTrace();
		}

		return bmp;
	}

	/**
	 * Rebuilds contactIds, contactsById and contactIdsByFirstName in two passes. The first pass
	 * collects aggregate CONTACT_IDs from raw contacts, optionally limited to the selected
	 * accounts. The second reads every relevant data row, merges the rows into one Contact per id
	 * and indexes each. contactsByName is not cleared here, so earlier entries remain unless reset
	 * ran first.
	 */
	public void loadContacts(int maxCount, boolean ignoreAccount, ArrayList<String> filter) {
		contactIds.clear();
		contactsById.clear();
		contactIdsByFirstName.clear();
		loadedContactIds.clear();

		contactIdsByAccount = new HashMap<String, ArrayList<Long>>();
		Log.d("SRD", "Started Loading contacts");

		// When accounts are honoured, the app's contact filter supplies the account list. A null
		// list means all raw contacts are used.
		if (ignoreAccount == false) {

			ArrayList<String> contactAccount = App.getInstance().contactFilter
					.getContactAccount();
			Cursor contactCursor = null;
			try {
				String accountName;
				if (contactAccount == null) {

					contactCursor = App.getInstance().getContentResolver()
							.query(RawContacts.CONTENT_URI, null, null, null, null);
					if (contactCursor != null && contactCursor.getCount() > 0) {
						while (contactCursor.moveToNext()) {
							int rawContactIdColumnId = contactCursor
									.getColumnIndex(RawContacts.CONTACT_ID);
							Long contactId = contactCursor
									.getLong(rawContactIdColumnId);

							if (contactId > 0)
								contactIds.add(contactId);
						}
					}
					if (contactCursor != null) {
						contactCursor.close();
					}
				} else {
					for (int i = 0; i < contactAccount.size(); i++) {
						String accountInfo = contactAccount.get(i);
						// Only the text before the first hyphen is used as the account name. For
						// example "Work-anything" gives "Work", so a name that itself contains a
						// hyphen is cut short.
						accountName = accountInfo.split("-")[0];
						// "Local" selects raw contacts with no account name, the same kind
						// buildInsertOperations creates. Their ids are filed under "Local" in
						// contactIdsByAccount.
						if (accountName.equals("Local")) {
							contactCursor = App
									.getInstance()
									.getContentResolver()
									.query(RawContacts.CONTENT_URI,
											new String[] { RawContacts.CONTACT_ID },
											RawContacts.ACCOUNT_NAME + " IS NULL",
											null, null);
						} else {
							contactCursor = App
									.getInstance()
									.getContentResolver()
									.query(RawContacts.CONTENT_URI,
											new String[] { RawContacts.CONTACT_ID },
											RawContacts.ACCOUNT_NAME + "= ?",
											new String[] { accountName }, null);
						}
						if (contactCursor != null) {
							if (contactCursor.getCount() > 0) {
								ArrayList<Long> contactIdsByMail = new ArrayList<Long>();
								while (contactCursor
										.moveToNext()) {
									int rawContactIdColumnId = contactCursor
											.getColumnIndex(RawContacts.CONTACT_ID);
									Long contactId = contactCursor
											.getLong(rawContactIdColumnId);

									if (contactId > 0) {
										contactIds.add(contactId);
										contactIdsByMail.add(contactId);
									}
									
								}
								// An account is added to contactIdsByAccount only when its query
								// returned rows. An id found under two accounts is added to
								// contactIds twice.
								contactIdsByAccount.put(accountName, contactIdsByMail);
							}
						}

						if (contactCursor != null) {
							contactCursor.close();
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// Any failure while collecting ids is shown as a short toast and logged with its
				// message. Loading then goes on with whatever ids were collected before the
				// failure.
				Toast.makeText(App.getContext(), "Exception through", Toast.LENGTH_SHORT).show();
				App.getInstance().logger
						.log("Load Contact with Account => " + ex.getMessage());
			}
		} else {
			// Ignoring accounts reads every raw contact. Rows with a CONTACT_ID of zero or less
			// are skipped, as in the other branches.
			try {
				Cursor contactCursor = App.getInstance().getContentResolver()
						.query(RawContacts.CONTENT_URI, null, null, null, null);

				if (contactCursor != null && contactCursor.getCount() > 0) {
					while (contactCursor.moveToNext()) {
						int rawContactIdColumnId = contactCursor
								.getColumnIndex(RawContacts.CONTACT_ID);
						long contactId = contactCursor
								.getLong(rawContactIdColumnId);

						if (contactId > 0)
							contactIds.add(contactId);
					}
				}

				if (contactCursor != null) {
					contactCursor.close();
				}
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			} catch (Throwable ex) {
				ex.printStackTrace();
			}

		}

		// Drops entries from the end until at most maxCount remain, keeping provider order.
		// Repeated ids count toward the limit. A maxCount of 0 or less keeps everything.
		if (maxCount > 0) {
			while (contactIds.size() > maxCount) {
				contactIds.remove(contactIds.size() - 1);
			}
		}

		// One query returns the eleven data kinds the mapping below handles, sorted by CONTACT_ID
		// so that all rows of one contact come back together.
		Cursor cursor = App
				.getInstance()
				.getContentResolver()
				.query(Data.CONTENT_URI,
						null,
						ContactsContract.Data.MIMETYPE + " = ? OR "
								+ ContactsContract.Data.MIMETYPE + " = ? OR "
								+ ContactsContract.Data.MIMETYPE + " = ? OR "
								+ ContactsContract.Data.MIMETYPE + " = ? OR "
								+ ContactsContract.Data.MIMETYPE + " = ? OR "
								+ ContactsContract.Data.MIMETYPE + " = ? OR "
								+ ContactsContract.Data.MIMETYPE + " = ? OR "
								+ ContactsContract.Data.MIMETYPE + " = ? OR "
								+ ContactsContract.Data.MIMETYPE + " = ? OR "
								+ ContactsContract.Data.MIMETYPE + " = ? OR "
								+ ContactsContract.Data.MIMETYPE + " = ? ",
						new String[] {
								ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
								ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
								ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
								ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
								ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE,
								ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
								ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE,
								ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
								ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
								ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE,
								ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE },
								Data.CONTACT_ID + " ASC");

		long timeTaken = -1;
		Stopwatch stopwatch = Stopwatch.create();
		try {
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {

					String contactId = cursor.getString(cursor
							.getColumnIndex(Phone.CONTACT_ID));
					Long cId = Long.parseLong(contactId);
					// Rows of contacts that were not collected or were trimmed in the first pass
					// are skipped here.
					if (contactIds.contains(cId)) {
						Contact contact = null;

						// The first row of a contact creates its Contact with fresh email, phone,
						// URL and address lists. Later rows find the same object through the
						// string id.
						contact = contactsById.get(contactId);

						if (contact == null) {
							contact = new Contact();
							contact.setReferenceId(Long.valueOf(contactId));
							contact.setrId(String.valueOf(contactId));
							contact.setArrEmails(new ArrayList<HashMap<String, String>>());
							contact.setArrPhones(new ArrayList<HashMap<String, String>>());
							contact.setArrURLs(new ArrayList<HashMap<String, String>>());
							contact.setArrAddresses(new ArrayList<Address>());

							contactsById.put(contactId, contact);
						}

						// The filter is checked after creation, so a filtered id still gets an
						// otherwise empty Contact in contactsById. It is never indexed, though.
						if (filter != null && filter.contains(String.valueOf(contact.getReferenceId()))) {
							continue;
						}

						String mime = cursor
								.getString(cursor
										.getColumnIndex(ContactsContract.Data.MIMETYPE));

						String data1;
						String data2;
						String data3;
						String data4;
						String data5;
						String data6;
						String data7;
						String data8;
						String data9;
						String data10;
						if (mime == null)
							mime = "";
						if (mime.equals(StructuredName.CONTENT_ITEM_TYPE)) {
							cursor.getString(cursor
									.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
							data2 = cursor.getString(cursor
									.getColumnIndex(StructuredName.GIVEN_NAME));
							data5 = cursor.getString(cursor
									.getColumnIndex(StructuredName.MIDDLE_NAME));
							data3 = cursor.getString(cursor
									.getColumnIndex(StructuredName.FAMILY_NAME));
							data4 = cursor.getString(cursor
									.getColumnIndex(StructuredName.PREFIX));
							data6 = cursor.getString(cursor
									.getColumnIndex(StructuredName.SUFFIX));
							data7 = cursor
									.getString(cursor
											.getColumnIndex(StructuredName.PHONETIC_GIVEN_NAME));
							data8 = cursor
									.getString(cursor
											.getColumnIndex(StructuredName.PHONETIC_MIDDLE_NAME));
							data9 = cursor
									.getString(cursor
											.getColumnIndex(StructuredName.PHONETIC_FAMILY_NAME));

							// Unlike loadContact, a missing given name becomes "" here and is not
							// added to contactIdsByFirstName.
							if (data2 == null){
								data2 = "";
							}
							contact.setFirstName(data2);

							if (!TextUtils.isEmpty(data2)) {
								ArrayList<Long> firstNameList = contactIdsByFirstName
										.get(data2);
								if (firstNameList == null) {
									firstNameList = new ArrayList<Long>();
									contactIdsByFirstName
											.put(data2, firstNameList);
								}
								if (!firstNameList.contains(cId)) {
									firstNameList.add(cId);
								}
							}
							if (data5 == null){
								data5 = "";
							}
							contact.setMiddleName(data5);
							if (data3 == null){
								data3 = "";
							}
							contact.setLastName(data3);
							if (data4 == null){
								data4 = "";
							}
							contact.setPrefix(data4);
							if (data6 == null){
								data6 = "";
							}
							contact.setSufix(data6);
							if (data7 == null){
								data7 = "";
							}
							contact.setPhoneticFirstName(data7);
							if (data8 == null){
								data8 = "";
							}
							contact.setPhoneticMiddleName(data8);
							if (data9 == null){
								data9 = "";
							}
							contact.setPhoneticLastName(data9);

						} else if (mime.equals(Nickname.CONTENT_ITEM_TYPE)) {
							data1 = cursor.getString(cursor
									.getColumnIndex(Nickname.NAME));
							if (data1 == null){
								data1 = "";
							}
							contact.setNickName(data1);
						} else if (mime.equals(Organization.CONTENT_ITEM_TYPE)) {
							data2 = cursor
									.getString(cursor
											.getColumnIndex(Organization.COMPANY));
							data4 = cursor.getString(cursor
									.getColumnIndex(Organization.TITLE));
							data5 = cursor
									.getString(cursor
											.getColumnIndex(Organization.DEPARTMENT));
							if (data2 == null){
								data2 = "";
							}
							contact.setCompany(data2);
							if (data4 == null){
								data4 = "";
							}
							contact.setJobTitle(data4);
							if (data5 == null){
								data5 = "";
							}
							contact.setDepartment(data5);
						} else if (mime.equals(Event.CONTENT_ITEM_TYPE)) {
							data2 = cursor.getString(cursor
									.getColumnIndex(Event.START_DATE));
							data4 = cursor.getString(cursor
									.getColumnIndex(Event.LABEL));
							int type = cursor.getInt(cursor
									.getColumnIndex(Event.TYPE));

							// The same parse, shift and reformat as in loadContact, with columns
							// read by name. The result is a birthday text that
							// buildInsertOperations can parse back, plus epoch seconds, which also
							// become the birthday key in contactsByName.
							if (type == Event.TYPE_BIRTHDAY) {
								String secondsString = "";
								String birthday = data2;
								if (birthday == null)
									birthday = "";
								if (birthday.length() > 0) {
									try {
										Date date1 = null;
										boolean dateParsed = false;
										// the first format that parses wins
										for (SimpleDateFormat sdf : dateFormats) {
											try {
												date1 = sdf.parse(birthday);
												dateParsed = true;
												break;
											} catch (ParseException ex) {
												continue;
											}
										}
										if (date1 != null && dateParsed) {

											Calendar calendar = Calendar
													.getInstance();
											calendar.setTime(date1);
											// shift by five hours before taking the timestamp
											calendar.add(Calendar.HOUR_OF_DAY, 5);

											Date birthdayDate = calendar
													.getTime();
											secondsString = ""
													+ (birthdayDate.getTime() / 1000);
											SimpleDateFormat sdf = new SimpleDateFormat(
													"MM-dd-yyyy HH:mm:ss zzz",
													Locale.US);
											birthday = sdf.format(birthdayDate);
										}
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}
								contact.setBirthday(birthday);
								contact.setBirthdaySeconds(secondsString);
							} else {
								String secondsString = "";
								String date = data2;
								if (date == null)
									date = "";
								if (date.length() > 0) {
									try {
										Date date1 = null;
										boolean dateParsed = false;
										// the first format that parses wins
										for (SimpleDateFormat sdf : dateFormats) {
											try {
												date1 = sdf.parse(date);
												dateParsed = true;
												break;
											} catch (ParseException ex) {
												ex.printStackTrace();
												continue;
											}
										}
										if (date1 != null && dateParsed) {

											Calendar calendar = Calendar
													.getInstance();
											calendar.setTime(date1);
											// shift by five hours before taking the timestamp
											calendar.add(Calendar.HOUR_OF_DAY, 5);

											Date otherDate = calendar.getTime();
											secondsString = ""
													+ (otherDate.getTime() / 1000);
										}
									} catch (Exception ex) {
										ex.printStackTrace();
									}
								}

								// A missing label gets a name from the type code, so the dates
								// list always carries a non-null type text.
								if (data4 == null) {
									if (type == Event.TYPE_ANNIVERSARY)
										data4 = "anniversary";
									else if (type == Event.TYPE_OTHER)
										data4 = "other";
									else
										data4 = "unknown";
								}

								HashMap<String, String> hash = new HashMap<String, String>();
								hash.put(Contact.kContactPropertyType, data4);
								hash.put(Contact.kContactPropertyValue,
										secondsString);
								contact.getArrDates().add(hash);
							}
						} else if (mime.equals(Note.CONTENT_ITEM_TYPE)) {
							data2 = cursor.getString(cursor
									.getColumnIndex(Note.NOTE));
							if (data2 == null){
								data2 = "";
							}
							contact.setNote(data2);
						} else if (mime.equals(Website.CONTENT_ITEM_TYPE)) {
							data2 = getUrlLabel(cursor.getInt(cursor
									.getColumnIndex(Website.TYPE)));
							data1 = cursor.getString(cursor
									.getColumnIndex(Website.URL));
							if (data2 == null){
								data2 = "";
							}
							if (data1 == null){
								data1 = "";
							}

							HashMap<String, String> hash;
							hash = new HashMap<String, String>(1);
							hash.put(Contact.kContactPropertyValue, data1);
							hash.put(Contact.kContactPropertyType, data2);

							if (!contact.getArrURLs().contains(hash))
								contact.getArrURLs().add(hash);
						} else if (mime.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {

							data4 = cursor.getString(cursor
									.getColumnIndex(StructuredPostal.LABEL));

							int cat = cursor
									.getInt(cursor
											.getColumnIndex(StructuredPostal.TYPE));
							String type = String
									.valueOf(ContactsContract.CommonDataKinds.StructuredPostal
											.getTypeLabel(App.getContext()
													.getResources(), cat, ""));

							// A custom label takes priority over the localized type name, as in
							// loadContact.
							String typeFloor = type;
							if (data4 != null)
								typeFloor = data4;

							data5 = cursor
									.getString(cursor
											.getColumnIndex(StructuredPostal.STREET));
							if (data5 == null) {
								data5 = "";
							}
							data7 = cursor
									.getString(cursor
											.getColumnIndex(StructuredPostal.CITY));
							if (data7 == null) {
								data7 = "";
							}

							data8 = cursor
									.getString(cursor
											.getColumnIndex(StructuredPostal.REGION));
							if (data8 == null) {
								data8 = "";
							}
							data9 = cursor
									.getString(cursor
											.getColumnIndex(StructuredPostal.POSTCODE));

							if (data9 == null) {
								data9 = "";
							}
							data10 = cursor
									.getString(cursor
											.getColumnIndex(StructuredPostal.COUNTRY));
							if (data10 == null) {
								data10 = "";
							}

							// no structured parts: use the formatted address as street
							if ((data5.length() == 0) && (data7.length() == 0)
									&& (data8.length() == 0)
									&& (data9.length() == 0)
									&& (data10.length() == 0)) {
									data5 = cursor.getString(cursor
											.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS));
								 
								if (data5 == null) {
									data5 = "";
								}
							}

							Address address = new Address(typeFloor, data5,
									data7, data8, data9, data10, "");

							contact.getArrAddresses().add(address);

						} else if (mime.equals(Phone.CONTENT_ITEM_TYPE)) {
							ArrayList<HashMap<String, String>> phones = contact
									.getArrPhones();
							data1 = cursor.getString(cursor
									.getColumnIndex(Phone.NUMBER));
							data3 = cursor.getString(cursor
									.getColumnIndex(Phone.LABEL));

							int cat = cursor.getInt(cursor
									.getColumnIndex(Phone.TYPE));
							String type = String
									.valueOf(ContactsContract.CommonDataKinds.Phone
											.getTypeLabel(App.getContext()
													.getResources(), cat, ""));
							// Without a custom label, the localized type name is stored so that
							// phoneTypeFromLabel can map it back on insert.
							if (data3 == null){
								data3 = type;
							}
							HashMap<String, String> hash = new HashMap<String, String>(
									1);
							hash.put(Contact.kContactPropertyValue, data1);
							hash.put(Contact.kContactPropertyType, data3);

							if (!phones.contains(hash))
								phones.add(hash);

						} else if (mime.equals(Email.CONTENT_ITEM_TYPE)) {
							ArrayList<HashMap<String, String>> emails = contact
									.getArrEmails();
							data3 = cursor.getString(cursor
									.getColumnIndex(Email.LABEL));
							data1 = cursor.getString(cursor
									.getColumnIndex(Email.DATA));
							int cat = cursor.getInt(cursor
									.getColumnIndex(Email.TYPE));
							String type = String
									.valueOf(ContactsContract.CommonDataKinds.Email
											.getTypeLabel(App.getContext()
													.getResources(), cat, ""));
							if (data3 == null) {
								data3 = type;
							}
							HashMap<String, String> hash = new HashMap<String, String>(
									1);
							hash.put(Contact.kContactPropertyValue, data1);
							hash.put(Contact.kContactPropertyType, data3);

							if (!emails.contains(hash))
								emails.add(hash);

						} else if (mime
								.equals(ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)) {
							ArrayList<HashMap<String, String>> relations = contact
									.getArrRelations();
							data3 = cursor
									.getString(cursor
											.getColumnIndex(ContactsContract.CommonDataKinds.Relation.LABEL));
							data1 = cursor
									.getString(cursor
											.getColumnIndex(ContactsContract.CommonDataKinds.Relation.NAME));

							int cat = cursor
									.getInt(cursor
											.getColumnIndex(ContactsContract.CommonDataKinds.Relation.TYPE));
							if (data3 == null)
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									String type = String
											.valueOf(ContactsContract.CommonDataKinds.Relation
													.getTypeLabel(App
															.getContext()
															.getResources(),
															cat, ""));
									data3 = type;
								} else {
									data3 = "OTHER";
								}
							HashMap<String, String> hash = new HashMap<String, String>(
									1);
							hash.put(Contact.kContactPropertyValue, data1);
							hash.put(Contact.kContactPropertyType, data3);

							if (!relations.contains(hash))
								relations.add(hash);

						} else if (mime.equals(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)) {
							ArrayList<HashMap<String, String>> ims = contact.getArrIMs();
							data6 = cursor
									.getString(cursor
											.getColumnIndex(ContactsContract.CommonDataKinds.Im.CUSTOM_PROTOCOL));
							data1 = cursor
									.getString(cursor
											.getColumnIndex(ContactsContract.CommonDataKinds.Im.DATA));

							int cat = cursor
									.getInt(cursor
											.getColumnIndex(ContactsContract.CommonDataKinds.Im.PROTOCOL));
							String type = String
									.valueOf(ContactsContract.CommonDataKinds.Im
											.getProtocolLabel(App.getContext()
													.getResources(), cat, ""));
							if (data6 == null)
								data6 = type;

							HashMap<String, String> hash = new HashMap<String, String>(
									1);
							hash.put(Contact.kContactPropertyValue, data1);
							hash.put(Contact.kContactPropertyType, data6);

							if (!ims.contains(hash))
								ims.add(hash);

						}

						// The contact is re-indexed after every data row it receives, so its index
						// keys reflect the fields loaded so far. Only the indexContact call sits
						// between restart and accumulate.
						stopwatch.restart();
						indexContact(contact);
						stopwatch.accumulate();

						indexedCount++;

						logEvent("duplicate_map " + indexedCount, contact, true);
					}
				}
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			// An IllegalStateException while reading rows empties contactsByName before the single
			// retry, so the retry rebuilds the index from scratch.
			if (contactsByName != null)
				contactsByName.clear();
			// Restarts the whole load once; the call clears every map again and reruns both
			// queries. The cursor of this call is still closed below.
			if (!reloadingAfterError) {
				reloadingAfterError = true;
				try {
					loadContacts(maxCount, ignoreAccount, filter);
				} finally {
					reloadingAfterError = false;
				}
			}
			e.printStackTrace();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		// The elapsed time summed across all indexContact calls is reported to TransferManager
		// under the contacts category with entry 6.
		timeTaken = stopwatch.getTotalElapsed();
		TransferManager.getInstance().setTimeEntry(
				CategoryList.contactsType,
				6, timeTaken);

		if (cursor != null)
			cursor.close();

	}

	/**
	 * Returns the load state to ST_NONE and empties every map, including contactsByName.
	 * loadedContactIds and the counters are left as they are.
	 */
	public void reset() {
		App.getInstance().contactLoadState = LoadState.ST_NONE;
		contactIds.clear();
		contactsById.clear();
		if (contactIdsByAccount != null)
			contactIdsByAccount.clear();
		if (contactsByName != null)
			contactsByName.clear();
		contactIdsByFirstName.clear();
	}

	// Keeps only the first two contact ids.
	public void trimContactIds() {
		// Moves up to two ids from the front into a temporary list and puts them back. A list of
		// one id keeps it, and an empty list stays empty.
		ArrayList<Long> tmpContactIds = new ArrayList<Long>();
		for (int i = 0; i < 2; i++) {
			if (contactIds.size() > 0) {
				tmpContactIds.add(contactIds.get(0));
				contactIds.remove(0);
			}
		}
		contactIds.clear();
		contactIds.addAll(tmpContactIds);
	}

	/**
	 * Walks the same six-key path that indexContact builds and returns true as soon as a non-null
	 * leaf entry reports isEqual with the contact. contactsByName must not be null here.
	 */
	public boolean isDuplicate(Contact contact) {

		String firstName = nonEmptyKey(contact.getFirstName());
		String lastName = nonEmptyKey(contact.getLastName());
		String companyName = nonEmptyKey(contact.getCompany());
		String bday = nonEmptyKey(contact.getBirthdaySeconds());
		String middleName = nonEmptyKey(contact.getMiddleName());
		String jobTitle = nonEmptyKey(contact.getJobTitle());

		if (contactsByName.containsKey(firstName)) {
			HashMap<String, HashMap<String, HashMap<String, HashMap<String, HashMap<String, ArrayList<Contact>>>>>> firstNameNode = contactsByName
					.get(firstName);
			if (firstNameNode != null && firstNameNode.containsKey(lastName)) {
				HashMap<String, HashMap<String, HashMap<String, HashMap<String, ArrayList<Contact>>>>> lastNameNode = firstNameNode
						.get(lastName);
				if (lastNameNode != null && lastNameNode.containsKey(bday)) {
					HashMap<String, HashMap<String, HashMap<String, ArrayList<Contact>>>> bdayNode = lastNameNode
							.get(bday);
					if (bdayNode != null && bdayNode.containsKey(companyName)) {
						HashMap<String, HashMap<String, ArrayList<Contact>>> companyNode = bdayNode
								.get(companyName);

						if (companyNode != null
								&& companyNode.containsKey(middleName)) {
							HashMap<String, ArrayList<Contact>> middleNameNode = companyNode
									.get(middleName);

							if (middleNameNode != null
									&& middleNameNode.containsKey(jobTitle)) {
								ArrayList<Contact> mapsNumbers = middleNameNode
										.get(jobTitle);
								if (mapsNumbers != null) {
									for (int c = 0; c < mapsNumbers.size(); c++) {

										Contact refContact = mapsNumbers
												.get(c);

										if (refContact != null
												&& refContact
												.isEqual(contact)) {
											return true;
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// This is reached only when no match was found, and only then does duplicateFoundCount go
		// up.
		logEvent("duplicate_found", contact, false);

		duplicateFoundCount++;

		return false;
	}

	public final void logEvent(String string, Contact contact, boolean b) {
	}

}
