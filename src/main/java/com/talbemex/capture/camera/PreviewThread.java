package com.talbemex.capture.camera;

/**
 * Lives for as long as a preview runs. Frames do not pass through it; it only waits until
 * requestStop() is called.
 */
class PreviewThread extends Thread {
    private boolean stopRequested = false;

    PreviewThread() {
        super("com.talbemex.capture.camera.PreviewThread");
        setDaemon(true);
    }

    @Override
    public void run() {
        synchronized (this) {
            while (!stopRequested) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    synchronized void requestStop() {
        stopRequested = true;
        notifyAll();
    }
}
