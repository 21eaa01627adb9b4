/*
 * Stand-in for the ad SDK's ad description (no registry serves the SDK): it names the placement
 * and format of the ad that played. See README.md.
 */
package com.anythink.core.api;

public class ATAdInfo {
    private final String placementId;

    public ATAdInfo(String placementId) {
        this.placementId = placementId;
    }

    public String getNetworkName() {
        return "";
    }

    public int getNetworkFirmId() {
        return 0;
    }

    public String getAdsourceId() {
        return "";
    }

    public String getPlacementId() {
        return placementId;
    }

    public String getNetworkPlacementId() {
        return "";
    }

    public String getFormat() {
        return "RewardedVideo";
    }

    public double getEcpm() {
        return 0d;
    }

    public String getRequestId() {
        return "";
    }

    public String getWaterfallId() {
        return "";
    }
}
