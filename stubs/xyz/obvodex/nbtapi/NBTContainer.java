// Stand-in for the NBT API: parses SNBT text into a compound (TreeMap with String, number, List, Map values).
package xyz.obvodex.nbtapi;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class NBTContainer {
    private final String text;
    private int pos;
    private final Object compound;

    public NBTContainer(String snbt) {
        text = snbt;
        skipSpace();
        if (!peek('{')) throw error("expected a compound");
        compound = value();
        skipSpace();
        if (pos < text.length()) throw error("trailing text");
    }

    public Object getCompound() {
        return compound;
    }

    private Object value() {
        skipSpace();
        if (peek('{')) {
            pos++;
            TreeMap<String, Object> map = new TreeMap<>();
            skipSpace();
            if (peek('}')) {
                pos++;
                return map;
            }
            do {
                skipSpace();
                String key = peek('"') || peek('\'') ? quoted() : bare();
                skipSpace();
                expect(':');
                map.put(key, value());
                skipSpace();
            } while (next(',', '}'));
            return map;
        }
        // Typed arrays such as [I;1,2] are rejected here, although Minecraft's SNBT accepts them.
        if (peek('[')) {
            pos++;
            List<Object> list = new ArrayList<>();
            skipSpace();
            if (peek(']')) {
                pos++;
                return list;
            }
            do {
                list.add(value());
                skipSpace();
            } while (next(',', ']'));
            return list;
        }
        if (peek('"') || peek('\'')) return quoted();
        return literal(bare());
    }

    private static Object literal(String token) {
        if (token.equals("true")) return (byte) 1;
        if (token.equals("false")) return (byte) 0;
        try {
            if (token.matches("[-+]?\\d+[bBsSlL]?")) {
                String digits = token.replaceAll("[bBsSlL]$", "");
                return switch (Character.toLowerCase(token.charAt(token.length() - 1))) {
                    case 'b' -> (Object) Byte.parseByte(digits);
                    case 's' -> (Object) Short.parseShort(digits);
                    case 'l' -> (Object) Long.parseLong(digits);
                    default -> (Object) Integer.parseInt(digits);
                };
            }
            if (token.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?[fFdD]?") && token.matches(".*[.eEfFdD].*")) {
                boolean isFloat = token.endsWith("f") || token.endsWith("F");
                String digits = token.replaceAll("[fFdD]$", "");
                return isFloat ? (Object) Float.parseFloat(digits) : (Object) Double.parseDouble(digits);
            }
        } catch (NumberFormatException e) {
            return token;
        }
        return token;
    }

    private String quoted() {
        char quote = text.charAt(pos++);
        StringBuilder sb = new StringBuilder();
        while (pos < text.length() && text.charAt(pos) != quote) {
            char c = text.charAt(pos++);
            if (c == '\\' && pos < text.length()) c = text.charAt(pos++);
            sb.append(c);
        }
        expect(quote);
        return sb.toString();
    }

    private String bare() {
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_-.+".indexOf(text.charAt(pos)) >= 0)) pos++;
        if (start == pos) throw error("expected a value");
        return text.substring(start, pos);
    }

    private boolean next(char more, char end) {
        if (peek(more)) {
            pos++;
            return true;
        }
        expect(end);
        return false;
    }

    private void expect(char c) {
        if (!peek(c)) throw error("expected '" + c + "'");
        pos++;
    }

    private boolean peek(char c) {
        return pos < text.length() && text.charAt(pos) == c;
    }

    private void skipSpace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private IllegalArgumentException error(String message) {
        return new IllegalArgumentException("Invalid SNBT at " + pos + ": " + message + " in " + text);
    }
}
