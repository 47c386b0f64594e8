package net.talrolor.panic.button;

import java.util.Map;

import stubs.server.BackendServer;

/** What the stand-in server logged of the alert requests ("alert") and stops ("stop"). */
public class Logged {
    public static int count(BackendServer server, String action) {
        int n = 0;
        synchronized (server.activations) {
            for (Map<String, String> a : server.activations) if (a.get("action").equals(action)) n++;
        }
        return n;
    }
}
