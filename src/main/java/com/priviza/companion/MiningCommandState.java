package com.priviza.companion;

/**
 * Mining/silk-touch state management.
 *
 * Tracks pending silk-touch and mine-join dialogs,
 * branch mining state, and Y-level picking.
 */
public class MiningCommandState {

    // ─── Silk Touch Pending State ───
    public String pendingSilkTouchCmd = null;
    public int pendingSilkTouchCount = 0;
    public String pendingSilkTouchBlock = null;
    public boolean silkTouchRequested = false;

    // ─── Mine-Join Pending State ───
    public boolean pendingMineJoinQuestion = false;
    public String pendingMineJoinCmd = null;
    public String pendingMineJoinOreType = null;
    /**
     * Integer.MIN_VALUE is the reset value, so zero and negative levels remain usable as real
     * targets.
     */
    public int pendingMineJoinTargetY = Integer.MIN_VALUE;
    public boolean pendingMineJoinBranchMine = false;

    /** Reset all silk-touch pending state */
    public void clearSilkTouch() {
        // silkTouchRequested is left unchanged here; only clearAll resets it.
        pendingSilkTouchCmd = null;
        pendingSilkTouchBlock = null;
        pendingSilkTouchCount = 0;
    }

    /** Reset all mine-join pending state */
    public void clearMineJoin() {
        pendingMineJoinQuestion = false;
        pendingMineJoinCmd = null;
        pendingMineJoinOreType = null;
        pendingMineJoinTargetY = Integer.MIN_VALUE;
        pendingMineJoinBranchMine = false;
    }

    /** Reset ALL mining command state */
    public void clearAll() {
        clearSilkTouch();
        clearMineJoin();
        silkTouchRequested = false;
    }

    // ─── Accessors ───
    public boolean hasPendingDialog() {
        // A silk-touch dialog counts as pending by its command alone, not by its block or count.
        return pendingSilkTouchCmd != null || pendingMineJoinQuestion;
    }
}
