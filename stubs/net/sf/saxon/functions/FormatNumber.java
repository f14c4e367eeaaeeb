package net.sf.saxon.functions;

import java.math.BigDecimal;
import java.math.RoundingMode;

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
        if (pics.length > 2 || picture.length() == 0) {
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
        int lastComma = intPic.lastIndexOf(',');
        if (lastComma >= 0) {
            int group = intPic.length() - lastComma - 1;
            for (int pos = intPart.length() - group; pos > 0 && group > 0; pos -= group) {
                intPart.insert(pos, ',');
            }
        }
        return intPart + (frac.length() > 0 ? "." + frac : "");
    }
}
