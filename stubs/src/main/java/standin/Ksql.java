/*
 * Host stand-in: the small KSQL engine behind kd.bos.ksql and RWTableInfo. It splits a text into
 * statements and checks each one's shape (closed quotes and comments, balanced parentheses, a known
 * leading keyword, an operand after every clause keyword and operator), names the tables a statement
 * reads or writes, gives a select its row limit and writes a statement's row limit (KSQL's TOP n)
 * in the form of a target database.
 */
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.ksql.exception.ParserException;

public final class Ksql {
    private static final Set<String> STARTS = words("select with insert update delete create alter drop truncate merge");
    private static final Set<String> NEED_OPERAND = words("select from where and or join on by set into values having union"
            + " not in like between is , = < > <= >= <> != + - / ||");
    private static final Set<String> CLAUSES = words("from where group order having union limit");
    private static final Set<String> NOT_ALIAS = words("where join left right inner outer full cross natural on using group"
            + " order having union except intersect limit offset fetch for set values select window");
    private static final Set<Integer> FETCH_FIRST = new HashSet<>(Arrays.asList(2, 8, 11, 16, 18, 20, 21, 25));
    private static final int SQL_SERVER = 3;

    private Ksql() {
    }

    private static Set<String> words(String text) {
        return new HashSet<>(Arrays.asList(text.split(" ")));
    }

    /** A token: its text and where it starts and ends in the statement. */
    private static final class Token {
        final String text;
        final String lower;
        final int start;
        final int end;

        Token(String sql, int start, int end) {
            this.text = sql.substring(start, end);
            this.lower = text.toLowerCase(Locale.ENGLISH);
            this.start = start;
            this.end = end;
        }
    }

    /** The tokens of a text; comments are skipped, quoted strings and names are one token. */
    private static List<Token> tokens(String sql) {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        int n = sql.length();
        while (i < n) {
            char c = sql.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (sql.startsWith("--", i)) {
                i = sql.indexOf('\n', i) < 0 ? n : sql.indexOf('\n', i);
                continue;
            }
            if (sql.startsWith("/*", i)) {
                int close = sql.indexOf("*/", i + 2);
                if (close < 0) {
                    throw new ParserException("comment not closed at " + i);
                }
                i = close + 2;
                continue;
            }
            if (c == '\'' || c == '"' || c == '`') {
                i++;
                while (i >= n || sql.charAt(i) != c || (i + 1 < n && sql.charAt(i + 1) == c)) {
                    if (i >= n) {
                        throw new ParserException("quote " + c + " not closed at " + start);
                    }
                    i += sql.charAt(i) == c ? 2 : 1;
                }
                i++;
            } else if (Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' || c == '@' || c == '.') {
                while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || "_$#@.".indexOf(sql.charAt(i)) >= 0)) {
                    i++;
                }
            } else if (i + 1 < n && Arrays.asList("<=", ">=", "<>", "!=", "||", "::").contains(sql.substring(i, i + 2))) {
                i += 2;
            } else {
                i++;
            }
            tokens.add(new Token(sql, start, i));
        }
        return tokens;
    }

    /** The statements of a text, each checked, with its blanks outside quotes made single spaces. */
    public static List<String> statements(String text) {
        List<String> statements = new ArrayList<>();
        int from = 0;
        List<Token> tokens = tokens(text);
        for (int i = 0; i <= tokens.size(); i++) {
            if (i == tokens.size() || ";".equals(tokens.get(i).text)) {
                int end = i == tokens.size() ? text.length() : tokens.get(i).start;
                String statement = text.substring(from, end).trim();
                if (!tokens(statement).isEmpty()) {
                    check(tokens(statement));
                    statements.add(collapse(statement));
                }
                from = i == tokens.size() ? end : tokens.get(i).end;
            }
        }
        return statements;
    }

    private static void check(List<Token> tokens) {
        if (!STARTS.contains(tokens.get(0).lower)) {
            throw new ParserException("statement can not start with '" + tokens.get(0).text + "'");
        }
        int depth = 0;
        for (int i = 0; i < tokens.size(); i++) {
            Token t = tokens.get(i);
            depth += "(".equals(t.text) ? 1 : ")".equals(t.text) ? -1 : 0;
            if (depth < 0) {
                throw new ParserException("')' without '(' at " + t.start);
            }
            Token next = i + 1 < tokens.size() ? tokens.get(i + 1) : null;
            if (NEED_OPERAND.contains(t.lower) && (next == null || CLAUSES.contains(next.lower)
                    || ")".equals(next.text) || ",".equals(next.text))) {
                throw new ParserException("missing operand after '" + t.text + "' at " + t.start);
            }
        }
        if (depth != 0) {
            throw new ParserException("'(' not closed");
        }
    }

    private static String collapse(String text) {
        StringBuilder sb = new StringBuilder();
        char quote = 0;
        for (char c : text.toCharArray()) {
            if (quote == 0 && Character.isWhitespace(c)) {
                if (sb.charAt(sb.length() - 1) != ' ') {
                    sb.append(' ');
                }
                continue;
            }
            if (c == '\'' || c == '"' || c == '`') {
                quote = quote == 0 ? c : quote == c ? 0 : quote;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** The tables named after from (and its comma list), join, update and into. */
    public static Set<String> tables(String sql) {
        Set<String> tables = new LinkedHashSet<>();
        List<Token> tokens = tokens(sql);
        for (int i = 0; i < tokens.size(); i++) {
            String word = tokens.get(i).lower;
            if (!Arrays.asList("from", "join", "update", "into").contains(word)) {
                continue;
            }
            int j = i + 1;
            while (j < tokens.size() && !"(".equals(tokens.get(j).text)) {
                tables.add(tokens.get(j).text.replaceAll("[\"`]", ""));
                j++;
                if (j < tokens.size() && "as".equals(tokens.get(j).lower)) {
                    j++;
                }
                if (j < tokens.size() && !NOT_ALIAS.contains(tokens.get(j).lower) && tokens.get(j).text.matches("[\\w\"`].*")) {
                    j++;
                }
                if (!"from".equals(word) || j >= tokens.size() || !",".equals(tokens.get(j).text)) {
                    break;
                }
                j++;
            }
        }
        return tables;
    }

    /** A select limited to the rows of its TOP n, or else to limit rows; other statements stay. */
    public static String limit(String sql, int limit) {
        List<Token> tokens = tokens(sql);
        check(tokens);
        if (!"select".equals(tokens.get(0).lower)) {
            return sql;
        }
        int depth = 0;
        for (Token t : tokens) {
            depth += "(".equals(t.text) ? 1 : ")".equals(t.text) ? -1 : 0;
            if (depth == 0 && ("limit".equals(t.lower) || "fetch".equals(t.lower))) {
                return sql;
            }
        }
        Token[] top = top(tokens);
        if (top != null) {
            return sql.substring(0, top[0].start) + sql.substring(top[1].end).trim() + " limit " + top[1].text;
        }
        return sql + " limit " + limit;
    }

    /** The TOP and its count of a select, or null. */
    private static Token[] top(List<Token> tokens) {
        int i = tokens.size() > 1 && "distinct".equals(tokens.get(1).lower) ? 2 : 1;
        if (i + 1 < tokens.size() && "top".equals(tokens.get(i).lower) && tokens.get(i + 1).text.matches("\\d+")) {
            return new Token[]{tokens.get(i), tokens.get(i + 1)};
        }
        return null;
    }

    /** The statements of a text for a target database: TOP n becomes LIMIT n or FETCH FIRST n ROWS ONLY. */
    public static String translate(String text, int target) {
        List<String> result = new ArrayList<>();
        for (String statement : statements(text)) {
            Token[] top = "select".equals(tokens(statement).get(0).lower) ? top(tokens(statement)) : null;
            if (top != null && target != SQL_SERVER) {
                String rest = statement.substring(0, top[0].start) + statement.substring(top[1].end).trim();
                statement = rest + (FETCH_FIRST.contains(target) ? " FETCH FIRST " + top[1].text + " ROWS ONLY"
                        : " LIMIT " + top[1].text);
            }
            result.add(statement);
        }
        return String.join(";\n", result);
    }
}
