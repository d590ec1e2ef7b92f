/*
 * Empty class with no fields or methods, so its instances carry no state.
 */
package ru.landaria.player.Views;

class BandState {
}
