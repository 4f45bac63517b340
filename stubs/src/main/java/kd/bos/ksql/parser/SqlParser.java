/*
 * Host stand-in (SDK): the KSQL parser; a statement's toString() is its text.
 */
package kd.bos.ksql.parser;

import java.util.ArrayList;
import java.util.List;

import standin.Ksql;

public class SqlParser {
    private final Lexer lexer;

    public SqlParser(Lexer lexer) {
        this.lexer = lexer;
    }

    public List<Object> parseStmtList() {
        return new ArrayList<>(Ksql.statements(lexer.getText()));
    }
}
