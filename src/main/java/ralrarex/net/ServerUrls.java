/*
 * Builds the game's server addresses from a single jar location and keeps them in static fields
 * that stay null until initUrls runs. The other method swaps asset file extensions.
 */
package ralrarex.net;

import ralrarex.android.util.StringUtil;
import ralrarex.android.util.Strings;

public final class ServerUrls {
    public static String saveUrl;
    public static boolean enabled = true;
    public static int variant = 0;
    private static String nullCarrierId = "NULLGWDOCOMO";
    public static boolean forceOffline = false;
    public static String registerUrl;
    private static String rankingUrl;
    private static String registerScoreUrl;
    private static String getScoreUrl;
    private static String assetUrl;
    public static String homeUrl;
    public static int selectedIndex;
    private static String jarUrl;
    private static boolean[] cachedFlags = null;

    private ServerUrls() {
    }

    public static String replaceAssetExtensions(String value) {
        // Swaps ".gif" for ".png", then ".mld" for ".ogg".
        return StringUtil.replace(StringUtil.replace(value, ".gif", ".png"), ".mld", ".ogg");
    }

    public static void initUrls() {
        String keyPrefix = "horse_android_ja";
        // Keeps only the text before the first underscore.
        int separator = keyPrefix.indexOf('_');
        if (separator != -1) {
            keyPrefix = keyPrefix.substring(0, separator);
        }

        // Server URLs are derived from the directory holding the jar
        jarUrl = "http://games.example/files/gm82/horse_android_ja.jar";
        // The directory of the jar, including its trailing slash.
        String baseUrl = jarUrl.substring(0, jarUrl.lastIndexOf('/') + 1);
        String host = baseUrl.substring(0, baseUrl.indexOf("/", "http://".length())) + "/";
        String prefixedUrl = "" + baseUrl;
        registerUrl = prefixedUrl + "regist.php?uid=1&sid=PL91&pid=82";
        rankingUrl = prefixedUrl + "ranking.php?uid=1&sid=PL91&pid=82";
        registerScoreUrl = prefixedUrl + "regist_score.php?uid=1&sid=PL91&pid=82";
        getScoreUrl = prefixedUrl + "get_score.php?uid=1&sid=PL91&pid=82";
        assetUrl = baseUrl + "903/";
        homeUrl = host + "?uid=1&sid=PL91&from=gm82";
        saveUrl = baseUrl + "save.php?uid=1&sid=PL91&pid=82";
        jarUrl = "http://games.example/files/gm82/horse_android_ja.jar";
        // homeUrl is finally chosen by Strings.isJapanese(), so the value built from the host
        // above is replaced.
        homeUrl = Strings.isJapanese() ? "http://games.example/android/?pid=82&from=on50" : "http://games.example/android/en/?pid=82&from=on50";
    }
}
