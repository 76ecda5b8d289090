package com.prinenix.ceylontvapp;

import android.content.Context;
import android.widget.Toast;

/**
 * Opens this app's store page in whichever store MarketUtils detects, using the
 * Market65272_sublink string resource as the link tail.
 */
public class Market65272 {
    public void runIntent(Context mContext) {
        String urlEnd = mContext.getApplicationContext().getResources().getString(R.string.Market65272_sublink);

        if (MarketUtils.isAmazonStore()) {
            /* Amazon Appstore */
            String packageName = MarketUtils.getAmazonPackageName(urlEnd);
            // An empty package name shows a toast instead of opening a link.
            if (packageName.length() > 0) {
                MarketUtils.openMarketLink(mContext, "amzn://apps/" + packageName, "http://www.amazon.com/gp/mas/dl/" + packageName);
            } else {
                Toast.makeText(mContext, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }

        } else if (MarketUtils.isOtherStore()) {
            /* Another store: it supplies its own link */
            String market = MarketUtils.getOtherStoreLink(mContext, urlEnd);
            // A null or empty store link opens nothing and shows no message.
            if (market != null && ! market.equals("")) {
                MarketUtils.openMarketLink(mContext, market, market);
            }
        } else {
            /* Generic Android - ideally, Google Play Store */
            String alternateUri = ((urlEnd.startsWith("details?") ||
                    urlEnd.startsWith("developer?")) ? "http://play.google.com/store/apps/" : "http://play.google.com/store/") + urlEnd;
            MarketUtils.openMarketLink(mContext, "market://" + urlEnd, alternateUri);
        }

    }
}
