/*
 * Tests TokenizedText, whose visitor gets the whole text, the token number and start and end
 * offsets. Also tests LowerCaseTokenizer, which lower-cases the text, keeps its delegate's offsets
 * and passes on a null result. Start and end arrays of different lengths, and a new text that does
 * not fit, are refused.
 */
package norterex;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TokenizerTest {

  /**
   * Collects tokens from `from` up to but not including `to`, as "number:text"; the range 1 to 2
   * yields only "1:defg".
   */
  private static List<String> tokens(TokenizedText text, int from, int to) {
    final List<String> tokens = new ArrayList<>();
    text.forEachTokenInRange(from, to, (whole, number, start, end) -> tokens.add(number + ":" + whole.substring(start, end)));
    return tokens;
  }

  @Test
  void lowerCaseTokenizerKeepsTheDelegatesOffsets() {
    final Tokenizer words = (text, fileType) -> fileType == 0 ? new TokenizedText(text, new int[] {0, 6}, new int[] {5, 11}) : null;
    final LowerCaseTokenizer tokenizer = new LowerCaseTokenizer(words);

    final TokenizedText result = tokenizer.tokenize("Hello WORLD", 0);
    assertEquals("hello world", result.getText());
    assertEquals(List.of("0:hello", "1:world"), tokens(result, 0, result.getTokenCount()));
    assertNull(tokenizer.tokenize("Hello", 1));
  }

  @Test
  void tokensWithoutEndsRunToTheNextStartAndVisitorsStop() {
    // With null ends each token runs to the next start and the last one to the text's end: starts
    // 0, 3 and 7 over ten letters give abc, defg and hij.
    final TokenizedText text = new TokenizedText("abcdefghij", new int[] {0, 3, 7}, null);
    assertEquals(List.of("0:abc", "1:defg", "2:hij"), tokens(text, 0, 3));
    assertEquals(List.of("1:defg"), tokens(text, 1, 2));

    final List<Integer> visited = new ArrayList<>();
    // The visitor returns false once number reaches 1, so visiting stops after tokens 0 and 1.
    text.forEachToken((whole, number, start, end) -> visited.add(number) && number < 1);
    assertEquals(List.of(0, 1), visited);
  }

  @Test
  void mismatchedArraysAreRefused() {
    assertThrows(IllegalArgumentException.class, () -> new TokenizedText("abc", new int[] {0, 1}, new int[] {1}));
    final TokenizedText text = new TokenizedText("abc", new int[] {0}, null);
    assertThrows(IllegalArgumentException.class, () -> TokenizedText.withText("abcd", text));
  }
}
