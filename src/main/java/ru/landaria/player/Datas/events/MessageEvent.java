package ru.landaria.player.Datas.events;

/**
 * An EventBus message naming what happened.
 */
public class MessageEvent {
    public final String action;

    public MessageEvent(String action) {
        this.action = action;
    }
}
