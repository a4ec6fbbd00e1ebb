/*
 * Callback taking an int step; StreamHintFragment acts only on step 0.
 */
package com.galratix.MemoPlayer;

public interface StepListener {
    public void onStep(int step);
}
