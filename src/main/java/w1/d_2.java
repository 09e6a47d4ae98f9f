package w1;

import com.google.android.gms.common.api.Scope;

public abstract class d_2
{
    public static final e1.a_2.g_2 a;
    public static final e1.a_2.g_2 b;
    public static final e1.a_2.a_3 c;
    static final e1.a_2.a_3 d = new c_2();
    public static final Scope e = new Scope("profile");
    public static final Scope f = new Scope("email");
    public static final e1.a_2 g;
    public static final e1.a_2 h;

    static {
        a = new e1.a_2.g_2();
        b = new e1.a_2.g_2();
        c = new b_2();
        // c and a must already be assigned, or g and h would get null. d is ready because its
        // initializer precedes this block.
        g = new e1.a_2("SignIn.API", c, a);
        h = new e1.a_2("SignIn.INTERNAL_API", d, b);
    }
}
