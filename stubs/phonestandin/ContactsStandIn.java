// Stand-in for the phone's Contacts provider, which Robolectric does not have: it keeps the
// contacts inserted into it and answers a ContactsContract.PhoneLookup query with the display name
// of the contact whose number matches, and no row when none does. Register it for
// ContactsContract.AUTHORITY (Robolectric.setupContentProvider).
package phonestandin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public class ContactsStandIn extends ContentProvider {
	private final Map<String, String> namesByNumber = new LinkedHashMap<>();

	@Override
	public boolean onCreate() {
		return true;
	}

	/** Keeps a contact given as PhoneLookup.NUMBER and PhoneLookup.DISPLAY_NAME. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		namesByNumber.put(values.getAsString(PhoneLookup.NUMBER), values.getAsString(PhoneLookup.DISPLAY_NAME));
		return Uri.withAppendedPath(uri, Integer.toString(namesByNumber.size()));
	}

	/** Answers content://com.android.contacts/phone_lookup/NUMBER with the projected DISPLAY_NAME. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		for (Map.Entry<String, String> contact : namesByNumber.entrySet()) {
			if (PhoneNumberUtils.compare(contact.getKey(), uri.getLastPathSegment())) {
				// Rows hold only the display name, so the projection must be that one column or
				// addRow throws; the Contacts provider fills every column asked for.
				cursor.addRow(new Object[] {contact.getValue()});
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
