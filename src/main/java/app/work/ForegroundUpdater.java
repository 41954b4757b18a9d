package app.work;

import android.content.Context;

import androidx.work.ForegroundInfo;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.UUID;

/** Updates the {@link ForegroundInfo} of running work. */
public interface ForegroundUpdater {

    /**
     * Updates the {@link ForegroundInfo} of the work with the given ID
     *
     * @param context The {@link android.content.Context} to use
     * @param id The ID of the work
     * @param foregroundInfo The {@link ForegroundInfo}
     * @return A {@link ListenableFuture} for the operation
     */
    ListenableFuture<Void> setForegroundAsync(
            Context context,
            final UUID id,
            ForegroundInfo foregroundInfo);
}
