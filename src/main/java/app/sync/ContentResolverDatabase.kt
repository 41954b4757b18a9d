/*
 * Implements the batch, insert and query operations by passing each call to the context's
 * ContentResolver, so provider exceptions from applyBatch and insertParts reach the caller.
 */
package app.sync

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.content.OperationApplicationException
import android.database.Cursor
import android.net.Uri
import android.os.RemoteException
import java.io.IOException
import javax.inject.Inject

class ContentResolverDatabase @Inject constructor(private val context: Context) : ContentBatchOps {


    @Throws(OperationApplicationException::class, RemoteException::class)
    override fun applyBatch(authority: String, operations: ArrayList<ContentProviderOperation>) {
        context.contentResolver.applyBatch(authority, operations)
    }

    /**
     * Returns the new row's URI, or null when the provider gives none.
     */
    override fun insertRow(uri: Uri, data: ContentValues): Uri? {
        return context.contentResolver.insert(uri, data)
    }

    override fun bulkInsert(uri: Uri, operations: List<ContentValues>) {
        context.contentResolver.bulkInsert(uri, operations.toTypedArray())
    }

    @Throws(IOException::class)
    override fun query(
        uri: Uri,
        projection: Array<out String>,
        selection: String?,
        selectionArgs: Array<out String>?,
        operation: (Cursor) -> Unit
    ) {
        // If the resolver returns no cursor the callback is skipped; otherwise use closes the
        // cursor once the callback returns or throws.
        context
            .contentResolver
            .query(uri, projection, selection, selectionArgs, null)?.use { operation(it) }
    }

    @Throws(OperationApplicationException::class, RemoteException::class)
    override fun insertParts(
        uri: Uri,
        authority: String,
        operations: List<ContentValues>
    ) {

        // Wraps each ContentValues as an insert on the same URI and applies them all as one batch,
        // whereas bulkInsert sends the plain values.
        val list = ArrayList<ContentProviderOperation>()
        operations.forEach {
            val operation =
                ContentProviderOperation.newInsert(uri.buildUpon().build()).withValues(it)
                    .build()
            list.add(operation)
        }

        context.contentResolver.applyBatch(authority, list)
    }
}
