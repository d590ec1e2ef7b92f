package ru.landaria.player;

public class Dimensions {
    public int width;
    public int height;
}
