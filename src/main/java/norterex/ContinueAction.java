/*
 * Executable action that runs its stored Runnable when executed.
 */
package norterex;

class ContinueAction extends ExecutableAction {
  final Runnable continuation;
  final GitHubSettings owner;

  ContinueAction(GitHubSettings owner, Runnable runnable) {
    this.owner = owner;
    this.continuation = runnable;
  }

  @Override
  protected void execute() {
    continuation.run();
  }
}
