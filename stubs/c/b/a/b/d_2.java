package c.b.a.b;

import android.content.Context;

/**
 * Stand-in for an obfuscated class of a library that can't be named or had: MainActivity makes
 * one from its context and hands it to c_2.
 */
public class d_2 {
    private final Context context;

    private d_2(Context context) {
        this.context = context;
    }

    public static d_2 a(Context context) {
        return new d_2(context);
    }
}
