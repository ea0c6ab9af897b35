/*
 * Runnable that ends a capture attempt: if the service is still alive and the token matches its
 * current generation, it stops capture and either restarts recognition or stops it and posts
 * "recognition_paused".
 */
package app.core;

import com.cymetia.recognition.prototype.CaptureService;

public final class RetryTask implements Runnable {
	public final CaptureService service;
	public final int token;
	public final boolean shouldContinue;

	public RetryTask(CaptureService service, int token, boolean shouldContinue) {
		this.service = service;
		this.token = token;
		this.shouldContinue = shouldContinue;
	}

	@Override
	public void run() {
		// Callbacks from an earlier session or after teardown are ignored.
		if (!service.destroyed && token == service.epoch.get()) {
			service.releaseCapture();
			if (shouldContinue) {
				service.startCaptureIfReady();
				return;
			}
			service.clearPendingState();
			service.writeCaptureState("recognition_paused");
		}
	}
}
