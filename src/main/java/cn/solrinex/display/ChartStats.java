/*
 * Turns one draw's numbers into a statistic picked by a mode string, formats it for display, and
 * gives it a Chinese description and an axis maximum. A "special" prefix on the mode switches from
 * the basic numbers to the special ones, and base strips that prefix before the type is matched.
 * calculate slices draw.numbers through values and needs the previous draw only for the modes that
 * compare with it.
 */
package cn.solrinex.display;

import java.util.HashSet;
import java.util.Set;

final class ChartStats {
    static int[] values(Catalog catalog, Feed.Draw draw, boolean special) {
        // Special numbers start after the basic ones: at count - 1 for a digits catalog and at
        // count otherwise. For example, a count-7 catalog whose draw has 9 numbers yields the 2
        // special numbers at indices 7 and 8.
        int start = special ? (catalog.kind.equals("digits") ? catalog.count - 1 : catalog.count) : 0;
        int count = (special ? draw.numbers.size() : (catalog.kind.equals("digits") &&
                catalog.specialMax > 0 ? catalog.count - 1 : catalog.count)) - start;
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            // Every entry in the slice must parse as an integer, or parseInt throws a
            // NumberFormatException.
            result[i] = Integer.parseInt(draw.numbers.get(start + i));
        }
        return result;
    }

    static String base(String mode) {
        // "special" is 7 characters long, so "specialsum" becomes "sum".
        return mode.startsWith("special") ? mode.substring(7) : mode;
    }

    static int[] calculate(Catalog catalog, Feed.Draw draw, Feed.Draw previous, String mode) {
        boolean special = mode.startsWith("special");
        int[] values = values(catalog, draw, special);
        String type = base(mode);
        int maxValue = special ? catalog.specialMax : catalog.max;
        int zones = catalog.id.equals("kl8") ? 4 : 3;
        int[] mod3 = new int[3];
        int[] tail = new int[10];
        int[] zone = new int[zones];
        Set<Integer> distinct = new HashSet<>();
        int minimum = Integer.MAX_VALUE, maximum = Integer.MIN_VALUE, sum = 0, odd = 0, big = 0;
        for (int value : values) {
            sum += value;
            minimum = Math.min(minimum, value);
            maximum = Math.max(maximum, value);
            odd += value % 2;
            // "Big" means strictly above the integer half of the maximum; with a maximum of 35,
            // that is 18 and up.
            big += value > maxValue / 2 ? 1 : 0;
            mod3[value % 3]++;
            tail[value % 10]++;
            distinct.add(value);
            // The zone index scales value - 1 across the range and is clamped to the last zone.
            // For example, with a maximum of 35 and 3 zones, 12 maps to 0, 13 to 1 and 35 to 2. A
            // value of 0 is treated as 1.
            zone[Math.min(zones - 1, (Math.max(1, value) - 1) * zones / maxValue)]++;
        }
        if (type.equals("sum")) return new int[] {sum};
        if (type.equals("sumtail")) return new int[] {sum % 10};
        if (type.equals("span")) return new int[] {maximum - minimum};
        if (type.equals("parity")) return new int[] {odd, values.length - odd};
        if (type.equals("size")) return new int[] {big, values.length - big};
        if (type.equals("mod3")) return mod3;
        if (type.equals("tail")) return tail;
        if (type.equals("zone")) return zone;
        if (type.equals("form")) {
            // One distinct value gives 0, two give 1 and more give 2; these indexes select the
            // labels in format.
            return new int[] {distinct.size() == 1 ? 0 : (distinct.size() == 2 ? 1 : 2)};
        }
        if (type.equals("consecutive")) {
            // Counts each distinct n whose n + 1 is also present, so {1,2,3} gives 2.
            int pairs = 0; for (int n : distinct) if (distinct.contains(n + 1)) pairs++;
            return new int[] {pairs};
        }
        // Every mode not matched above, including unknown ones, needs the previous draw; without
        // one the result is null, which format shows as a dash.
        if (previous == null) return null;
        int[] last = values(catalog, previous, special);
        int match = 0;
        if (catalog.kind.equals("digits")) {
            // Digits are compared position by position, not as a set.
            for (int i = 0; i < values.length; i++) if (values[i] == last[i]) match++;
        } else {
            Set<Integer> previousSet = new HashSet<>(); for (int n : last) previousSet.add(n);
            for (int n : distinct) {
                // The "repeat" mode counts current numbers that appeared in the previous draw. Any
                // other mode reaching here counts current numbers within 1 of some previous
                // number.
                if (type.equals("repeat") ? previousSet.contains(n) :
                        previousSet.contains(n - 1) || previousSet.contains(n + 1)) match++;
            }
        }
        return new int[] {match};
    }

    static String format(String mode, int[] value) {
        if (value == null) return "—";
        if (base(mode).equals("form")) return new String[] {"豹子", "组三", "组六"}[value[0]];
        String result = "";
        // Multi-part values are joined with colons, so a parity result of {3,2} becomes "3:2".
        for (int item : value) result += (result.length() > 0 ? ":" : "") + item;
        return result;
    }

    static String definition(Catalog catalog, String mode) {
        String type = base(mode);
        String numbers = mode.startsWith("special") ? "特别号码" : "基本号码";
        if (type.equals("sum")) return numbers + " · 号码相加";
        if (type.equals("sumtail")) return numbers + " · 和值除10的余数";
        if (type.equals("span")) return numbers + " · 最大值减最小值";
        if (type.equals("parity")) return numbers + " · 奇:偶";
        // The threshold shown here uses the same integer half that calculate uses for "big".
        if (type.equals("size")) return numbers + " · 大于" + ((mode.startsWith("special") ? catalog.specialMax : catalog.max) / 2) + "为大 · 大:小";
        if (type.equals("mod3")) return numbers + " · 除3余0:余1:余2";
        if (type.equals("tail")) return numbers + " · 尾0至尾9出现个数";
        if (type.equals("zone")) return numbers + " · 按号码上限划分" + (catalog.id.equals("kl8") ? 4 : 3) + "区";
        if (type.equals("repeat")) return numbers + (catalog.kind.equals("digits") ? " · 与上期同位置相同的个数" : " · 与上期相同号码的个数");
        if (type.equals("neighbor")) return numbers + " · 与上期号码相差1的本期号码个数";
        if (type.equals("consecutive")) return numbers + " · 本期相邻号码对数（如1,2,3为2对）";
        if (type.equals("form")) return "三个基本数字 · 豹子 / 组三 / 组六";
        // Unknown modes fall back to the sum description.
        return numbers + " · 号码相加";
    }

    static int maximum(Catalog catalog, String mode) {
        String type = base(mode);
        boolean special = mode.startsWith("special");
        // The special count is 2 for dlt and 1 otherwise; the basic count follows the same rule
        // that values uses.
        int count = special ? (catalog.id.equals("dlt") ? 2 : 1) :
                (catalog.kind.equals("digits") && catalog.specialMax > 0 ? catalog.count - 1 : catalog.count);
        int top = special ? catalog.specialMax : catalog.max;
        // For example, 6 numbers with a top of 33 give a sum axis of 198.
        if (type.equals("sum")) return count * top;
        if (type.equals("sumtail")) return 9;
        if (type.equals("span")) return top;
        if (type.equals("form")) return 2;
        // The count-based modes (parity, size, mod3, tail, zone, repeat, neighbor, consecutive)
        // are bounded by the number of values.
        return count;
    }
}
