/**
 * One node of the widget tree: GameScreen keeps a pool of 50, finds them by id and draws and
 * moves them from their command list and motion track.
 */
final class UiNode {
    int id;
    /** True while the pool slot is free. */
    boolean unused;
    /** -1 for the root. */
    int parentId;
    int[] children;
    int childCount;
    /** Position relative to the parent, and size. */
    int x;
    int y;
    int width;
    int height;
    /** 0 drawn by its command list, 1 slider, 3 check box. */
    int kind;
    int flags;
    int eventMask;
    int state;
    int priority;
    /** Command list; params[0] is the command. */
    int[] params;
    int paramCount;
    int[] attrs;
    int attrCount;
    /** 37 fixed-point values: position, goal, bounds, spring and anchor. */
    int[] motion;
    /** The time of the last event, one entry per event bit. */
    int[] eventTimes;
    /** -1 no release timer, -2 release at once, else the time the timer started. */
    int lastTime;
    int delay;
    /** Bit 0: the node was moving on the previous step. */
    int motionFlags;
    int attachedId;
    String nodeName;
    Object transform;
}
