package w1;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public abstract class d_2
{
    public static final Api.ClientKey a;
    public static final Api.ClientKey b;
    public static final Api.AbstractClientBuilder c;
    static final Api.AbstractClientBuilder d = new c_2();
    public static final Scope e = new Scope("profile");
    public static final Scope f = new Scope("email");
    public static final Api g;
    public static final Api h;

    static {
        a = new Api.ClientKey();
        b = new Api.ClientKey();
        c = new b_2();
        // c and a must already be assigned, or g and h would get null. d is ready because its
        // initializer precedes this block.
        g = new Api("SignIn.API", c, a);
        h = new Api("SignIn.INTERNAL_API", d, b);
    }
}
