/*
 * Gives the SQL operator text for each condition type. ANY has empty text and means no condition.
 * MAJORORNULL shares ">" but MPQuery adds an "or is null" clause.
 */
package xyz.obvodex.marketplace.search;

enum QueryType {
    ANY(""), LIKE("like"), IS("is"), IS_NOT("is not"), EQUALS("="), NOT_EQUALS("!="), REGEXP("regexp"), LESS("<"), MAJOR(">"),
    MAJORORNULL(">"), IN("in");

    QueryType(String string) {
        this.string = string;
    }

    String string;
}
