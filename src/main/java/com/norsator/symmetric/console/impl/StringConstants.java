/*
 * Holds six public string constants, each computed once by building an EncodedString from a fixed
 * array of long values and taking its toString result. The arrays differ in length, six longs for
 * the first constant, two for the second and three for each of the rest. Callers read the static
 * fields directly and never construct this class for its data.
 */
package com.norsator.symmetric.console.impl;

public class StringConstants {

    /**
     * These fields are static final with initializer expressions, so every conversion runs during
     * class initialization. An exception from EncodedString would therefore surface as an
     * ExceptionInInitializerError on the class's first use.
     */
    public static final String KEY_STORE_RESOURCE = new EncodedString(new long[] { 
        -986868158257955134L,
        3692159776236919258L, 
        -8568365670028431502L, 
        8821764855108017531L,
        -2286106255745703857L, 
        -2880049749856290155L }).toString();
    public static final String KEY_STORE_ALIAS = new EncodedString(new long[] { 
        7827435347057178372L,
        7473068586273492102L }).toString();
    public static final String KEY_STORE_PASSWORD = new EncodedString(new long[] { 
        -8063835186287749671L,
        -2085043689596481733L, 
        7440995299819036165L }).toString();
    public static final String CIPHER_PASSWORD = new EncodedString(new long[] { 
        -1754709145964460933L,
        -3376956867984332071L, 
        -6229321132596547640L }).toString();
    public static final String CONFIG_VALUE_E = new EncodedString(new long[] { 
        -744851592624774232L,
        -3211650222270319300L, 
        8394367700409047228L }).toString();
    public static final String CONFIG_VALUE_F = new EncodedString(new long[] { 
        -253593532032065493L,
        -2581730634611159998L, 
        -4896410199467082209L }).toString();
}
