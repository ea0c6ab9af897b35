/*
 * Thread factory whose kind picks the thread name and whether the thread is a daemon: kinds 0, 3
 * and any unlisted value give daemon threads, while 1, 2 and 4 give ordinary threads that keep the
 * JVM alive until they finish.
 */
package app.core;

import java.util.concurrent.ThreadFactory;

public final class DeltaThreadFactory implements ThreadFactory {
    public final int kind;

    public DeltaThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable task) {
        switch (this.kind) {
            case 0: {
                Thread thr = new Thread(task, "verification-frame-intake");
                thr.setDaemon(true);
                return thr;
            }
            case 2:
                return new Thread(task, "DeltaObservationSend");
            case 4:
                return new Thread(task, "DeltaPriceSync");
            case 3: {
                Thread thr = new Thread(task, "DeltaDiagnosticDisk");
                thr.setDaemon(true);
                return thr;
            }
            case 1: {
                return new Thread(task, "DeltaObservationState");
            }
            // Any kind outside 0–4 falls here and gets a daemon thread.
            default: {
                Thread thr = new Thread(task, "DeltaLatencyJournal");
                thr.setDaemon(true);
                return thr;
            }
        }
    }
}
