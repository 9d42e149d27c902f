/*
 * Mutable record of one stored position with an integer id and a long date. Latitude and longitude
 * stay strings, so the socket tracker test compares the stored longitude with String.valueOf of
 * the double it sent.
 */
package com.lornelix.motoapp.model;

/**
 * One GPS fix of the location table.
 */
public class LocationModel {

    private int id;
    private String lat;
    private String lng;
    private long date;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    @Override
    public String toString() {
        return "LocationModel{id=" + id + ", lat=" + lat + ", lng=" + lng + ", date=" + date + "}";
    }
}
