/*
 * Value-conversion helpers, alongside precompiled format patterns and fixed UUID and date
 * constants.
 */
package app.util;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;
import java.util.regex.Pattern;

public class ValueUtil {

  private static Pattern DIGITS_PATTERN = Pattern.compile("^[0-9]+$");
  private static Pattern INT_PATTERN = Pattern.compile("^[+-]?[0-9]+$");
  /**
   * Accepts "12", "12." and "12.5" but not ".5"; the signed variant also allows a leading + or -.
   */
  private static Pattern DECIMAL_PATTERN = Pattern.compile("^[0-9]+[.]?[0-9]*$");
  private static Pattern SIGNED_DECIMAL_PATTERN = Pattern.compile("^[+-]?[0-9]+[.]?[0-9]*$");
  private static Pattern EMAIL_PATTERN = Pattern.compile("^[\\w-]+@[\\w-]+\\.(com|net|org|edu|mil|tv|biz|info|cn)$");
  /**
   * Unanchored and one character wide, so find() with it detects any ideograph in U+4E00 to U+9FA5
   * anywhere in a string.
   */
  private static Pattern CHINESE_PATTERN = Pattern.compile("[\u4E00-\u9fa5]");

  public static final UUID EMPTY_UUID = UUID.fromString("00000000-0000-0000-0000-000000000000");

  public static final UUID MAX_UUID = UUID.fromString("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF");

  /**
   * Built in the default time zone, so each is local midnight on that day.
   */
  public static final Date DATE_1900 = new GregorianCalendar(1900, Calendar.JANUARY, 1).getTime();
  public static final Date DATE_1753 = new GregorianCalendar(1753, Calendar.JANUARY, 1).getTime();
  public static final Date DATE_9999 = new GregorianCalendar(9999, Calendar.JANUARY, 1).getTime();

  public static BigDecimal ZERO = BigDecimal.ZERO;

  /**
   * "1" or "true" in any case gives true; everything else gives false, including null and
   * non-String objects, whose failing cast is caught.
   */
  public static boolean toBoolean(Object v) {
    if (v != null) {
      if (v.toString().equals("1") || v.toString().toLowerCase().equals("true")) {
        return true;
      }
    }
    boolean result = false;
    try {
      result = Boolean.parseBoolean((String) v);
    } catch (Exception ex) {
    }
    return result;
  }

  public static long toLong(Object v) {
    return toLong(v, 0L);
  }

  public static long toLong(Object v, long dft) {
    // null or empty text returns dft.
    if (v == null || (v != null && v.toString().length() == 0)) {
      return dft;
    }
    if (v instanceof Integer) {
      return ((Integer) v).longValue();
    }
    // Everything from the first dot on is dropped, which truncates rather than rounds: "12.9"
    // gives 12, "-3.7" gives -3, and ".5" leaves "" and so gives dft. Text that is still not a
    // number throws NumberFormatException.
    String str = v.toString().replaceAll("\\..*", "");
    if (str.equals("")) {
      return dft;
    } else {
      return Long.parseLong(str);
    }
  }

}
