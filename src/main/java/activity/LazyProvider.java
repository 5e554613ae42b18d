/*
 * Supplies ComponentDialog's two lazy values. Kind 0 builds an OnBackCallback and adds it to the
 * dialog's dispatcher, and any other kind builds the BackPressedDispatcher whose fallback action
 * runs the dialog's plain Dialog.onBackPressed.
 */
package activity;

import kotlin.jvm.functions.Function0;

public final class LazyProvider implements Function0<Object> {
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
                OnBackCallback onBackCallback = new OnBackCallback();
                // Calling getOnBackPressedDispatcher() here builds the dispatcher lazy first if it
                // was not built yet.
                dialog.getOnBackPressedDispatcher().getEventDispatcher().callbacks.addCallback(onBackCallback);
                return onBackCallback;
            default:
                return new BackPressedDispatcher(() -> ComponentDialog.callSuperOnBackPressed(dialog));
        }
    }
}
