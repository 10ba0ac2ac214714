/*
 * Declares a subclass of OmniDataMessageHandler that adds no members.
 */
package app.ui.effects;

import app.push.OmniDataMessageHandler;

public class StateHolder extends OmniDataMessageHandler {
}
