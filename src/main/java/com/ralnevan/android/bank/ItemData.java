/*
 * Holds one bank item as plain fields and converts it to and from a JSONObject under the same five
 * keys, so the output of toJsonObject read back by createFromJson gives equal values. Every field
 * starts as "" or 0, so a new item has no null field until a setter is passed null.
 */
package com.ralnevan.android.bank;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item sold through the bank, under the keys "id", "name", "price", "description" and
 * "imageUrl".
 */
public class ItemData {
    private String id = "";
    private String name = "";
    private int price = 0;
    private String description = "";
    private String imageUrl = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Absent keys read as "" or 0, and a null json gives an empty item.
     */
    public static ItemData createFromJson(JSONObject json) {
        ItemData item = new ItemData();
        if (json != null) {
            // optString gives "" for a missing key. optInt gives 0 for a missing key and converts
            // a numeric string, so "120" becomes 120.
            item.setId(json.optString("id"));
            item.setName(json.optString("name"));
            item.setPrice(json.optInt("price"));
            item.setDescription(json.optString("description"));
            item.setImageUrl(json.optString("imageUrl"));
        }
        return item;
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key, so a null field is left out of the
        // JSON and reads back as "".
        json.put("id", id);
        json.put("name", name);
        json.put("price", price);
        json.put("description", description);
        json.put("imageUrl", imageUrl);
        return json;
    }
}
