package com.callalix.zeppAssault.desktop;

import com.callalix.zeppAssault.miscellaneous.ZeppAssault;

/**
 * Stand-in for the ad network: no ad network is reached. An ad is "shown" as a blank one, so the
 * game pauses and resumes around it as it does around a real ad.
 */
public class AdStandIn {
    public void loadAd() {
    }

    public void displayAd(ZeppAssault game) {
        game.onAdShow();
        game.onAdClosed();
    }
}
