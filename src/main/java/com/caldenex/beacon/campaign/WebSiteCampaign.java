package com.caldenex.beacon.campaign;

/**
 * The campaign that CampaignBase.Builder makes for its type.
 */
public class WebSiteCampaign extends CampaignBase {
}
