/*
 * Stand-in for the third-party "cg" SDK's start-up entry (the SDK itself
 * cannot be had). The real SDK does its own start first and then calls the
 * game back; this stand-in has no start of its own and calls back onGS() at once.
 */
package cg;

import javax.microedition.midlet.MIDlet;

public final class Cs {

    private Cs() {
    }

    public static void cg(MIDlet midlet, CL listener, int version, String name, boolean full) {
        listener.onGS();
    }
}
