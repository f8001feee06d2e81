/*
 * Ends the scan of its LeScanner when that scanner's Handler runs it after the five-second delay.
 */
package com.ixreno.ble.scan;

final class ScanTimeoutTask implements Runnable {
    final LeScanner scanner;
    ScanTimeoutTask(LeScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public final void run() {
        scanner.setScanning(false);
    }
}
