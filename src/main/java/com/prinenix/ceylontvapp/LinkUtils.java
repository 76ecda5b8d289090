/*
 * Sends links to other apps through ACTION_VIEW and related intents. Store links are recognised by
 * their prefix and rewritten between a store app's scheme and the store's web page, so the app is
 * tried first and the web page is the fallback. getPackageId pulls the package name out of a
 * sublink for the store-specific URLs. Every launch catches ActivityNotFoundException and shows a
 * toast, except openInBrowser, which passes the exception on.
 */
package com.prinenix.ceylontvapp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens links in other apps: store pages, the browser, the dialer, mail and maps, and the share text.
 */
public class LinkUtils {

    /**
     * The store this build targets: the generic build opens Google Play
     */
    static final int STORE = LinkUtils.STORE_GOOGLE_PLAY;

    /**
     * Possible values of STORE; isAmazonBuild and isOtherStoreBuild compare STORE against them.
     */
    static final int STORE_GOOGLE_PLAY = 0;

    static final int STORE_AMAZON = 1;

    static final int STORE_OTHER = 2;

    /**
     * The other store's page of a package, for builds that target it (the package name follows)
     */
    static final String OTHER_STORE_URL = "";

    /**
     * Web prefixes of the two stores. isSpecialLink and openSpecialLink test URLs against them,
     * and the tails appended to them carry no leading slash.
     */
    private static final String PLAY_STORE_PAGE = "http://play.google.com/store/";

    private static final String AMAZON_STORE_PAGE = "http://www.amazon.com/gp/mas/dl/";

    public static boolean isAmazonBuild() {
        return STORE == STORE_AMAZON;
    }

    public static boolean isOtherStoreBuild() {
        return STORE == STORE_OTHER;
    }

    /**
     * The Amazon link tail for a store sublink such as details?id=pkg
     * @return "android?p=pkg", or "" when the sublink names no package
     */
    public static String getAmazonPackageName(String sublink) {
        String id = getPackageId(sublink);
        // "details?id=com.x&hl=en" gives "android?p=com.x".
        return id.length() > 0 ? "android?p=" + id : "";
    }

    /**
     * The other store's page for a store sublink
     * @return The URL, or "" when this build has no other store or the sublink names no package
     */
    public static String getOtherStoreUrl(Context context, String sublink) {
        String id = getPackageId(sublink);
        // An empty OTHER_STORE_URL or a sublink without an id gives "", which callers can test
        // with length().
        return OTHER_STORE_URL.length() > 0 && id.length() > 0 ? OTHER_STORE_URL + id : "";
    }

    /**
     * The Play store's web page for a store sublink: app and developer pages stand under apps/
     */
    public static String getPlayStorePage(String sublink) {
        // "details?id=com.x" becomes PLAY_STORE_PAGE + "apps/details?id=com.x". Any other sublink,
        // such as a search, is appended directly.
        return sublink.startsWith("details?") || sublink.startsWith("developer?") ? PLAY_STORE_PAGE + "apps/" + sublink
                : PLAY_STORE_PAGE + sublink;
    }

    /**
     * The value of the id= parameter of a store sublink, or ""
     */
    private static String getPackageId(String sublink) {
        // Takes the text after the first "id=" up to the next '&' or the end:
        // "details?id=com.x&hl=en" gives "com.x".
        int start = sublink.indexOf("id=");
        if (start < 0) {
            return "";
        }
        int end = sublink.indexOf('&', start);
        return sublink.substring(start + 3, end < 0 ? sublink.length() : end);
    }

    /**
     * View a link, or the fallback when no app takes the link
     */
    public static void openUrlWithFallback(Context context, String uri, String fallback) {
        try {
            context.startActivity(viewIntent(context, uri));
        } catch (ActivityNotFoundException e) {
            // The fallback has its own try, so when no app takes either link the user sees a toast
            // rather than an exception.
            try {
                context.startActivity(viewIntent(context, fallback));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * View a link in the browser
     * @throws ActivityNotFoundException when no app views it
     */
    public static void openInBrowser(Context context, String url) {
        context.startActivity(viewIntent(context, url));
    }

    private static Intent viewIntent(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Is this a link another app opens instead of the page: a store link?
     */
    public static boolean isSpecialLink(String url) {
        // Play pages count under both http and https; openSpecialLink relies on this to reach its
        // last branch.
        return url.startsWith("market://") || url.startsWith("amzn://") || url.startsWith(AMAZON_STORE_PAGE)
                || url.startsWith(PLAY_STORE_PAGE) || url.startsWith("https://play.google.com/store/");
    }

    /**
     * Open a store link in the store app, with the store's page as the fallback
     * @return false if the link is no store link, so that routing goes on
     */
    public static boolean openSpecialLink(Activity activity, String url) {
        if (url.startsWith("market://")) {
            openUrlWithFallback(activity, url, getPlayStorePage(url.substring("market://".length())));
        } else if (url.startsWith("amzn://")) {
            openUrlWithFallback(activity, url, AMAZON_STORE_PAGE + url.substring("amzn://apps/".length()));
        } else if (url.startsWith(AMAZON_STORE_PAGE)) {
            openUrlWithFallback(activity, "amzn://apps/" + url.substring(AMAZON_STORE_PAGE.length()), url);
        } else if (isSpecialLink(url)) {
            String sublink = url.substring(url.indexOf("/store/") + "/store/".length());
            if (sublink.startsWith("apps/")) {
                sublink = sublink.substring("apps/".length());
            }
            openUrlWithFallback(activity, "market://" + sublink, url);
        } else {
            return false;
        }
        return true;
    }

    /**
     * The text the app shares about itself
     */
    public static Intent createShareIntent(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        // The shared text links to this app's own Play web page, built from its package name.
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text, activity.getString(R.string.app_name),
                PLAY_STORE_PAGE + "apps/details?id=" + activity.getPackageName()));
        return intent;
    }

    /**
     * Open the dialer with a number
     */
    public static void callPhone(Activity activity, String number) {
        // ACTION_DIAL only fills in the number; the user still places the call.
        start(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)), R.string.dialer_not_available);
    }

    /**
     * Write an e-mail
     */
    public static void sendEmail(Activity activity, String to, String subject, String body) {
        // A mailto: data URI limits the choice to mail apps; the address is appended as given.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        start(activity, intent, R.string.no_app_found_to_open_url);
    }

    /**
     * Show a place on the map
     * @param latLng "latitude,longitude"
     */
    public static void openMapAtCoordinates(Activity activity, String latLng, String label) {
        // Builds a geo: URI whose query repeats the coordinates with the encoded label in
        // parentheses: "1.5,2.5" and "Office" give "geo:1.5,2.5?q=1.5,2.5(Office)".
        start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latLng + "?q=" + latLng + "(" + Uri.encode(label) + ")")),
                R.string.no_app_found_to_open_url);
    }

    /**
     * Look an address up on the map
     */
    public static void openMapForAddress(Activity activity, String address, String label) {
        // geo:0,0 with a query asks the map app to search for the text. Address and label are
        // encoded together as "address (label)".
        start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(address + " (" + label + ")"))),
                R.string.no_app_found_to_open_url);
    }

    private static void start(Activity activity, Intent intent, int errorMessage) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }
}
