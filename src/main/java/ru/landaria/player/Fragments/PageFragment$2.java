package ru.landaria.player.Fragments;

import android.content.Intent;

import ru.landaria.player.App;
import ru.landaria.player.Services.PlayingService;

import rx.functions.Action1;

/**
 * Ignores the emitted value and sends reload_image to PlayingService through the application
 * instance, so it does not depend on the fragment still being attached.
 */
final class PageFragment$2 implements Action1<String> {
    PageFragment$2() {}

    @Override
    public void call(String key) {
        reloadImage(key);
    }

    public void reloadImage(String key) {
        Intent intent = new Intent(App.getInstance(), PlayingService.class);
        intent.setAction("ru.landaria.player.action.reload_image");

        App.getInstance().startService(intent);
    }
}
