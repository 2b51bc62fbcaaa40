package norterex;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A text field with its label. Its widgets are made by {@link #initialize()}, so that a subclass
 * can set itself up before.
 */
public class LabeledTextField implements CheckableEditor {
  private final String labelText;
  private final Composite parent;
  protected boolean optional;
  private Label label;
  private Text text;

  public LabeledTextField(@NotNull String label, @NotNull Composite parent) {
    this.labelText = label;
    this.parent = parent;
  }

  public void initialize() {
    label = new Label(parent, SWT.NONE);
    label.setText(labelText + ":");
    text = new Text(parent, SWT.BORDER | SWT.SINGLE);
  }

  /**
   * @return whether the field may stay empty
   */
  public boolean isOptional() {
    return optional;
  }

  /**
   * @return the text, or {@code null} if the field is blank
   */
  @Nullable
  public String getValue() {
    return text.getText().isBlank() ? null : text.getText();
  }

  /**
   * @return the trimmed text, or {@code null} if the field is blank
   */
  @Nullable
  public String getTrimmedValue() {
    return StringUtil.normalize(getValue());
  }

  public void setValue(@Nullable String value) {
    setText(value);
  }

  @NotNull
  public String getText() {
    return text.getText();
  }

  public void setText(@Nullable String value) {
    text.setText(StringUtil.notNull(value));
  }

  @NotNull
  public Text getControl() {
    return text;
  }

  @NotNull
  Label getLabel() {
    return label;
  }

  public void addTo(@NotNull Panel panel) {
    panel.add(text);
  }

  @Override
  public void addModifyListener(@NotNull Runnable listener) {
    text.addModifyListener(event -> listener.run());
  }
}
