package norterex;

/**
 * What a dialog does when the user picks one of its choices.
 */
public abstract class ExecutableAction {
  protected abstract void execute();
}
