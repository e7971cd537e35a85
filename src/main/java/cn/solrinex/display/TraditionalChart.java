package cn.solrinex.display;

import java.util.HashSet;
import java.util.Set;

/** 出号走势的传统统计 */
final class TraditionalChart {
    /** Three-digit games shown with these styles */
    static boolean combinedDigits(Catalog catalog, String style) {
        return catalog.kind.equals("digits") && catalog.count == 3 &&
                (style.equals("basic1") || style.equals("basic2") || style.equals("latest"));
    }

    /**
     * Sums indices [start, end), clipped to the list size. parseInt throws on a non-numeric entry.
     */
    static int sum(Feed.Draw draw, int start, int end) {
        int total = 0;
        for (int i = start; i < end && i < draw.numbers.size(); i++) total += Integer.parseInt(draw.numbers.get(i));
        return total;
    }

    static int span(Feed.Draw draw, int start, int end) {
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (int i = start; i < end && i < draw.numbers.size(); i++) {
            int value = Integer.parseInt(draw.numbers.get(i));
            min = Math.min(min, value); max = Math.max(max, value);
        }
        // An empty range gives 0 rather than an overflowed difference.
        return min == Integer.MAX_VALUE ? 0 : max - min;
    }

    static boolean repeated(Feed.Draw draw) {
        for (int i = 0; i < draw.numbers.size(); i++)
            for (int j = i + 1; j < draw.numbers.size(); j++)
                if (draw.numbers.get(i).equals(draw.numbers.get(j))) return true;
        return false;
    }

    /**
     * Only pairs inside [start, end) are compared.
     */
    static boolean repeated(Feed.Draw draw, int start, int end) {
        for (int i = start; i < Math.min(end, draw.numbers.size()); i++)
            for (int j = start; j < i; j++)
                if (draw.numbers.get(i).equals(draw.numbers.get(j))) return true;
        return false;
    }

    static String zodiac(int index) {
        String[] names = {"鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊", "猴", "鸡", "狗", "猪"};
        // Only 0–11 map to a name; anything else shows "—".
        return index >= 0 && index < 12 ? names[index] : "—";
    }

    /**
     * Length of the consecutive run that contains value, among the distinct numbers in
     * [start, end). For example, 3, 4, 5, 9 with value 4 gives 3. Returns 0 if value is absent, and
     * duplicates count once.
     */
    static int streak(Feed.Draw draw, int value, int start, int end) {
        Set<Integer> values = new HashSet<>();
        for (int i = start; i < end && i < draw.numbers.size(); i++) values.add(Integer.parseInt(draw.numbers.get(i)));
        if (!values.contains(value)) return 0;
        int length = 1;
        for (int i = value - 1; values.contains(i); i--) length++;
        for (int i = value + 1; values.contains(i); i++) length++;
        return length;
    }
}
