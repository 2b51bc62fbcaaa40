package norterex;

/**
 * text is the whole text, and tokenNumber is the token's index
 */
public interface TokenVisitor {
    // Can return false to stop iteration at any moment
    boolean token(String text, int tokenNumber, int tokenStart, int tokenEnd); // Note inclusive-exclusive boundaries
}
