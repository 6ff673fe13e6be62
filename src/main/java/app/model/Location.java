/*
 * Model for one location row. toContentValues maps the scalar fields to column keys under
 * contentUri, and getColor turns the stored colour text into a colour int. The disciplines list is
 * not written by toContentValues.
 */
package app.model;

import android.content.ContentValues;
import android.graphics.Color;
import android.net.Uri;

import com.soltevex.teamleader.provider.GamesContentProvider;

import java.util.ArrayList;
import java.util.List;

import app.content.ContentItem;

/**
 * Holds one location row for a games id; its values are written under the column keys below.
 */
public class Location implements ContentItem {

    public static final Uri contentUri = GamesContentProvider.buildContentUri("locations");
    public long gamesId;
    public long locationId;
    public String name;
    public long categoryId;
    public String categoryName;
    /**
     * Hex colour text as received, with or without '#'.
     */
    public String color;
    public String notes;
    public String address;
    public String phone;
    public double latitude;
    public double longitude;

    /**
     * Not included in toContentValues.
     */
    private List<Discipline> disciplines = new ArrayList<>();

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("location_id", locationId);
        values.put("location_games_id", gamesId);
        values.put("location_category_id", categoryId);
        values.put("location_category_name", categoryName);
        values.put("location_color", color);
        values.put("location_name", name);
        // address, latitude and longitude have no "location_" prefix, unlike the other keys.
        values.put("address", address);
        values.put("latitude", latitude);
        values.put("longitude", longitude);
        values.put("location_notes", notes);
        values.put("location_phone", phone);
        return values;
    }

    @Override
    public Uri getContentUri() {
        return contentUri;
    }

    /**
     * Accepts the color with or without a leading '#'. A null or unparseable value falls back to
     * gray, so callers always get a usable color int.
     */
    public int getColor() {
        if (color == null) return Color.GRAY;
        try {
            // For example, "FF0000" becomes "#FF0000" and parses to red, while "#zz" throws and
            // falls back to gray.
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        }
        catch (IllegalArgumentException e) {
            return Color.GRAY;
        }
    }

    /**
     * Returns the live list, not a copy, so callers' changes show up here.
     */
    public List<Discipline> getDisciplines() {
        return disciplines;
    }
}
