package norterex;

/**
 * Actions that dialogs share.
 */
public final class DefaultActions {
  /** Does nothing. */
  public static final ExecutableAction noop = new ExecutableAction() {
    @Override
    protected void execute() {
    }
  };

  private DefaultActions() {
  }
}
