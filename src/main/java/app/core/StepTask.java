package app.core;

import java.util.function.IntConsumer;

/** sign 为 0 时向 consumer 传 -1，否则传 1。 */
public final class StepTask implements Runnable {
    public final int sign;
    public final IntConsumer consumer;

    public StepTask(IntConsumer consumer, int direction) {
        this.sign = direction;
        this.consumer = consumer;
    }

    @Override
    public void run() {
        // Only 0 sends -1. Any other value, negative ones included, sends 1.
        switch (sign) {
            case 0: {
                this.consumer.accept(-1);
                break;
            }
            default: {
                this.consumer.accept(1);
                break;
            }
        }
    }
}
