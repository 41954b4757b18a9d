package com.zenvira.smartio.models;

import java.util.Objects;

/**
 * One postal address of a Contact; type is the label ("home", "work" or a custom one).
 */
public class Address {
    public String type;
    public String street;
    public String city;
    public String state;
    public String zip;
    public String country;
    public String countryCode;

    public Address(String type, String street, String city, String state, String zip, String country, String countryCode) {
        this.type = type;
        this.street = street;
        this.city = city;
        this.state = state;
        this.zip = zip;
        this.country = country;
        this.countryCode = countryCode;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Address)) {
            return false;
        }
        Address a = (Address) o;
        return Objects.equals(type, a.type) && Objects.equals(street, a.street) && Objects.equals(city, a.city)
                && Objects.equals(state, a.state) && Objects.equals(zip, a.zip) && Objects.equals(country, a.country)
                && Objects.equals(countryCode, a.countryCode);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, street, city, state, zip, country, countryCode);
    }
}
