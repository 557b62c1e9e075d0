package com.talrator.tujun2.action;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Status texts for the "state" values of the video-call SDK's "com.lanlevio.dial.state"
 * broadcast. Only the states listed here change the text on the call screen; these are the states
 * on which OnlineVideoActivity ends the call.
 */
public class UIDfineAction {

    public static final Map<Integer, String> dialState;

    static {
        Map<Integer, String> m = new HashMap<Integer, String>();
        m.put(300213, "Call ended");
        m.put(300225, "Call ended");
        m.put(300226, "Call ended");
        m.put(300248, "Call ended");
        dialState = Collections.unmodifiableMap(m);
    }
}
