package activity;

import androidx.lifecycle.e0_2;

import compat.OnBackCallback;

import functions.Action;

public final class LazyProvider implements Action {
    public final int kind;
    public final ComponentDialog dialog;

    public LazyProvider(ComponentDialog componentDialog, int kind) {
        this.kind = kind;
        this.dialog = componentDialog;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                // For kind 0, building the callback calls getOnBackPressedDispatcher(), so the
                // kind 1 dispatcher is created first.
                OnBackCallback onBackCallback = new OnBackCallback();
                dialog.getOnBackPressedDispatcher().getEventDispatcher().callbacks.addCallback(onBackCallback);
                return onBackCallback;
            default:
                return new BackPressedDispatcher(new e0_2(dialog, 8));
        }
    }
}
