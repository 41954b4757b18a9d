package callbacks;

/**
 * Told by app.sync.TimeoutManager when its delay has passed.
 */
public interface TimeoutListener {
    void onTimeout(int id);
}
