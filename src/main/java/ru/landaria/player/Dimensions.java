/*
 * Plain mutable holder for two int values, a start color and an end color.
 */
package ru.landaria.player;

public class Dimensions {
    public int startColor;
    public int endColor;
}
