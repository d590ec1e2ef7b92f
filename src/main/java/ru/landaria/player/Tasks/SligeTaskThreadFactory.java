/*
 * Names each thread SligeTask#n, counting n up from 1 per factory; the AtomicInteger keeps the
 * numbers distinct when threads are created concurrently.
 */
package ru.landaria.player.Tasks;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

class SligeTaskThreadFactory implements ThreadFactory {
    private final AtomicInteger threadCounter = new AtomicInteger(1);

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable,
                SligeTask.class.getSimpleName() + "#" +
                        threadCounter.getAndIncrement());
    }
}
