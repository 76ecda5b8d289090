package com.prinenix.ceylontvapp;

import android.content.Context;
import android.widget.Toast;

/**
 * Opens this app's store page in whichever store LinkUtils targets, using the
 * Market65272_sublink string resource as the link tail.
 */
public class Market65272 {
    public void runIntent(Context context) {
        String urlEnd = context.getApplicationContext().getResources().getString(R.string.Market65272_sublink);

        if (LinkUtils.isAmazonBuild()) {
            /* Amazon Appstore */
            String packageName = LinkUtils.getAmazonPackageName(urlEnd);
            // An empty package name shows a toast instead of opening a link.
            if (packageName.length() > 0) {
                LinkUtils.openUrlWithFallback(context, "amzn://apps/" + packageName, "http://www.amazon.com/gp/mas/dl/" + packageName);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }

        } else if (LinkUtils.isOtherStoreBuild()) {
            /* Another store: it supplies its own link */
            String market = LinkUtils.getOtherStoreUrl(context, urlEnd);
            // A null or empty store link opens nothing and shows no message.
            if (market != null && ! market.equals("")) {
                LinkUtils.openUrlWithFallback(context, market, market);
            }
        } else {
            /* Generic Android - ideally, Google Play Store */
            LinkUtils.openUrlWithFallback(context, "market://" + urlEnd, LinkUtils.getPlayStorePage(urlEnd));
        }

    }
}
