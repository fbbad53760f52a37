package com.cydetia.util;

import java.math.BigDecimal;
import java.util.Collection;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;

/**
 * Small checks and formats shared by the upload actions and the data file parsers.
 */
public final class IBICommonUtilities {

    private IBICommonUtilities() {
    }

    /**
     * @param value text
     * @return true when the text is null or holds only white space
     */
    public static boolean isEmpty(String value) {
        // trim() makes "   " count as empty too, unlike String.isEmpty.
        return value == null || value.trim().isEmpty();
    }

    /**
     * @param values array
     * @return true when the array is null or has no element
     */
    public static boolean isEmpty(Object[] values) {
        return values == null || values.length == 0;
    }

    /**
     * @param values collection
     * @return true when the collection is null or has no element
     */
    public static boolean isEmpty(Collection<?> values) {
        return values == null || values.isEmpty();
    }

    /**
     * @param cell a worksheet cell
     * @return the cell's type; for a formula cell, the type of its cached result
     */
    public static CellType getCellResultType(Cell cell) {
        // Without the cached type a formula cell would read as FORMULA, never as the NUMERIC or
        // STRING of its value.
        return cell.getCellTypeEnum() == CellType.FORMULA ? cell.getCachedFormulaResultTypeEnum() : cell.getCellTypeEnum();
    }

    /**
     * Formats a numeric cell value with its full precision and without an
     * exponent: 12.0 gives "12", 0.1 gives "0.1", 1.5E10 gives "15000000000".
     * @param value number
     * @return its plain text
     */
    public static String getDoublePercisionFormat(double value) {
        // BigDecimal.valueOf throws NumberFormatException for NaN and infinity, so these keep
        // Double's own text.
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return Double.toString(value);
        }
        // -0.0 equals 0 here as well, so both give "0" with no sign.
        if (value == 0) {
            return "0";
        }
        // valueOf goes through Double.toString, so 0.1 stays "0.1" and not the long binary
        // expansion of new BigDecimal(0.1).
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
