/*
 * Stand-in for the third-party "cg" SDK's callback interface (the SDK itself
 * cannot be had). It holds only the callbacks that CMIDlet implements.
 */
package cg;

public interface CL {

    void onGS();

    void onEx();

    void cgappstart();

    void cgpau();

    void cgdes(boolean b);

    void cgconstart();
}
