package norterex;

import org.jetbrains.annotations.NotNull;

/**
 * The kinds of repository that the client handles.
 */
public enum VcsType {
  git("Git");

  private final String name;

  VcsType(String name) {
    this.name = name;
  }

  /**
   * @return the kind of repository
   */
  @NotNull
  public VcsType getType() {
    return this;
  }

  @NotNull
  public String getName() {
    return name;
  }
}
