/*
 * Button action that asks its owning settings to generate a token when selected.
 */
package norterex;

class GenerateTokenAction extends ButtonAction {
  final GitHubSettings owner;

  GenerateTokenAction(GitHubSettings owner, String name) {
    super(name);
    this.owner = owner;
  }

  @Override
  protected void onSelected() {
    owner.generateToken();
  }
}
