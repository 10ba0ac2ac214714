/*
 * Sets a button back to a given background resource when a countdown of millisInFuture ends, and
 * puts an optional drawable above its text. onTick does nothing. The countdown starts only when
 * the caller calls start, which comes from CountDownTimer.
 */
package app.ui.effects;

import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.widget.Button;

public class CountdownButton extends CountDownTimer {

    public Button button;
    public int backgroundRes;
    public Drawable endDrawable;

    public CountdownButton(Button button,int backgroundRes,Drawable endDrawable, int millisInFuture, int countDownInterval) {
        super(millisInFuture, countDownInterval);

        this.button = button;
        this.backgroundRes = backgroundRes;
        this.endDrawable = endDrawable;
    }

    @Override
    public void onFinish() {
        button.setBackgroundResource(backgroundRes);
        // A null endDrawable leaves the button's compound drawables unchanged.
        if(endDrawable != null)
        button.setCompoundDrawablesWithIntrinsicBounds(null, endDrawable, null, null);
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }
}
