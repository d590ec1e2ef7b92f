package ru.landaria.player;

import ru.landaria.player.logging.Logger;

class LoggerFactory$1 implements Logger {
    final LoggerFactory factory;

    LoggerFactory$1(LoggerFactory factory) {
        this.factory = factory;
    }

    @Override
    public void error(String tag, String format, Object... args) {

    }

    @Override
    public void warn(String tag, String format, Object... args) {

    }

    @Override
    public void info(String tag, String format, Object... args) {

    }

    @Override
    public void exception(String tag, Throwable tr) {

    }
}
