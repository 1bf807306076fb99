/*
 * Plain holder for an ad's fields, filled through setters, whose isValid decides whether the ad is
 * complete enough for its type. Only the types "video" and "native", compared ignoring case, can
 * be valid; any other type, including null, fails. VideoAdInfo.copyFrom reads the video-related
 * fields from it.
 */
package com.lorvito.dac.ad.model;

import com.lorvito.dac.AdUtil;

public final class AdModel {

    /**
     * id is not checked by isValid, so a valid model may carry a null id, which copyFrom then
     * copies into VideoAdInfo.
     */
    private String id;
    private String type;
    private String title;
    private String description;
    private String iconUrl;
    private String bannerUrl;
    private String imageUrl;
    private String videoUrl;
    private String thumbUrl;
    private String endingPosterUrl;
    private String nativeIconUrl;
    private String clickUrl;
    private String storeRating;
    private int totalRatings;
    private String ctaText;
    private String country;
    private String token;
    private int points;

    /**
     * Each type requires its own set of fields to be non-empty according to AdUtil.anyEmpty.
     * totalRatings and points are never checked, so zero passes. For example, a "Video" ad with
     * every listed string set except an empty endingPosterUrl is invalid. A "native" ad needs no
     * videoUrl, thumbUrl, endingPosterUrl, country or token, but it does need nativeIconUrl.
     */
    public final boolean isValid() {

        // Calling equalsIgnoreCase on the literal keeps a null type from throwing, because the
        // null becomes the argument.
        if ("video".equalsIgnoreCase(this.type)) {

            // if any is empty, return false
            return !AdUtil.anyEmpty(title, description, iconUrl, videoUrl, clickUrl, thumbUrl, endingPosterUrl, storeRating, ctaText, country, token);
        }

        // bannerUrl and imageUrl are checked for neither type.
        if ("native".equalsIgnoreCase(this.type)) {

            // if any is empty, return false
            return !AdUtil.anyEmpty(title, description, iconUrl, nativeIconUrl, clickUrl, storeRating, ctaText);

        }

        return false;
    }

    public final String getId() {
        return id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    /**
     * type has no getter; within this class it is read only by isValid.
     */
    public final void setType(String type) {
        this.type = type;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getDescription() {
        return description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final String getIconUrl() {
        return iconUrl;
    }

    public final void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public final String getBannerUrl() {
        return bannerUrl;
    }

    public final void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public final String getImageUrl() {
        return imageUrl;
    }

    public final void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public final String getVideoUrl() {
        return videoUrl;
    }

    public final void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public final String getClickUrl() {
        return clickUrl;
    }

    public final void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public final String getThumbUrl() {
        return thumbUrl;
    }

    public final void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public final String getEndingPosterUrl() {
        return endingPosterUrl;
    }

    public final void setEndingPosterUrl(String endingPosterUrl) {
        this.endingPosterUrl = endingPosterUrl;
    }

    public final String getStoreRating() {
        return storeRating;
    }

    public final void setStoreRating(String storeRating) {
        this.storeRating = storeRating;
    }

    public final String getNativeIconUrl() {
        return nativeIconUrl;
    }

    public final void setNativeIconUrl(String nativeIconUrl) {
        this.nativeIconUrl = nativeIconUrl;
    }

    public final int getTotalRatings() {
        return totalRatings;
    }

    public final void setTotalRatings(int totalRatings) {
        this.totalRatings = totalRatings;
    }

    public final void setCtaText(String ctaText) {
        this.ctaText = ctaText;
    }

    public final String getCtaText() {
        return ctaText;
    }

    public final void setCountry(String country) {
        this.country = country;
    }

    public final String getCountry() {
        return country;
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final String getToken() {
        return token;
    }

    public final int getPoints() {
        return points;
    }

    public final void setPoints(int points) {
        this.points = points;
    }

}
