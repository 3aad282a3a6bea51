/*
 * Holds a campaign record decoded from server JSON and lets it pass between Android components as
 * a Parcelable. Builder.createCampaign reads the numeric "type" field first, then has Gson fill
 * the class chosen for that type from the same parsed object, so one JSON entry point gives the
 * matching campaign class. Validity dates stay as raw strings and are parsed only when the getters
 * are called. writeToParcel and the Parcel constructor must write and read the fields in the same
 * order.
 */
package com.caldenex.beacon.campaign;

import android.os.Parcel;
import android.os.Parcelable;

import com.caldenex.beacon.ProximityUtility;
import com.caldenex.beacon.tools.DateTimeUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Date;
import java.util.HashMap;

public class CampaignBase implements Parcelable {

    public String id;
    public String mid;
    public String name;

    public String validFrom;

    /**
     * Parses the stored string again on each call, so the result follows any later change to
     * validFrom.
     */
    public Date getValidFrom() {
        return DateTimeUtil.parseServerDate(this.validFrom);
    }

    public String validTo;

    public Date getValidTo() {
        return DateTimeUtil.parseServerDate(this.validTo);
    }

    /**
     * Starts as TYPE_GENERAL; Gson sets it from the JSON "type" field when that field is present.
     */
    public int type = TYPE_GENERAL;
    public int compatibleType = TYPE_GENERAL;
    public String[] thumbnails;
    public HashMap<String, Object> customFields;

    public static final int TYPE_GENERAL = 1;
    public static final int TYPE_PICTURE = 2;
    public static final int TYPE_VIDEO = 3;
    public static final int TYPE_WEBSITE = 5;
    public static final int TYPE_WEBSITE2 = 8;
    public static final int TYPE_CUSTOM = 10;


    public static class Builder {
        public Builder() {
        }

        /**
         * Returns null when the text does not start with "{", so callers must handle a null
         * campaign.
         */
        public CampaignBase createCampaign(String rawJson) {
            CampaignBase campaign = null;
            if (rawJson.startsWith("{")) {

                JsonParser parser = new JsonParser();
                JsonObject object = (JsonObject) parser.parse(rawJson);

                GsonBuilder builder = new GsonBuilder();
                // Construct the Gson instance
                Gson gson = builder.create();
                // The type is read before mapping because it picks the target class: 8 gives a
                // WebSiteCampaign, while 1 or an unlisted value such as 4 falls to the default
                // branch and gives a plain CampaignBase.
                int type = object.get("type").getAsInt();
                ProximityUtility.log("create campaign: %s", rawJson);
                switch (type) {
                    case CampaignBase.TYPE_PICTURE:
                        campaign = gson.fromJson(object, PictureCampaign.class);
                        break;
                    case CampaignBase.TYPE_VIDEO:
                        campaign = gson.fromJson(object, VideoCampaign.class);
                        break;
                    case CampaignBase.TYPE_WEBSITE:
                        //intentional here
                    case CampaignBase.TYPE_WEBSITE2:
                        campaign = gson.fromJson(object, WebSiteCampaign.class);
                        break;
                    case CampaignBase.TYPE_CUSTOM:
                        campaign = gson.fromJson(object, CustomCampaign.class);
                        break;

                    default:
                        campaign = gson.fromJson(object, CampaignBase.class);
                        break;
                }

            }
            return campaign;
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here must match the Parcel constructor exactly; a new field must be added at
     * the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.mid);
        dest.writeString(this.name);
        dest.writeString(this.validFrom);
        dest.writeString(this.validTo);
        dest.writeInt(this.type);
        dest.writeInt(this.compatibleType);
        dest.writeStringArray(this.thumbnails);
        dest.writeMap(this.customFields);

    }

    public CampaignBase() {
    }

    public CampaignBase(Parcel in) {
        this.id = in.readString();
        this.mid = in.readString();
        this.name = in.readString();
        this.validFrom = in.readString();
        this.validTo = in.readString();
        this.type = in.readInt();
        this.compatibleType = in.readInt();
        this.thumbnails = in.createStringArray();
        // readMap fills an existing map, so customFields is allocated first; values are read with
        // the String class loader.
        this.customFields = new HashMap<>();
        in.readMap(this.customFields, String.class.getClassLoader());
    }

    /**
     * Builds CampaignBase objects through the Parcel constructor.
     */
    public static final Parcelable.Creator<CampaignBase> CREATOR = new Parcelable.Creator<CampaignBase>() {
        @Override
        public CampaignBase createFromParcel(Parcel source) {
            return new CampaignBase(source);
        }

        @Override
        public CampaignBase[] newArray(int size) {
            return new CampaignBase[size];
        }
    };
}
