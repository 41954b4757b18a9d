package app.work;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import androidx.work.impl.WorkManagerImpl;

/** The entry point for scheduling and managing work for your application. */
public abstract class WorkManager {

  /**
   * Initializes the shared {@link WorkManager} instance
   * with the given configuration.
   *
   * @param context A {@link Context} object for configuration purposes.
   * @param configuration The configuration for the {@link WorkManager}.
   */
  public static void initialize(Context context, androidx.work.Configuration configuration) {
    // Hands the configuration to WorkManagerImpl, which owns setup of the shared instance.
    WorkManagerImpl.initialize(context, configuration);
  }

  /** Returns the shared {@link androidx.work.WorkManager} instance. */
  public static androidx.work.WorkManager getInstance(Context context) {
    // Returns WorkManagerImpl's shared instance typed as androidx's abstract API.
    return WorkManagerImpl.getInstance(context);
  }

  /**
   * Enqueues a work request.
   *
   * @param work The work request to enqueue
   * @return An {@link Operation} that can be used to determine the
   * enqueuing status
   */
  public final Operation enqueue(androidx.work.WorkRequest work) {
    // Wraps the single request in an immutable one-element list, so subclasses only implement the
    // list form.
    return enqueue(Collections.singletonList(work));
  }

  /**
   * Enqueues one or more work requests.
   *
   * @param workRequests A list of work requests to enqueue
   * @return An {@link Operation} that can be used to determine the enqueuing status
   */
  public abstract Operation enqueue(List<? extends androidx.work.WorkRequest> workRequests);

  /**
   * Cancels all unfinished work with the given tag.
   *
   * @param tag The tag used to identify the work
   * @return An {@link Operation} that can be used to determine the cancellation status
   */
  public abstract Operation cancelAllWorkByTag(String tag);

}
