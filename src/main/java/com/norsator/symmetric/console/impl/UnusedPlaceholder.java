/*
 * Declares a public class with an empty body: no fields or methods.
 */
package com.norsator.symmetric.console.impl;

public class UnusedPlaceholder {

}
