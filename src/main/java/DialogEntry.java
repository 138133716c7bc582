/**
 * One message box in the ring queue of 6: its text, soft-key choices, box layout, and the stage it
 * stands in (0 new, 1 opening, 2 waiting for input, 3 closing, 4 finished).
 */
final class DialogEntry {
    int type;
    int textId;
    /** -1 when there is no left or right soft-key choice. */
    int leftChoice;
    int rightChoice;
    int scrollOffset;
    int scrollLine;
    int boxX;
    int boxY;
    int boxWidth;
    int boxHeight;
    int textAlign;
    int stage;
    /** Milliseconds spent in the current stage, measured against the show and hide durations. */
    int stageTime;
    int showDuration;
    int hideDuration;
    boolean hasShowPhase;
    boolean hasTransition;
    boolean keepOpen;
    boolean handled;
}
