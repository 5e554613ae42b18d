/*
 * Stand-in for an internal Play Billing class (Play Billing is served by no registry here). Only the
 * constructor of ThermalNotifyTask that nothing calls names it, so it has no members.
 */
package com.google.android.gms.internal.play_billing;

public final class u1_2 {
}
