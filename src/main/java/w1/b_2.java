package w1;

import android.content.Context;
import android.os.Looper;

final class b_2 extends e1.a_2.a_3 {

    @Override
    public final e1.a_2.f_2 a(Context context, Looper looper, g1.d_2 settings, Object options, e1.e_2.a_2 connectionCallbacks, e1.e_2.b_2 failedListener)
    {
        // options must be an a_2. Any other type throws ClassCastException here, before a client
        // is built.
        a_2 castOptions = (a_2) options;
        return new x1.a_2(context, looper, true, settings, x1.a_2.k0(settings), connectionCallbacks, failedListener);
    }
}
