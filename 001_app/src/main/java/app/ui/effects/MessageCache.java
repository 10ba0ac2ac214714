/*
 * Holds a single untyped Hashtable-backed Dictionary named windows, with no logic.
 */
package app.ui.effects;

import java.util.Dictionary;
import java.util.Hashtable;

public class MessageCache {
    public Dictionary windows = new Hashtable();
}
