// Stands in for the Mapbox Maps SDK for Android (map renderer, v9 API): style expressions.
package com.mapbox.mapboxsdk.style.expressions;

import android.graphics.Color;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An expression tree: an operator with argument expressions, or a literal value.
 */
public class Expression {

    private final String operator;
    private final Expression[] arguments;

    public Expression(String operator, Expression... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    /**
     * The expression as nested arrays, as in the style JSON: the operator, then each argument.
     * Arguments that are plain values (string, number, boolean, null) appear as themselves;
     * other literals (arrays, objects) appear as {"literal", value} with arrays as Object[].
     */
    public Object[] toArray() {
        Object[] array = new Object[arguments.length + 1];
        array[0] = operator;
        for (int i = 0; i < arguments.length; i++) {
            Expression argument = arguments[i];
            array[i + 1] = argument instanceof ExpressionLiteral
                    ? ((ExpressionLiteral) argument).toValue() : argument.toArray();
        }
        return array;
    }

    public static Expression literal(Number number) {
        return new ExpressionLiteral(number);
    }

    public static Expression literal(String string) {
        return new ExpressionLiteral(string);
    }

    public static Expression literal(boolean bool) {
        return new ExpressionLiteral(bool);
    }

    public static Expression literal(Object object) {
        return new ExpressionLiteral(object);
    }

    public static Expression literal(Object[] array) {
        return new ExpressionLiteral(array);
    }

    public static Expression color(int color) {
        return new Expression("rgba", literal(Color.red(color)), literal(Color.green(color)),
                literal(Color.blue(color)), literal(Color.alpha(color) / 255f));
    }

    public static Expression get(String key) {
        return new Expression("get", literal(key));
    }

    public static Expression get(String key, Expression object) {
        return new Expression("get", literal(key), object);
    }

    public static Expression has(String key) {
        return new Expression("has", literal(key));
    }

    public static Expression eq(Expression compareOne, Expression compareTwo) {
        return new Expression("==", compareOne, compareTwo);
    }

    public static Expression neq(Expression compareOne, Expression compareTwo) {
        return new Expression("!=", compareOne, compareTwo);
    }

    public static Expression all(Expression... input) {
        return new Expression("all", input);
    }

    public static Expression any(Expression... input) {
        return new Expression("any", input);
    }

    public static Expression not(Expression input) {
        return new Expression("!", input);
    }

    public static Expression in(Expression needle, Expression haystack) {
        return new Expression("in", needle, haystack);
    }

    public static Expression match(Expression... input) {
        return new Expression("match", input);
    }

    public static Expression switchCase(Expression... input) {
        return new Expression("case", input);
    }

    public static Expression toBool(Expression input) {
        return new Expression("to-boolean", input);
    }

    public static Expression zoom() {
        return new Expression("zoom");
    }

    public static Expression let(Expression... input) {
        return new Expression("let", input);
    }

    public static Expression step(Expression input, Expression defaultOutput, Stop... stops) {
        List<Expression> arguments = new ArrayList<>();
        arguments.add(input);
        arguments.add(defaultOutput);
        addStops(arguments, stops);
        return new Expression("step", arguments.toArray(new Expression[0]));
    }

    public static Expression step(Expression input, Number defaultOutput, Stop... stops) {
        return step(input, literal(defaultOutput), stops);
    }

    public static Stop stop(Object stop, Object value) {
        return new Stop(stop, value);
    }

    public static Expression interpolate(Interpolator interpolation, Expression number, Stop... stops) {
        List<Expression> arguments = new ArrayList<>();
        arguments.add(interpolation);
        arguments.add(number);
        addStops(arguments, stops);
        return new Expression("interpolate", arguments.toArray(new Expression[0]));
    }

    private static void addStops(List<Expression> arguments, Stop[] stops) {
        for (Stop stop : stops) {
            arguments.add(stop.value instanceof Expression ? (Expression) stop.value : literal(stop.value));
            arguments.add(stop.output instanceof Expression ? (Expression) stop.output : literal(stop.output));
        }
    }

    public static Interpolator linear() {
        return new Interpolator("linear");
    }

    public static Interpolator exponential(Number base) {
        return new Interpolator("exponential", literal(base));
    }

    public static Interpolator cubicBezier(Number x1, Number y1, Number x2, Number y2) {
        return new Interpolator("cubic-bezier", literal(x1), literal(y1), literal(x2), literal(y2));
    }

    /**
     * Entries here carry only text, so each one is followed by an empty options map; in the SDK a
     * format entry can also carry format options, such as font scale or fonts, and those go into
     * that map.
     */
    public static Expression format(FormatEntry... formatEntries) {
        Expression[] arguments = new Expression[formatEntries.length * 2];
        for (int i = 0; i < formatEntries.length; i++) {
            arguments[2 * i] = formatEntries[i].text;
            arguments[2 * i + 1] = literal((Object) new LinkedHashMap<String, Object>());
        }
        return new Expression("format", arguments);
    }

    public static FormatEntry formatEntry(Expression text) {
        return new FormatEntry(text);
    }

    public static FormatEntry formatEntry(String text) {
        return new FormatEntry(literal(text));
    }

    private static final class ExpressionLiteral extends Expression {

        private final Object literal;

        ExpressionLiteral(Object literal) {
            super("literal");
            this.literal = literal;
        }

        @Override
        public Object[] toArray() {
            return new Object[] {"literal", normalize(literal)};
        }

        Object toValue() {
            Object value = normalize(literal);
            return value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                    ? value : new Object[] {"literal", value};
        }

        /**
         * Arrays (primitive ones too) and lists become Object[]; maps and plain values stay.
         */
        private static Object normalize(Object value) {
            if (value instanceof List) {
                value = ((List<?>) value).toArray();
            }
            if (value != null && value.getClass().isArray()) {
                Object[] array = new Object[Array.getLength(value)];
                for (int i = 0; i < array.length; i++) {
                    array[i] = normalize(Array.get(value, i));
                }
                return array;
            }
            return value;
        }
    }

    public static class Interpolator extends Expression {

        Interpolator(String operator, Expression... arguments) {
            super(operator, arguments);
        }
    }

    public static class Stop {

        private final Object value;
        private final Object output;

        Stop(Object value, Object output) {
            this.value = value;
            this.output = output;
        }
    }

    public static class FormatEntry {

        private final Expression text;

        FormatEntry(Expression text) {
            this.text = text;
        }
    }

    /**
     * Reads an expression from its style-JSON form.
     */
    public static final class Converter {

        private Converter() {
        }

        public static Expression convert(String json) {
            return convert(JsonParser.parseString(json).getAsJsonArray());
        }

        private static Expression convert(JsonArray array) {
            JsonElement first = array.get(0);
            if (!(first.isJsonPrimitive() && first.getAsJsonPrimitive().isString())) {
                return literal(toValue(array));
            }
            String operator = first.getAsString();
            if (operator.equals("literal")) {
                return literal(toValue(array.get(1)));
            }
            Expression[] arguments = new Expression[array.size() - 1];
            for (int i = 1; i < array.size(); i++) {
                JsonElement element = array.get(i);
                arguments[i - 1] = element.isJsonArray() ? convert(element.getAsJsonArray()) : literal(toValue(element));
            }
            return new Expression(operator, arguments);
        }

        private static Object toValue(JsonElement element) {
            if (element.isJsonArray()) {
                JsonArray array = element.getAsJsonArray();
                Object[] values = new Object[array.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = toValue(array.get(i));
                }
                return values;
            }
            if (element.isJsonObject()) {
                Map<String, Object> map = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
                    map.put(entry.getKey(), toValue(entry.getValue()));
                }
                return map;
            }
            if (element.isJsonNull()) {
                return null;
            }
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            }
            if (primitive.isNumber()) {
                return primitive.getAsDouble();
            }
            return primitive.getAsString();
        }
    }
}
