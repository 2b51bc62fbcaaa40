package norterex;

/**
 * How a text segment is shown: a label is bold.
 */
public enum TextKind {
  label
}
