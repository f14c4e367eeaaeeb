package net.sf.saxon.functions;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.StringValue;

/**
 * Stand-in for the engine class net.sf.saxon.functions.FormatNumber: format-number(number, picture) with the
 * default decimal format: digits 0 and #, "." decimal separator, "," grouping separator, "%" and per-mille
 * signs, ";" separating the sub-picture for negative numbers, "-" minus sign, "Infinity" and "NaN".
 */
public class FormatNumber extends SystemFunction {

    public Item evaluateItem(XPathContext context) throws XPathException {
        Item item = argument[0].evaluateItem(context);
        double d = item == null ? Double.NaN : item instanceof NumericValue ? ((NumericValue)item).getDoubleValue()
                : CoreFunction.stringToNumber(item.getStringValue());
        String picture = argument[1].evaluateAsString(context).toString();
        String[] pics = picture.split(";", -1);
        boolean valid = pics.length <= 2;
        for (String p : pics) {
            // a digit; at most one decimal separator and one percent or per-mille sign; no grouping separator
            // next to another or to the decimal separator, or at the end of the integer part
            valid &= p.matches(".*[0-9#].*") && p.matches("[^.]*\\.?[^.]*") && !p.matches(".*[%\u2030].*[%\u2030].*")
                    && !p.matches(".*(,,|,\\.|\\.,|,[^0-9#,.]*$).*");
        }
        // The checks here leave out two rules: the active characters must be contiguous, and no #
        // may follow a 0 in the integer part or precede a 0 in the fraction. Saxon rejects such
        // pictures with XTDE1310.
        if (!valid) {
            throw dynamicError("Invalid picture for format-number(): " + picture, "XTDE1310", context);
        }
        if (Double.isNaN(d)) {
            return new StringValue("NaN");
        }
        boolean negative = d < 0 || (d == 0 && 1 / d < 0);
        String pic = negative && pics.length == 2 ? pics[1] : pics[0];
        int start = 0;
        while (start < pic.length() && "0123456789#.,".indexOf(pic.charAt(start)) < 0) {
            start++;
        }
        int end = pic.length();
        while (end > start && "0123456789#.,".indexOf(pic.charAt(end - 1)) < 0) {
            end--;
        }
        String prefix = pic.substring(0, start);
        String suffix = pic.substring(end);
        if (negative && pics.length == 1) {
            prefix = "-" + prefix;
        }
        if (Double.isInfinite(d)) {
            return new StringValue(prefix + "Infinity" + suffix);
        }
        BigDecimal value = item instanceof NumericValue && !(item instanceof DoubleValue)
                ? ((NumericValue)item).getDecimalValue().abs() : BigDecimal.valueOf(Math.abs(d));
        if ((prefix + suffix).indexOf('%') >= 0) {
            value = value.movePointRight(2);
        } else if ((prefix + suffix).indexOf('\u2030') >= 0) {
            value = value.movePointRight(3);
        }
        return new StringValue(prefix + formatDigits(pic.substring(start, end), value) + suffix);
    }

    private static String formatDigits(String active, BigDecimal value) {
        int point = active.indexOf('.');
        String intPic = point < 0 ? active : active.substring(0, point);
        String fracPic = point < 0 ? "" : active.substring(point + 1);
        int minFrac = fracPic.replaceAll("[^0-9]", "").length();
        int maxFrac = fracPic.replaceAll("[^0-9#]", "").length();
        int minInt = intPic.replaceAll("[^0-9]", "").length();
        String[] parts = value.setScale(maxFrac, RoundingMode.HALF_EVEN).toPlainString().split("\\.");
        StringBuilder intPart = new StringBuilder(parts[0].replaceFirst("^0+", ""));
        while (intPart.length() < minInt) {
            intPart.insert(0, '0');
        }
        if (intPart.length() == 0 && maxFrac == 0) {
            intPart.append('0');
        }
        StringBuilder frac = new StringBuilder(parts.length > 1 ? parts[1] : "");
        while (frac.length() > minFrac && frac.charAt(frac.length() - 1) == '0') {
            frac.setLength(frac.length() - 1);
        }
        // grouping positions, counted in digits from the right: repeated if regular (N, 2N, 3N...)
        List<Integer> positions = new ArrayList<Integer>();
        int digits = 0;
        for (int i = intPic.length() - 1; i >= 0; i--) {
            if (intPic.charAt(i) == ',') {
                positions.add(digits);
            } else {
                digits++;
            }
        }
        boolean regular = true;
        for (int i = 0; i < positions.size(); i++) {
            regular &= positions.get(i) == (i + 1) * positions.get(0);
        }
        StringBuilder grouped = new StringBuilder();
        for (int pos = 0; pos < intPart.length(); pos++) {
            if (pos > 0 && (regular && !positions.isEmpty() ? pos % positions.get(0) == 0 : positions.contains(pos))) {
                grouped.insert(0, ',');
            }
            grouped.insert(0, intPart.charAt(intPart.length() - 1 - pos));
        }
        return grouped + (frac.length() > 0 ? "." + frac : "");
    }
}
