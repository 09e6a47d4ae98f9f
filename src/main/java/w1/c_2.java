package w1;

import android.content.Context;
import android.os.Looper;

import androidx.appcompat.app.y_2;

final class c_2 extends e1.a_2.a_3 {

    /**
     * Registered as d_2.d for SignIn.INTERNAL_API, so building that client always reaches the
     * throw below.
     */
    @Override
    public final e1.a_2.f_2 a(Context context, Looper looper, g1.d_2 settings, Object options, e1.e_2.a_2 connectionCallbacks, e1.e_2.b_2 failedListener)
    {
        y_2.a(options);
        int ignored = x1.a_2.M;
        // this client cannot be built; the call always fails
        throw null;
    }
}
