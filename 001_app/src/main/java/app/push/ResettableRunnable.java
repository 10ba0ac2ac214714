package app.push;

import android.content.Context;

public abstract  class ResettableRunnable implements Runnable {
    public Context context = null;
    public String label = null;

    /**
     * Running clears context and label, so subclasses must read them before calling super.run().
     */
    public void run() {
        this.context = null;
        this.label = null;
    }
}
