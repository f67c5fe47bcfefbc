// Stand-in for the download library's error (see g_2).
package vk;

public class a_2 {
    public final Exception cause;

    public a_2(Exception cause) {
        this.cause = cause;
    }
}
