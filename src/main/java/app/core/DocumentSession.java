/*
 * Holds one opened document descriptor together with a cancellation signal and an optional
 * background Future, so release can stop both and close the descriptor. setDocument and the close
 * step in release share the object's lock. A descriptor handed in after cancellation is therefore
 * closed at once rather than stored.
 */
package app.core;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.concurrent.Future;

public final class DocumentSession {
    public volatile Future task;
    public ParcelFileDescriptor descriptor;
    public final CancellationSignal cancellation = new CancellationSignal();

    /**
     * Takes ownership of descriptor and closes it if the session is already cancelled. A null
     * descriptor throws document_unavailable.
     */
    public final synchronized void setDocument(ParcelFileDescriptor descriptor) throws IOException {
        if (this.cancellation.isCanceled()) {
            if (descriptor != null) {
                descriptor.close();
            }
            throw new IOException("document_cancelled");
        } else if (descriptor != null) {
            this.descriptor = descriptor;
        } else {
            throw new IOException("document_unavailable");
        }
    }

    public final void release() {
        // Cancelling the signal first makes any later setDocument close its descriptor and throw.
        this.cancellation.cancel();
        Future future = this.task;
        if (future != null) {
            // Passing true interrupts the task if it is already running.
            future.cancel(true);
        }
        synchronized (this) {
            ParcelFileDescriptor parcelFileDescriptor = this.descriptor;
            if (parcelFileDescriptor != null) {
                try {
                    parcelFileDescriptor.close();
                } catch (IOException ignored) {
                }
                this.descriptor = null;
            }
        }
    }

    public final void checkCancelled() {
        this.cancellation.throwIfCanceled();
    }
}
