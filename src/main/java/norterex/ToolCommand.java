/*
 * Holds a tool's executable and its argument string as two mutable, nullable fields with plain
 * getters and setters; nothing here checks or splits the arguments.
 */
package norterex;

import org.jetbrains.annotations.Nullable;

/**
 * The program that an external tool runs and its arguments.
 */
public final class ToolCommand {
  @Nullable
  private String executable;
  @Nullable
  private String arguments;

  public ToolCommand(@Nullable String executable, @Nullable String arguments) {
    this.executable = executable;
    this.arguments = arguments;
  }

  @Nullable
  public String getExecutable() {
    return executable;
  }

  public void setExecutable(@Nullable String executable) {
    this.executable = executable;
  }

  @Nullable
  public String getArguments() {
    return arguments;
  }

  public void setArguments(@Nullable String arguments) {
    this.arguments = arguments;
  }
}
