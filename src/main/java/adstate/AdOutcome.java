/*
 * Four data-free outcome markers (dismissed, clicked, shown, completed), each with a shared
 * INSTANCE; none overrides equals, so two markers match only when they are the same object.
 */
package adstate;

public interface AdOutcome {
    final class DismissedOutcome implements AdOutcome {
        public static final DismissedOutcome INSTANCE = new DismissedOutcome();
    }

    final class ClickedOutcome implements AdOutcome {
        public static final ClickedOutcome INSTANCE = new ClickedOutcome();
    }

    final class ShownOutcome implements AdOutcome {
        public static final ShownOutcome INSTANCE = new ShownOutcome();
    }

    final class CompletedOutcome implements AdOutcome {
        public static final CompletedOutcome INSTANCE = new CompletedOutcome();
    }
}
