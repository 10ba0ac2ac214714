/*
 * Runs once on the Timer's background thread when the non-vertical impact delay ends. If the
 * service recorded that the device stayed off upright, it broadcasts a low impact with the
 * service's current peakG and latest sample timestamp and records that as the last impact. Either
 * way it clears impactTimerRunning and staysDown, so the next low impact can start a new timer.
 */
package app.movement;

import android.util.Log;

import java.util.TimerTask;

public class NonVerticalImpactTask extends TimerTask {

        public final MovementService movementService;

        public NonVerticalImpactTask(MovementService movementService) {
            this.movementService = movementService;
        }

        @Override
        public void run() {
            Log.e("OMNIMOVEMENT_SERVICE", "Timer Done");
            if (movementService.staysDown) {
                movementService.broadcastImpact(false, movementService.peakG, movementService.currentSample.timestamp);
                movementService.lastImpactTime = movementService.currentSample.timestamp;
                Log.e("OMNIMOVEMENT_SERVICE", "Non-vertical Low Impact Detected: " + movementService.peakG + "g");
            } else {
                Log.e("OMNIMOVEMENT_SERVICE", "end of impact interval...did not stay down");
            }
            movementService.impactTimerRunning = false;
            movementService.staysDown = false;
        }
    }
