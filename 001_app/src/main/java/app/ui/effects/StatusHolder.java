/*
 * Declares a subclass of ResettableRunnable that adds no members.
 */
package app.ui.effects;

import app.push.ResettableRunnable;

public class StatusHolder extends ResettableRunnable {
}
