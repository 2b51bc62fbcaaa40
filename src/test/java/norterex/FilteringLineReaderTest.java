/*
 * Reads the same text with and without trimming, showing that trimming happens before the
 * empty-line and comment checks. Because of that order, indented comments and whitespace-only
 * lines are dropped only when trimming is on.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class FilteringLineReaderTest {

  /**
   * Contains a padded line, an empty line, a whitespace-only line, an indented comment and a final
   * comment with no newline.
   */
  private static final String TEXT = "  first  \n\n   \n  # comment\nsecond\n#last";

  @Test
  void trimsAndSkipsEmptyAndCommentLines() throws Exception {
    final FilteringLineReader reader = new FilteringLineReader(new StringReader(TEXT), StandardCharsets.UTF_8);
    reader.setTrimLines(true);
    reader.setSkipEmpty(true);
    reader.setSkipPrefix("#");
    assertEquals("first", reader.readLine());
    assertEquals("second", reader.readLine());
    // The final comment is skipped even without a trailing newline, and the end of input then
    // gives null.
    assertNull(reader.readLine());
  }

  @Test
  void withoutTrimmingKeepsIndentedCommentsAndBlankLines() throws Exception {
    final FilteringLineReader reader = new FilteringLineReader(new StringReader(TEXT), StandardCharsets.UTF_8);
    reader.setSkipEmpty(true);
    reader.setSkipPrefix("#");
    assertEquals("  first  ", reader.readLine());
    // Without trimming, a whitespace-only line is not empty, so it is kept; the truly empty line
    // is still skipped.
    assertEquals("   ", reader.readLine());
    // The comment's leading spaces hide the # prefix, so the line is kept.
    assertEquals("  # comment", reader.readLine());
    assertEquals("second", reader.readLine());
    assertNull(reader.readLine());
  }
}
