package app.work;

import android.content.Context;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

/** Passes data to running work. */
public interface ForegroundUpdaterCompat {

    /**
     * Passes the given data to the work with the given ID
     *
     * @param context The {@link android.content.Context} to use
     * @param id The ID of the work
     * @param foregroundInfo The data to pass
     * @return A {@link ListenableFuture} for the operation
     */
    ListenableFuture<Void> setForegroundAsync(
            Context context,
            final UUID id,
            androidx.work.ForegroundInfo foregroundInfo);
}
