package ru.landaria.player.Fragments;

/**
 * Hears how a VK sign-in or sign-out went.
 */
public interface LoginListener {
    void onLoggedIn();

    void onLoginError(String errorMessage);

    void onLoggedOut();

    void onLogoutError(String errorMessage);
}
