/* Host stand-in: the registry program that loads the Tcat console plug-in (not the real host). */
package org.mule.galaxy.query;

import java.util.Collection;
import java.util.regex.Pattern;

/**
 * A condition on a property of an item: "name", "type" (the type id), "parent:name", "&lt;tree property&gt;.id", or
 * any item property (a link property matches by the linked items' paths, a multi-valued one by any value).
 */
public class OpRestriction implements Restriction {

    public enum Operator { EQUALS, LIKE, IN, AND, OR }

    private final Operator operator;
    private final Object left;
    private final Object right;

    public OpRestriction(Operator operator, Object left, Object right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public static OpRestriction eq(String property, Object value) {
        return new OpRestriction(Operator.EQUALS, property, value);
    }

    /** Text the value contains (case ignored); "%" in the pattern stands for any text. */
    public static OpRestriction like(String property, String pattern) {
        return new OpRestriction(Operator.LIKE, property, pattern);
    }

    public static OpRestriction in(String property, Collection<String> values) {
        return new OpRestriction(Operator.IN, property, values);
    }

    public static OpRestriction and(OpRestriction r1, OpRestriction r2) {
        return new OpRestriction(Operator.AND, r1, r2);
    }

    public static OpRestriction or(OpRestriction r1, OpRestriction r2) {
        return new OpRestriction(Operator.OR, r1, r2);
    }

    public static Pattern likePattern(String pattern) {
        String p = pattern.indexOf('%') < 0 ? "%" + pattern + "%" : pattern;
        String[] parts = p.split("%", -1);
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(parts[i]));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }

    public Operator getOperator() {
        return operator;
    }

    public Object getLeft() {
        return left;
    }

    public Object getRight() {
        return right;
    }
}
