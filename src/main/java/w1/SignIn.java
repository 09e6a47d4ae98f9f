package w1;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public abstract class SignIn
{
    public static final Api.ClientKey CLIENT_KEY;
    public static final Api.ClientKey INTERNAL_CLIENT_KEY;
    public static final Api.AbstractClientBuilder CLIENT_BUILDER;
    static final Api.AbstractClientBuilder INTERNAL_CLIENT_BUILDER = new InternalSignInClientBuilder();
    public static final Scope SCOPE_PROFILE = new Scope("profile");
    public static final Scope SCOPE_EMAIL = new Scope("email");
    public static final Api API;
    public static final Api INTERNAL_API;

    static {
        CLIENT_KEY = new Api.ClientKey();
        INTERNAL_CLIENT_KEY = new Api.ClientKey();
        CLIENT_BUILDER = new SignInClientBuilder();
        // CLIENT_BUILDER and CLIENT_KEY must already be assigned, or API and INTERNAL_API would get
        // null. INTERNAL_CLIENT_BUILDER is ready because its initializer precedes this block.
        API = new Api("SignIn.API", CLIENT_BUILDER, CLIENT_KEY);
        INTERNAL_API = new Api("SignIn.INTERNAL_API", INTERNAL_CLIENT_BUILDER, INTERNAL_CLIENT_KEY);
    }
}
