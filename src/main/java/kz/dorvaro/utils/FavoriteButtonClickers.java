/*
 * Declares an empty public class with no fields or methods.
 */
package kz.dorvaro.utils;

public class FavoriteButtonClickers {
}
