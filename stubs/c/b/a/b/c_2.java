package c.b.a.b;

/**
 * Stand-in for an obfuscated class of a library that can't be named or had: a single instance
 * that keeps the d_2 handed to it.
 */
public class c_2 {
    private static final c_2 instance = new c_2();
    private d_2 current;

    public static c_2 a() {
        return instance;
    }

    public void b(d_2 d) {
        current = d;
    }
}
