package app.work;

/** An operation that represents enqueuing or cancelling work */
public interface Operation {
  /** The state of an {@link Operation} */
  abstract class State {

      /**
       * Stateless success state. Compare states with instanceof, since the public constructor
       * allows other instances besides SUCCESS.
       */
      public static final class Success extends State {
          public Success() { }

          @Override
          public String toString() {
              return "SUCCESS";
          }
      }

      /**
       * The terminal state for an {@link Operation} that represents a failure
       */
      public static final class Failure extends State {
          public final Throwable throwable;

          public Failure(Throwable throwable) {
              this.throwable = throwable;
          }

          /**
           * @return The {@link Throwable} that caused the failure.
           */
          public Throwable getThrowable() {
              return throwable;
          }

          @Override
          public String toString() {
              // getMessage() may return null, which String.format prints as "null". A null
              // throwable throws NullPointerException here.
              return String.format("FAILURE (%s)", throwable.getMessage());
          }
      }

      /**
       * The state indicating that an {@link Operation} is in progress.
       */
      public static final class InProgress extends State {
          public InProgress() {
          }

          @Override
          public String toString() {
              return "IN_PROGRESS";
          }
      }
  }

  /**
   * Shared instances for the stateless states. Success and InProgress carry no data, so one of
   * each can be reused freely.
   */
  State.Success SUCCESS = new State.Success();
  State.InProgress IN_PROGRESS = new State.InProgress();
}
