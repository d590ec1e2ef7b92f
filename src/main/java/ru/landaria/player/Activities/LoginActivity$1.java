/*
 * Empty package-private class with no fields or methods.
 */
package ru.landaria.player.Activities;

class LoginActivity$1 {
}
