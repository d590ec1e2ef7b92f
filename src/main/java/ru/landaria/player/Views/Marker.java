/*
 * Empty interface with no methods to implement.
 */
package ru.landaria.player.Views;

interface Marker {
}
