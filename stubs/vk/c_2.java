// Stand-in for the download library's listener (see g_2): a(error) on failure, b() when done.
package vk;

public interface c_2 {
    void a(a_2 error);

    void b();
}
