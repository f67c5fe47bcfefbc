// Stand-in for the download library's progress (see g_2): a bytes so far, b the total.
package vk;

public class j_2 {
    public final long a;
    public final long b;

    public j_2(long a, long b) {
        this.a = a;
        this.b = b;
    }
}
