/*
 * Puts content-provider work behind one interface: batched operations, bulk and single-row
 * inserts, part inserts, and a query whose cursor goes to a callback instead of being returned.
 */
package app.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface ContentBatchOps {
    /**
     * Checked exceptions from the provider's batch are declared here and reach the caller
     * unchanged.
     */
    void applyBatch(String authority, ArrayList<ContentProviderOperation> operations) throws OperationApplicationException, RemoteException;

    void bulkInsert(Uri contentUri, List<ContentValues> rows);

    Uri insertRow(Uri contentUri, ContentValues values);

    /**
     * Inserts a list of part rows under uri, in one batch on the provider named by authority.
     */
    void insertParts(Uri uri, String authority, List<ContentValues> partValuesList) throws OperationApplicationException, RemoteException;

    /**
     * Results reach the caller only through block, since the method itself returns nothing.
     */
    void query(Uri contentUri, String[] projection, String selection, String[] selectionArgs, Function1<? super Cursor, Unit> block) throws IOException;
}
