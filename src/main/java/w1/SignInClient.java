/*
 * Extends Api.Client with two abstract methods that sign-in client implementations must provide.
 */
package w1;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.signin.internal.zae;

public interface SignInClient extends Api.Client {

    public abstract void k();

    public abstract void n(zae callbacks);
}
