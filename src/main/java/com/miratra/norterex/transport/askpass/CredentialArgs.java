/*
 * Turns git's argument array for the credential helper into an immutable record through parse, the
 * only way to build one since the constructor is private. The fields are package-visible so code
 * in this package reads them directly, and any part git leaves out stays null or false.
 */
package com.miratra.norterex.transport.askpass;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The arguments that git passes to the credential helper:
 * {@code --credential=<id> [--silent] [--logging] get|store|erase}.
 */
final class CredentialArgs {
  @Nullable
  final String id;
  final boolean silent;
  final boolean logging;
  @Nullable
  final String operation;

  private CredentialArgs(@Nullable String id, boolean silent, boolean logging, @Nullable String operation) {
    this.id = id;
    this.silent = silent;
    this.logging = logging;
    this.operation = operation;
  }

  @NotNull
  static CredentialArgs parse(@NotNull String[] args) {
    String id = null;
    boolean silent = false;
    boolean logging = false;
    String operation = null;
    // Any other argument that starts with "--" is ignored, and a later id or operation replaces an
    // earlier one, so {"--credential=a", "get", "store"} gives id "a" and operation "store".
    for (String arg : args) {
      if (arg.startsWith("--credential=")) {
        id = arg.substring("--credential=".length());
      }
      else if (arg.equals("--silent")) {
        silent = true;
      }
      else if (arg.equals("--logging")) {
        logging = true;
      }
      else if (!arg.startsWith("--")) {
        operation = arg;
      }
    }
    return new CredentialArgs(id, silent, logging, operation);
  }
}
