/*
 * Opens the app-store listing named by the Market39353_sublink string resource; LinkUtils decides
 * which store applies to this build and opens the URL, with a fallback URL for the first and last
 * branches.
 */
package com.prinenix.ceylontvapp;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market39353 {
    public Market39353() {
    }

    public void runIntent(Context context) {
        Resources resources = context.getApplicationContext().getResources();
        String urlSuffix = resources.getString(R.string.Market39353_sublink);
        if(LinkUtils.isAmazonBuild()) {
            urlSuffix = LinkUtils.getAmazonPackageName(urlSuffix);
            // An empty package name means there is no listing to open, so only a toast is shown.
            if(urlSuffix.length() > 0) {
                LinkUtils.openUrlWithFallback(context, "amzn://apps/" + urlSuffix, "http://www.amazon.com/gp/mas/dl/" + urlSuffix);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if(LinkUtils.isOtherStoreBuild()) {
            urlSuffix = LinkUtils.getOtherStoreUrl(context, urlSuffix);
            // A null or empty store URL ends the call silently.
            if(urlSuffix != null && !urlSuffix.equals("")) {
                LinkUtils.openUrlWithFallback(context, urlSuffix, urlSuffix);
            }
        } else {
            LinkUtils.openUrlWithFallback(context, "market://" + urlSuffix, LinkUtils.getPlayStorePage(urlSuffix));
        }

    }
}
