/*
 * Host stand-in (SDK): the KSQL parser.
 */
package kd.bos.ksql.parser;

import java.util.List;

public class SqlParser {
    private final Lexer lexer;

    public SqlParser(Lexer lexer) {
        this.lexer = lexer;
    }

    public List<Object> parseStmtList() {
        throw new UnsupportedOperationException("SqlParser.parseStmtList " + lexer.getText());
    }
}
