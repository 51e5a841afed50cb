/*
 * Holds one city as cached in the cities table: id, name, sort position.
 */
package com.galnofen.khuranatravels.model;

public class City {
    public int cityId;
    public String cityName;
    public int orderBy;
}
