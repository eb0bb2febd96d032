/*
 * Unchecked exception carrying either a message or a wrapped cause.
 */
package unnamed;

public final class ReminderException extends RuntimeException {

  public ReminderException(String message) {
      super(message);
  }

  public ReminderException(Throwable cause) {
      super(cause);
  }
}
