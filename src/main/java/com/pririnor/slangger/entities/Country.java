/*
 * Immutable holder for a country's name, code and area code, all set once in the constructor.
 */
package com.pririnor.slangger.entities;

public class Country {

    private final String name;
    public final String code;
    public final String areaCode;

    public Country(String pName, String pCode, String pAreaCode) {
        name = pName;
        code = pCode;
        areaCode = pAreaCode;
    }
}
