package app.billing;

import android.util.Log;

import java.util.Arrays;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import yb.o0_2;

/**
 * Function object whose behavior is chosen by type. Types 0 and 1 are identical, and the three
 * logging branches differ only in their message.
 */
public final class ResultHandler implements Function1 {
    public final int type;

    public ResultHandler(int i) {
        this.type = i;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.type) {
            case 0: {
                b2.k_2 holder = (b2.k_2) obj;
                holder.getClass();
                return holder.b();
            }
            case 1: {
                b2.k_2 holder = (b2.k_2) obj;
                holder.getClass();
                return holder.b();
            }
            case 2: {
                // Formats one byte as two lowercase hex digits. For example, 10 gives "0a" and -1
                // gives "ff".
                Object[] args = new Object[1];
                Byte value = (Byte) obj;
                args[0] = value;
                value.byteValue();
                return String.format("%02x", Arrays.copyOf(args, 1));
            }
            case 3: {
                // Errors are only logged, never rethrown. The same value is returned whether or
                // not an error occurred.
                Throwable th = ((o0_2) obj).c;
                if (th != null) {
                    Log.e("IN_APP_PURCHASE", "userSelectedalternativeBilling handler error: " + th);
                }
                return Unit.INSTANCE;
            }
            case 4: {
                Throwable th = ((o0_2) obj).c;
                if (th != null) {
                    Log.e("IN_APP_PURCHASE", "onBillingServiceDisconnected handler error: " + th);
                }
                return Unit.INSTANCE;
            }
            default: {
                Throwable th = ((o0_2) obj).c;
                if (th != null) {
                    Log.e("IN_APP_PURCHASE", "onPurchaseUpdated handler error: " + th);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
