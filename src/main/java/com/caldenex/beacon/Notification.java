/*
 * Holds a notification's alert text, message id and sound, carried between components as a
 * Parcelable and parsed from server JSON. buildArrayFromJson reads the notifications array of a
 * response body, and buildFromJson reads a single element. Both parse through
 * NotificationTypeAdatper, which lifts mid out of the nested payload object and skips unknown
 * keys. writeToParcel and the Parcel constructor use the same order (alert, mid, sound), and the
 * two must stay in step.
 */
package com.caldenex.beacon;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class Notification implements Parcelable {

  public String alert;
  public String mid;
  public String sound;

  public Notification() {
    super();
  }

  /**
   * Reads the strings in the order writeToParcel writes them; a change to one order without the
   * other swaps fields.
   */
  public Notification(Parcel in) {
    alert = in.readString();
    mid = in.readString();
    sound = in.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(alert);
    dest.writeString(mid);
    dest.writeString(sound);
  }

  public static final Parcelable.Creator<Notification> CREATOR =
      new Parcelable.Creator<Notification>() {
        public Notification createFromParcel(Parcel in) {
          return new Notification(in);
        }

        public Notification[] newArray(int size) {
          return new Notification[size];
        }
      };

  /**
   * A body without a notifications key, or one that is not a JSON object, gives an empty array.
   * For example, {"other":1} yields length 0, and a top-level array is caught as
   * ClassCastException below.
   */
  public static Notification[] buildArrayFromJson(String json) {

    Notification[] notifications = null;
    
    try {

      JsonObject jsonObject = (JsonObject) new JsonParser().parse(json);

      if (jsonObject.has("notifications")) {
        JsonElement notificationsElem = jsonObject.get("notifications");
        GsonBuilder gBuilder = new GsonBuilder();
        // The custom adapter is needed because mid sits inside payload rather than at the
        // notification's top level.
        gBuilder.registerTypeAdapter(Notification.class, new NotificationTypeAdatper());
        Gson gson = gBuilder.create();
        notifications = gson.fromJson(notificationsElem, Notification[].class);
      } else {
        notifications = new Notification[0];
      }
    } catch (JsonSyntaxException | ClassCastException jse) { // a body that is no JSON object
      ProximityUtility.error(jse);
      notifications = new Notification[0];
    }
    return notifications;
  }

  /**
   * Returns null when the element is not valid for the adapter and Gson raises
   * JsonSyntaxException; the error is only logged.
   */
  public static Notification buildFromJson(JsonElement elem) {

    Notification result = null;

    try {

      GsonBuilder gBuilder = new GsonBuilder();
      gBuilder.registerTypeAdapter(Notification.class, new NotificationTypeAdatper());
      Gson gson = gBuilder.create();
      result = gson.fromJson(elem, Notification.class);
    } catch (JsonSyntaxException jse) {
      ProximityUtility.error(jse);
    }
    return result;
  }

  /**
   * Reads an object like {"alert":"Hi","payload":{"mid":"7"},"sound":"x"} into alert "Hi", mid "7"
   * and sound "x". Keys may come in any order, and an absent key leaves its field null.
   */
  public static class NotificationTypeAdatper extends TypeAdapter<Notification> {

    // Serialization is not supported.
    @Override
    public void write(JsonWriter out, Notification value) throws IOException {}

    @Override
    public Notification read(JsonReader in) throws IOException {

      Notification notification = new Notification();

      in.beginObject();
      while (in.hasNext()) {
        switch (in.nextName()) {
          case "alert":
            notification.alert = in.nextString();
            break;
          case "payload":
            in.beginObject();
            while (in.hasNext()) {
              String name = in.nextName();
              if (name.equals("mid")) {
                notification.mid = in.nextString();
              } else {
                // Only mid is kept from payload; skipValue passes over any other value, nested
                // ones included.
                in.skipValue();
              }
            }
            in.endObject();
            break;
          case "sound":
            notification.sound = in.nextString();
            break;
          default:
            // Unknown top-level keys are skipped, so extra server fields do not break parsing.
            in.skipValue();
            break;
        }
      }
      in.endObject();
      return notification;
    }

  }
}
