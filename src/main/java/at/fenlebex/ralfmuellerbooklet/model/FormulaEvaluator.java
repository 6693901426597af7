/*
 * Evaluates bracketed formulas embedded in text: it substitutes $-named variables from a map of
 * BigDecimal values and replaces each bracket with a formatted number or a literal string.
 * evaluateBrackets picks the first applicable '|' alternative, strips its condition, precision and
 * clamp markers, then reduces the arithmetic by repeated regex rewriting. applyOperator rewrites
 * one operator kind per pass, and normalizeSigns collapses doubled signs between passes.
 * findMinusIndex and findPlusIndex choose the next additive step. Conditions use an 'a op b'
 * syntax checked by isComparisonTrue and evaluateComparison. Every pattern is a static field
 * compiled on first use and shared by all calls.
 */
package at.fenlebex.ralfmuellerbooklet.model;

import at.fenlebex.ralfmuellerbooklet.AppException;

import com.galmerel.lib.util.DecimalFormatter;
import com.galmerel.lib.util.StringUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormulaEvaluator {
    private static Pattern EXPONENT_PATTERN, MULTIPLY_PATTERN, ADD_PATTERN, SUBTRACT_PATTERN, PIPE_PATTERN,
            BRACKET_PATTERN, SHOWIF_PATTERN, MINUS_PATTERN, PLUS_PATTERN;

    /**
     * Negative sentinels cannot clash with a place count of zero or more. A formula that writes
     * '-1' or '-2' as its places selects them too, because parseInt yields the same ints.
     */
    private static final int NO_CHANGE_PRECISION = -2, AUTO_PRECISION = -1;

    /**
     * Out-parameter through which applyOperator reports whether it rewrote anything. That flag
     * ends the do-while loops in evaluateBrackets.
     */
    static class ChangeFlag {
        private boolean changed;
    }

    enum Operator {
        Exponentiations, Multiplications, Additions, Subtractions,
    }

    /**
     * Replaces matches of one operator with their results. Group 1 is the left operand and group 6
     * is the right operand in every pattern. With firstOnly set, only the first match is
     * evaluated. Each result replaces its own match only, so equal text elsewhere is left as it is.
     */
    private static String applyOperator(String input, Operator operator, boolean firstOnly, ChangeFlag changeFlag) {
        StringBuilder output = new StringBuilder();
        int end = 0;

        Matcher matcher = null;

        switch (operator) {
            case Exponentiations:
                if (EXPONENT_PATTERN == null) {
                    // A sign directly before the base belongs to the base, so '-3^2' gives 9, and
                    // '2*-3^2' becomes '2*9' and then 18. The exponent must be a digits-only
                    // integer.
                    EXPONENT_PATTERN = Pattern.compile("(((^|\\D)(\\-|\\+))?\\d+(\\.\\d+)?)\\^(\\d+)");
                }
                matcher = EXPONENT_PATTERN.matcher(input);
                break;

            case Multiplications:
                if (MULTIPLY_PATTERN == null) {
                    // The right factor may carry its own minus, as in '2*-3'. The left factor
                    // takes a sign only at the start or after a non-digit.
                    MULTIPLY_PATTERN = Pattern.compile("(((^|\\D)(\\-|\\+))?\\d+(\\.\\d+)?)\\*(\\-?\\d+(\\.\\d+)?)");
                }
                matcher = MULTIPLY_PATTERN.matcher(input);
                break;

            case Additions:
                if (ADD_PATTERN == null) {
                    // Group 3 is empty here, so a leading sign is taken without checking the
                    // character before it. For example, '-1+3' matches as a whole.
                    ADD_PATTERN = Pattern.compile("((()(\\-|\\+))?\\d+(\\.\\d+)?)\\+(\\d+(\\.\\d+)?)");
                }
                matcher = ADD_PATTERN.matcher(input);
                break;

            case Subtractions:
                if (SUBTRACT_PATTERN == null) {
                    // The right operand carries no sign. A '--' has already been turned into '+'
                    // by normalizeSigns before this pass runs.
                    SUBTRACT_PATTERN = Pattern.compile("(((^|\\D)(\\-|\\+))?\\d+(\\.\\d+)?)\\-(\\d+(\\.\\d+)?)");
                }
                matcher = SUBTRACT_PATTERN.matcher(input);
                break;
        }

        // Reset before searching, so a pass with no match reports no change.
        if (changeFlag != null) changeFlag.changed = false;

        while (matcher.find()) {
            if (changeFlag != null) changeFlag.changed = true;

            String subString = matcher.group(0);
            String operand1 = matcher.group(1);
            String operand2 = matcher.group(6);

            //clean up signs
            if (operand1.startsWith("*") || operand1.startsWith("^") || operand1.startsWith("+")) {
                operand1 = operand1.substring(1);
                subString = subString.substring(1);
            }

            BigDecimal op1Value = new BigDecimal(operand1);

            String result = null;

            switch (operator) {
                case Exponentiations:
                    result = op1Value.pow(Integer.parseInt(operand2)).toPlainString();
                    break;
                case Multiplications:
                    result = op1Value.multiply(new BigDecimal(operand2)).toPlainString();
                    break;
                case Additions:
                    BigDecimal value = op1Value.add(new BigDecimal(operand2));
                    result = value.toPlainString();
                    // For example, '1+2' becomes '+3' and '-1+3' becomes '+2'. A negative sum gets
                    // no extra sign, and BigDecimal still parses a leading '+' at the end.
                    if (value.compareTo(BigDecimal.ZERO) >= 0) { //if the result is non-negative add a plus sign
                        result = "+" + result;
                    }
                    break;
                case Subtractions:
                    result = op1Value.subtract(new BigDecimal(operand2)).toPlainString();
                    break;
            }
            // matcher.end() - subString.length() is where the possibly shortened match starts. In
            // '2*-3^2' it copies '2*' and then appends '9'.
            output.append(input, end, matcher.end() - subString.length()).append(result);
            end = matcher.end();
            if (firstOnly) break;
        }

        return output.append(input.substring(end)).toString();
    }

    /**
     * Returns input with every '[...]' segment replaced. After variable substitution, a segment
     * holds alternatives separated by '|', each written as /condition\{min}expression{max}/places\
     * with every marker optional, or with a quoted literal in place of the expression. places is a
     * number, 'auto' or 'nochange'. The first alternative whose condition holds gives the result,
     * and '?' is used when none does.
     */
    public static String evaluateBrackets(String input, Map<String, BigDecimal> varMap) {
        //replace all bracketed expressions with the result of evaluating them
        Map<String, String> replacements = new HashMap<>();
        if (BRACKET_PATTERN == null) {
            // Non-greedy, so a segment ends at the first ']' after its '[' and brackets cannot
            // nest.
            BRACKET_PATTERN = Pattern.compile("\\[.*?\\]");
        }
        Matcher matcher = BRACKET_PATTERN.matcher(input);
        while (matcher.find()) {
            String subString = matcher.group(0);
            String innerContent = subString;

            //replace the variables
            innerContent = substituteVariables(innerContent, varMap);
            innerContent = innerContent.substring(1, innerContent.length() - 1);

            if (PIPE_PATTERN == null) {
                PIPE_PATTERN = Pattern.compile("\\|");
            }
            String[] alternatives = PIPE_PATTERN.split(innerContent);

            String result = "?";
            for (String alternative : alternatives) {
                if (alternative.startsWith("/")) { //check if applicable
                    // The condition runs from after '/' up to the first backslash. The rest is the
                    // alternative proper.
                    int closeIndex = alternative.indexOf('\\');
                    String condition = alternative.substring(1, closeIndex);
                    alternative = alternative.substring(closeIndex + 1);
                    if (!isComparisonTrue(condition)) {
                        continue;
                    }
                }

                int decimalPlaces = AUTO_PRECISION;
                if (alternative.endsWith("\\")) { //get decimal places specification
                    // The marker is located by the first '/' left after the condition was cut off,
                    // so it has to be the last marker of the alternative.
                    int openIndex = alternative.indexOf('/');
                    String decPlacesString = alternative.substring(openIndex + 1, alternative.length() - 1);
                    alternative = alternative.substring(0, openIndex);

                    if ("auto".equals(decPlacesString)) {
                        decimalPlaces = AUTO_PRECISION;
                    } else if ("nochange".equals(decPlacesString)) {
                        decimalPlaces = NO_CHANGE_PRECISION;
                    } else {
                        decimalPlaces = Integer.parseInt(decPlacesString);
                    }
                }

                BigDecimal minValue = null;
                // Clamp markers surround the expression, e.g. '{0.5}$w*0.1{2}' limits w*0.1 to the
                // range 0.5 to 2.
                if (alternative.startsWith("{")) { //check if there is a minimal value
                    int closeIndex = alternative.indexOf('}');
                    minValue = new BigDecimal(alternative.substring(1, closeIndex));
                    alternative = alternative.substring(closeIndex + 1);
                }
                BigDecimal maxValue = null;
                if (alternative.endsWith("}")) { //check if there is a maximal value
                    int openIndex = alternative.indexOf('{');
                    maxValue = new BigDecimal(alternative.substring(openIndex + 1, alternative.length() - 1));
                    alternative = alternative.substring(0, openIndex);
                }

                // A quoted alternative is returned without its quotes, unevaluated and
                // unformatted.
                if (alternative.startsWith("\"") && alternative.endsWith("\"")) {
                    //return an unevaluated string
                    result = alternative.substring(1, alternative.length() - 1);
                } else {
                    // Each do-while repeats until applyOperator reports no rewrite. Exponentiation
                    // therefore finishes before multiplication, and multiplication before the
                    // additive steps. Signs are normalized before every pass because a negative
                    // result or a negative variable can leave '--' or '+-'.
                    ChangeFlag changeFlag = new ChangeFlag();
                    innerContent = alternative;

                    // handle exponentiations first
                    do {
                        innerContent = normalizeSigns(innerContent);
                        innerContent = applyOperator(innerContent, Operator.Exponentiations, false, changeFlag);
                    } while (changeFlag.changed);

                    // handle multiplications second
                    do {
                        innerContent = normalizeSigns(innerContent);
                        innerContent = applyOperator(innerContent, Operator.Multiplications, false, changeFlag);
                    } while (changeFlag.changed);

                    // handle additions and subtractions from left to right until nothing changes anymore
                    do {
                        // Additive steps run one match at a time, leftmost operator first.
                        // '10-4+2' becomes '6+2', then '+8', so the result is 8 rather than 4.
                        innerContent = normalizeSigns(innerContent);

                        int minusIndex = findMinusIndex(innerContent);
                        int plusIndex = findPlusIndex(innerContent);

                        // Both indexes are Integer.MAX_VALUE once no '+' or '-' sits between two
                        // digits, which ends the loop.
                        if (minusIndex < plusIndex) {
                            innerContent = applyOperator(innerContent, Operator.Subtractions, true, changeFlag);
                        } else if (plusIndex < minusIndex) {
                            innerContent = applyOperator(innerContent, Operator.Additions, true, changeFlag);
                        } else {
                            break;
                        }
                    } while (changeFlag.changed);

                    // Leftover text that is not a single number makes this throw
                    // NumberFormatException.
                    BigDecimal decValue = new BigDecimal(innerContent);

                    // A clamped value becomes the bound itself, so the bound's scale is what
                    // nochange formatting then keeps.
                    if (minValue != null && decValue.compareTo(minValue) < 0) {
                        decValue = minValue;
                    }

                    if (maxValue != null && decValue.compareTo(maxValue) > 0) {
                        decValue = maxValue;
                    }

                    // nochange keeps the value's own scale, auto leaves the choice to
                    // DecimalFormatter, and any other number fixes the decimal places.
                    switch (decimalPlaces) {
                        case NO_CHANGE_PRECISION:
                            result = DecimalFormatter.formatBigDecimal(decValue, decValue.scale());
                            break;
                        case AUTO_PRECISION:
                            result = DecimalFormatter.formatBigDecimal(decValue);
                            break;
                        default:
                            result = DecimalFormatter.formatBigDecimal(decValue, decimalPlaces);
                            break;
                    }
                }
                // Stops at the first applicable alternative.
                break;
            }
            replacements.put(subString, result);
        }
        // String.replace swaps every occurrence of a segment. Replacing only after the scan keeps
        // the matcher working on unchanged input.
        for (String key : replacements.keySet()) {
            input = input.replace(key, replacements.get(key));
        }

        return input;
    }

    /**
     * Blank input counts as true. ' and ' is tested before ' or ', and only the first two split
     * parts are evaluated, so in '1 lt 2 and 3 lt 4 and 9 lt 0' the third comparison is ignored.
     */
    public static boolean isComparisonTrue(String input) {
        boolean result = true;
        if (!StringUtils.isBlank(input)) {
            if (input.contains(" and ")) {
                String[] conditions = input.split("\\s*and\\s*");
                if (!evaluateComparison(conditions[0]) || !evaluateComparison(conditions[1])) {
                    result = false;
                }
            } else if (input.contains(" or ")) {
                String[] conditions = input.split("\\s*or\\s*");
                if (evaluateComparison(conditions[0]) || evaluateComparison(conditions[1])) {
                    result = true;
                } else {
                    result = false;
                }
            } else {
                result = evaluateComparison(input);
            }
        }
        return result;
    }

    /**
     * One pass of each replacement, in this order: '3--2' becomes '3+2', '3+-2' becomes '3-2', and
     * '---' becomes '+-' and then '-'.
     */
    private static String normalizeSigns(String input) {
        return input.replace("--", "+").replace("+-", "-").replace("++", "+");
    }

    /**
     * A blank condition is met. Otherwise variables are substituted first, so '$age ge 18' with
     * age 21 is checked as '21 ge 18', which is true.
     */
    public static boolean isConditionMet(String condition, Map<String, BigDecimal> varMap) {
        return (StringUtils.isBlank(condition) || isComparisonTrue(substituteVariables(condition, varMap)));
    }

    private static int findMinusIndex(String content) {
        if (MINUS_PATTERN == null) {
            // A digit is required on both sides, so a sign as in '-3' or '5*-3' is not counted as
            // an operator.
            MINUS_PATTERN = Pattern.compile("\\d(\\-)\\d");
        }
        Matcher matcher = MINUS_PATTERN.matcher(content);
        int index = -1;
        if (matcher.find()) {
            index = matcher.start(1);
        }
        //return Integer.MAX_VALUE instead of -1 when not found, so a found operator always has the smaller index
        return index < 0 ? Integer.MAX_VALUE : index;
    }

    private static String substituteVariables(String innerContent, Map<String, BigDecimal> varMap) {
        //replace all variables with their values
        for (String varName : varMap.keySet()) {
            BigDecimal value = varMap.get(varName);
            // The lookahead keeps '$w' from matching inside '$width'. Values are plain number
            // strings, so the order of names does not matter and replaceAll sees no '$' or '\' in
            // them. A negative value can yield '--', which normalizeSigns later handles.
            innerContent = innerContent.replaceAll("\\$" + Pattern.quote(varName) + "(?!\\w)", value.toPlainString());
        }
        return innerContent;
    }

    private static int findPlusIndex(String content) {
        if (PLUS_PATTERN == null) {
            PLUS_PATTERN = Pattern.compile("\\d(\\+)\\d");
        }
        Matcher matcher = PLUS_PATTERN.matcher(content);
        int index = -1;
        if (matcher.find()) {
            index = matcher.start(1);
        }
        //return Integer.MAX_VALUE instead of -1 when not found, so a found operator always has the smaller index
        return index < 0 ? Integer.MAX_VALUE : index;
    }

    /**
     * Reads the first 'number op number' in input, where op is two lowercase letters with
     * whitespace on both sides. Numbers may be negative and fractional but take no '+'. lt, le,
     * gt, ge, eq and ne are accepted, and text around the match is ignored. Any other op, or no
     * match at all, throws AppException.
     */
    private static boolean evaluateComparison(String input) {
        boolean result = true;
        if (SHOWIF_PATTERN == null) {
            SHOWIF_PATTERN = Pattern.compile("(-?[0-9]+(\\.[0-9]+)?)\\s+([a-z][a-z])\\s+(-?[0-9]+(\\.[0-9]+)?)");
        }
        Matcher matcher = SHOWIF_PATTERN.matcher(input);
        if (matcher.find()) {
            String left = matcher.group(1);
            String sign = matcher.group(3);
            String right = matcher.group(4);

            BigDecimal leftValue = new BigDecimal(left);
            BigDecimal rightValue = new BigDecimal(right);

            if ("lt".equals(sign)) {
                if (leftValue.compareTo(rightValue) >= 0) {
                    result = false;
                }
            } else if ("le".equals(sign)) {
                if (leftValue.compareTo(rightValue) > 0) {
                    result = false;
                }
            } else if ("gt".equals(sign)) {
                if (leftValue.compareTo(rightValue) <= 0) {
                    result = false;
                }
            } else if ("ge".equals(sign)) {
                if (leftValue.compareTo(rightValue) < 0) {
                    result = false;
                }
            } else if ("eq".equals(sign)) {
                if (leftValue.compareTo(rightValue) != 0) {
                    result = false;
                }
            } else if ("ne".equals(sign)) {
                if (leftValue.compareTo(rightValue) == 0) {
                    result = false;
                }
            } else {
                throw new AppException("Invalid comparison operator name in showif string: " + ((sign == null) ? "null" : sign));
            }
        } else {
            throw new AppException("The format of the showif string was not as expected: " + ((input == null) ? "null" : input));
        }
        return result;
    }
}
