package app.push;

import android.content.Context;

public abstract  class ResettableRunnable implements Runnable {
    public Context context = null;
    public String token = null;

    /**
     * Running clears context and token, so subclasses must read them before calling super.run().
     */
    public void run() {
        this.context = null;
        this.token = null;
    }
}
