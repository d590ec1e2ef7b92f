/*
 * Posted by LicenseChecker with a 12-second delay; unless it is cancelled first, it reports a
 * connection timeout error.
 */
package ru.landaria.player.Helpers;

class LicenseTimeoutTask implements Runnable {
    final LicenseChecker checker;

    LicenseTimeoutTask(LicenseChecker checker) {
        this.checker = checker;
    }

    @Override
    public void run() {
        checker.callback.onErrorMessage(475212, "Connection timeout");
    }
}
