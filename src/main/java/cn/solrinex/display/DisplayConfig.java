/*
 * Holds one display's layout settings and validates them from JSON. The no-argument constructor
 * keeps the field defaults, while the JSON constructor checks each value through choice, number,
 * game and chart and throws JSONException on the first bad one. json() writes every field back in
 * a form that constructor accepts, so copies are made by round-tripping through it. phoneFrom and
 * displayFrom combine a phone's endpoint and boot flag with stored display settings, and
 * displayJson returns the settings without those two.
 */
package cn.solrinex.display;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

final class DisplayConfig {
    String mode = "single";
    String orientation = "auto";
    String game1 = "ssq";
    String game2 = "dlt";
    String chart1 = "basic1";
    String chart2 = "basic1";
    String omission = "show";
    String endpoint = "";
    int left, right, top, bottom;
    int section1, section2;
    int rows = 0;
    int posterSeconds = 30;
    String posterFit = "fill";
    String posterDirection = "normal";
    boolean boot;

    DisplayConfig() { }

    DisplayConfig(String json) throws Exception {
        JSONObject value = new JSONObject(json);
        mode = choice(value, "mode", "single", new String[]{"single", "double"});
        orientation = choice(value, "orientation", "auto", new String[]{"auto", "landscape", "portrait", "portrait270"});
        game1 = game(value.optString("game1", "ssq"));
        game2 = game(value.optString("game2", "dlt"));
        chart1 = chart(value, "chart1", game1);
        chart2 = chart(value, "chart2", game2);
        omission = choice(value, "omission", "show", new String[]{"hide", "show", "layer"});
        left = number(value, "left", 0, 0, 160);
        right = number(value, "right", 0, 0, 160);
        top = number(value, "top", 0, 0, 160);
        bottom = number(value, "bottom", 0, 0, 160);
        rows = number(value, "rows", 0, 0, 80);
        posterSeconds = number(value, "posterSeconds", 30, 5, 300);
        posterFit = choice(value, "posterFit", "fill", new String[]{"contain", "cover", "fill"});
        posterDirection = choice(value, "posterDirection", "normal", new String[]{"normal", "inverted"});
        // rows must be 0 or 8 to 80. number() already limits it to 0..80, and this check rejects 1
        // to 7, so 5 throws while 0 and 8 pass.
        if (rows > 0 && rows < 8) throw new JSONException("rows 超出范围");
        // Section bounds depend on the chosen game, so game1 and game2 must be set first. A
        // catalog entry with 4 sections allows 0 to 3.
        section1 = number(value, "section1", 0, 0, Catalog.get(game1).sections() - 1);
        section2 = number(value, "section2", 0, 0, Catalog.get(game2).sections() - 1);
        // The endpoint is trimmed and may be empty. A non-empty one must parse as a URL, use http
        // or https, name a host and carry no user info, otherwise MalformedURLException or
        // JSONException is thrown.
        endpoint = value.optString("endpoint", "").trim();
        if (endpoint.length() > 2048) throw new JSONException("接口地址过长");
        if (!endpoint.equals("")) {
            URL url = new URL(endpoint);
            if (!(url.getProtocol().equals("http") || url.getProtocol().equals("https")) ||
                    url.getHost().equals("") || url.getUserInfo() != null) throw new JSONException("接口地址无效");
        }
        // optBoolean would also accept the string "true", so the type is checked first to keep
        // boot strictly boolean.
        if (value.has("boot") && !(value.get("boot") instanceof Boolean))
            throw new JSONException("开机启动须为布尔值");
        boot = value.optBoolean("boot", false);
    }

    /**
     * Turns a "latest" chart into basic1 when the game's formats include basic1, and always sets
     * omission to show. Other chart choices stay as they are.
     */
    void preferTrends() {
        if (chart1.equals("latest") && ChartFormats.ids(Catalog.get(game1)).contains("basic1"))
            chart1 = "basic1";
        if (chart2.equals("latest") && ChartFormats.ids(Catalog.get(game2)).contains("basic1"))
            chart2 = "basic1";
        omission = "show";
    }

    private static String game(String value) throws JSONException {
        if (Catalog.get(value) == null) throw new JSONException("不支持的彩种");
        return value;
    }

    private static String chart(JSONObject source, String key, String game) throws JSONException {
        // A missing key means basic1. Unknown names fail, and ChartFormats.normalize maps a known
        // name onto one that fits this game.
        String requested = source.optString(key, "basic1");
        if (!ChartFormats.known(requested)) throw new JSONException("海报或走势图设置无效");
        return ChartFormats.normalize(Catalog.get(game), requested);
    }

    private static int number(JSONObject source, String key, int fallback,
                              int minimum, int maximum) throws JSONException {
        // A missing key yields the fallback with no range check. A present value must be a whole
        // Number inside minimum..maximum: 12.0 gives 12, while 12.5 or a string throws.
        if (!source.has(key)) return fallback;
        Object value = source.get(key);
        if (!(value instanceof Number))
            throw new JSONException(key + " 须为整数");
        double number = ((Number) value).doubleValue();
        if (number != Math.floor(number) || number < minimum || number > maximum)
            throw new JSONException(key + " 超出范围");
        return (int) number;
    }

    private static String choice(JSONObject source, String key, String fallback,
                                 String[] options) throws JSONException {
        // optString gives the fallback for a missing key and the text form of a non-string value.
        // Anything not among the options throws, so the fallback must itself be an option.
        String value = source.optString(key, fallback);
        for (String option : options) {
            if (option.equals(value)) return value;
        }
        throw new JSONException(key + " 设置无效");
    }

    JSONObject displayJson() throws JSONException {
        // Same as json() but without endpoint and boot, the two values displayFrom takes from the
        // phone.
        JSONObject value = json();
        value.remove("endpoint");
        value.remove("boot");
        return value;
    }

    static DisplayConfig phoneFrom(String json, boolean boot) throws Exception {
        // Validates the phone's JSON but replaces any boot value in it with the argument.
        DisplayConfig config = new DisplayConfig(json);
        config.boot = boot;
        return config;
    }

    static DisplayConfig displayFrom(JSONObject previous, DisplayConfig phone)
            throws Exception {
        // Copies previous so it is left unchanged, replaces only endpoint and boot with the
        // phone's values, and revalidates the result. Every other setting comes from previous.
        JSONObject authoritative = new JSONObject(previous.toString());
        authoritative.put("endpoint", phone.endpoint).put("boot", phone.boot);
        return new DisplayConfig(authoritative.toString());
    }

    JSONObject json() throws JSONException {
        JSONObject value = new JSONObject();
        value.put("mode", mode).put("orientation", orientation)
                .put("game1", game1).put("game2", game2)
                .put("chart1", chart1).put("chart2", chart2).put("omission", omission)
                .put("posterSeconds", posterSeconds).put("posterFit", posterFit)
                .put("posterDirection", posterDirection)
                .put("left", left).put("right", right).put("top", top).put("bottom", bottom)
                .put("section1", section1).put("section2", section2).put("rows", rows)
                .put("endpoint", endpoint).put("boot", boot);
        return value;
    }
}
