/*
 * Contract for items that expose an id as an Integer together with an Integer rating.
 */
package ru.ralrovik.app.interfaces;

public interface NidRatingAccessorInterface {
    Integer getNidAsInt();

    Integer getRating();
}
