/*
 * Serializable description of one video ad, passed to FullScreenActivity as an intent extra. It is
 * filled either from a JSON string by fromJson or from an AdModel by copyFrom. toJson writes the
 * same fifteen keys that fromJson reads, so a round trip through JSON keeps every field except id.
 * The id is set separately, as VideoAdController does with the placement id before launching.
 */
package com.lorvito.dac.ad.display;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import com.lorvito.dac.ad.model.AdModel;

@SuppressWarnings("unused")
public final class VideoAdInfo implements Serializable {

    private String id;
    private String name;
    private String path;
    private String title;
    private String description;
    private String iconUrl;
    private String videoUrl;
    private String thumbUrl;
    private String endingPosterUrl;
    private String clickUrl;
    private String storeRating;
    private int totalRatings;
    private String ctaText;
    private String country;
    private String token;
    private int points;

    /**
     * Fills this instance in place and returns it. It returns null when the content is not valid
     * JSON or any of the fifteen keys is missing or of an unconvertible type. Fields assigned
     * before the failing key stay changed, so callers must check the return value rather than
     * reuse this object after a failure.
     */
    public final VideoAdInfo fromJson(String content) {

        try {
            JSONObject object = new JSONObject(content);

            this.name = object.getString("name");
            this.path = object.getString("path");
            this.title = object.getString("title");
            this.description = object.getString("description");
            this.iconUrl = object.getString("icon_url");
            this.thumbUrl = object.getString("thumb_url");
            this.endingPosterUrl = object.getString("ending_poster_url");
            this.videoUrl = object.getString("video_url");
            this.clickUrl = object.getString("click_url");
            this.storeRating = object.getString("store_rating");
            this.totalRatings = object.getInt("total_ratings");
            this.ctaText = object.getString("cta_text");
            this.country = object.getString("country");
            this.token = object.getString("token");
            this.points = object.getInt("points");


            return this;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns null if a put throws. id is never written, so after reading the JSON back it must be
     * restored with setId.
     */
    public final JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("name", this.name);
            json.put("path", this.path);
            json.put("title", this.title);
            json.put("description", this.description);
            json.put("icon_url", this.iconUrl);
            json.put("thumb_url", this.thumbUrl);
            json.put("ending_poster_url", this.endingPosterUrl);
            json.put("video_url", this.videoUrl);
            json.put("click_url", this.clickUrl);
            json.put("store_rating", this.storeRating);
            json.put("total_ratings", this.totalRatings);
            json.put("cta_text", this.ctaText);
            json.put("country", this.country);
            json.put("token", this.token);
            json.put("points", this.points);

            return json;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Copies every field AdModel offers, id included. name and path have no counterpart in AdModel
     * and keep their previous values. A null model throws NullPointerException.
     */
    public final VideoAdInfo copyFrom(AdModel model) {
        this.id = model.getId();
        this.title = model.getTitle();
        this.description = model.getDescription();
        this.iconUrl = model.getIconUrl();
        this.videoUrl = model.getVideoUrl();
        this.thumbUrl = model.getThumbUrl();
        this.endingPosterUrl = model.getEndingPosterUrl();
        this.clickUrl = model.getClickUrl();
        this.storeRating = model.getStoreRating();
        this.totalRatings = model.getTotalRatings();
        this.ctaText = model.getCtaText();
        this.country = model.getCountry();
        this.token = model.getToken();
        this.points = model.getPoints();

        return this;
    }

    public final String getId() {
        return id;
    }

    /**
     * VideoAdController calls this with the placement id on the cached object just before posting
     * the full-screen launch.
     */
    public final void setId(String id) {
        this.id = id;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getPath() {
        return path;
    }

    public final void setPath(String path) {
        this.path = path;
    }

    public final String getTitle() {
        return title;
    }

    public final String getIconUrl() {
        return iconUrl;
    }

    public final String getEndingPosterUrl() {
        return endingPosterUrl;
    }

    public final String getVideoUrl() {
        return videoUrl;
    }

    public final String getClickUrl() {
        return clickUrl;
    }

    public final String getCtaText() {
        return ctaText;
    }

    public final String getCountry() {
        return country;
    }

    public final String getToken() {
        return token;
    }

    public final int getPoints() {
        return points;
    }
}
