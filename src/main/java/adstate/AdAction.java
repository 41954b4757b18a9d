/*
 * Two data-free action markers, each reached through a shared INSTANCE rather than a new object.
 */
package adstate;

public interface AdAction {
    final class FirstAction implements AdAction {
        public static final FirstAction INSTANCE = new FirstAction();
    }

    final class SecondAction implements AdAction {
        public static final SecondAction INSTANCE = new SecondAction();
    }
}
