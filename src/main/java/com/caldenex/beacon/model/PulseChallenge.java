/*
 * Builds the same beacon payload as ShakeChallenge under a separate type and passes either input
 * form straight to it.
 */
package com.caldenex.beacon.model;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;

public class PulseChallenge extends ShakeChallenge {
    public PulseChallenge(Collection<Beacon> col) {
        super(col);
    }

    public PulseChallenge(Beacon[] col) {
        super(col);
    }
}
