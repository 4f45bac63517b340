/*
 * Host stand-in (SDK): the KSQL lexer over a text.
 */
package kd.bos.ksql.parser;

public class Lexer {
    private final String text;

    public Lexer(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
