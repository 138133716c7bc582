import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] colorTable;
    private static int colorType;
    private static int counter;
    private static int frameCounter;
    private static boolean drawing;

    /** PNG chunk type: IHDR. */
    private static byte[] ihdrType = "IHDR".getBytes();
    /** PNG chunk type: tRNS (transparency). */
    private static byte[] trnsType = "tRNS".getBytes();
    /** PNG chunk type: IEND (end). */
    private static byte[] iendType = "IEND".getBytes();
    /** PNG chunk type: IDAT. */
    private static byte[] idatChunkType = "IDAT".getBytes();
    private static short[][] glyphTables;
    private static byte[] inflateBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[199418];
    private static int fontSize;
    private static int frameHeight;
    private static int cursorIndex;
    private static byte[] backBuffer2 = new byte[199418];
    private static int currentSound = 0;
    private static int soundPosition = 0;
    private static int soundLength = 0;
    private static int soundStep = 1;
    private static int menuIndex;
    private static boolean paused2 = false;
    private static Font fontBoldTop = Font.getFont(64, 1, 8);
    private static Font fontBoldBottom = Font.getFont(64, 1, 16);
    private static Font fontSmall = Font.getFont(0, 0, 8);
    private static int lastKey;
    private static int lastKey2 = -1;
    private static int lastKey3 = -1;
    private static Graphics cachedGraphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    /** Time stamp given to new hit points. */
    private static int animPhase4;
    private static boolean finishing;
    /** Option values, written by checkboxes. */
    private static byte[] flagBytes;
    private static byte[] dataBlock;
    private static boolean canScroll;
    private static boolean canSelect;
    private static boolean fireHeld;
    private static boolean autoPlay;
    private static long lastTickMillis;
    private static boolean dirty2;
    private static int[] cardOwners = new int[20];
    private static boolean flashing;
    /** Graphics context used for painting widgets. */
    private static Graphics screenGraphics;
    private static boolean frameReady = false;
    private static boolean suspended;
    /** Widget node pool. */
    private static Sequence[] nodes;
    /** Number of nodes in use. */
    private static int unitCount;
    /** Arguments of the last widget event. */
    private static int[] bulletX;
    /** Next id handed out to a new node. */
    private static int visibleCount;
    /** Indices of free slots in the node pool. */
    private static int[] bulletY;
    /** Number of free slots in the node pool. */
    private static int bonus;
    private static int animStep;
    /** Id of the focused widget. */
    private static int focusWidget;
    /** Result of the last neighbour search. */
    private static int attackBonus;
    private static HitPoint[] effects;
    private static int bombCount;
    private static int adCounter;
    private static int attackTimer;
    private static int animFrame2;
    private static int ageCounter;
    private static int[] rankTable;
    private static int[] layerB;
    private static int[] tileGrid;

    /**
     * Finds the widget next to the given point in the given direction.
     * Mode 0 searches the children of the node, mode 1 scans the whole node pool.
     */
    private static int findNeighbor(int nodeId, int offX, int offY, int dirX, int dirY, int flagMask, int mode) {
        attackBonus = -1;
        switch (mode) {
            case 0:
                // Starting at Integer.MIN_VALUE lets any non-negative score win. attackBonus stays
                // -1 when nothing qualifies.
                searchChildren(nodeId, offX, offY, dirX, dirY, flagMask, Integer.MIN_VALUE);
                break;
            case 1: {
                // nearest live node whose centre lies on the requested side along the main axis
                int bestDist = Integer.MAX_VALUE;
                int best = -1;
                int originX = sumWidth(nodeId, 0) + offX;
                int originY = sumHeight(nodeId, 0) + offY;
                // The main axis is the larger direction component. A tie counts as vertical, the
                // opposite of the child search.
                boolean byX = (dirX < 0 ? -dirX : dirX) > (dirY < 0 ? -dirY : dirY);
                int n = 0;
                // Slots 0 to 49 are visited. The id is read one step ahead, and n % 50 keeps the
                // final read-ahead at slot 0 so it stays in range. Only slots with alive false
                // count, which createWidget sets when it takes a slot.
                int id = nodes[0].id;
                while (n < 50) {
                    if (!nodes[n].alive && id != nodeId && (nodes[findNodeIndex(id)].flags & flagMask) == flagMask) {
                        if (byX) {
                            int center = sumWidth(id, 0) + (getWidthOf(id) >> 1);
                            // A zero direction component accepts both sides. A centre exactly on
                            // the origin is never taken, and on equal distances the first slot
                            // found is kept.
                            if ((dirX <= 0 || center > originX) && (dirX >= 0 || center < originX)
                                    && (originX - center < 0 ? -(originX - center) : originX - center) < bestDist) {
                                bestDist = originX - center < 0 ? -(originX - center) : originX - center;
                                best = id;
                            }
                        } else {
                            int center = sumHeight(id, 0) + (getHeightOf(id) >> 1);
                            if ((dirY <= 0 || center > originY) && (dirY >= 0 || center < originY)
                                    && (originY - center < 0 ? -(originY - center) : originY - center) < bestDist) {
                                bestDist = originY - center < 0 ? -(originY - center) : originY - center;
                                best = id;
                            }
                        }
                    }
                    n++;
                    id = nodes[n % 50].id;
                }
                attackBonus = best;
                break;
            }
            default:
                break;
        }
        return attackBonus;
    }

    /**
     * Searches the children of a node for the best widget in the given direction.
     *
     * @return the best score found so far; the best node is stored in {@code attackBonus}
     */
    private static int searchChildren(int nodeId, int offX, int offY, int dirX, int dirY, int flagMask, int bestScore) {
        Sequence seq = nodes[findNodeIndex(nodeId)];

        if (seq.anim != null) {
            resolveMoveX(nodeId, seq.anim[0] >> 10);
            resolveMoveY(nodeId, seq.anim[1] >> 10);
        }

        for (int i = 0; i < seq.childCount; i++) {
            final Sequence seqChild = nodes[findNodeIndex(seq.children[i])];
            // The focused widget is skipped so the search never returns the current focus.
            if ((seqChild.id == focusWidget)
                    || (isTextureType(seqChild.id))) {
                continue;
            }

            final int x = seqChild.x;
            final int y = seqChild.y;
            final int width = seqChild.width;
            final int height = seqChild.height;
            final int dright = x + width;
            final int dtop = y;
            final int dmiddleX = x + (width >> 1);
            final int dmiddleY = y + (height >> 1);

            // A child without all of the flagMask bits is searched recursively. The point is moved
            // into the child's coordinates and shifted by the margin for the main direction:
            // attackTimer for down, ageCounter for up, adCounter for right, animFrame2 for left. A
            // tie between the axes counts as horizontal.
            if ((seqChild.flags & flagMask) != flagMask) {
                // descend into the child, shifting the point by the configured margins
                computeBounds(seqChild.id);
                int tmpOffX = 0, tmpOffY = 0;
                if ((dirY < 0 ? -dirY : dirY) > (dirX < 0 ? -dirX : dirX)) {
                    tmpOffY = (dirY > 0) ? attackTimer : ageCounter;
                } else {
                    tmpOffX = (dirX > 0) ? adCounter : animFrame2;
                }
                bestScore = searchChildren(seqChild.id, offX - x + tmpOffX, offY - y + tmpOffY, dirX, dirY, flagMask,
                        bestScore);
            } else {
                // vector from the child's centre to the point
                int dx = offX - dmiddleX;
                int dy = offY - dmiddleY;

                if ((dx != 0) || (dy != 0)) {
                    // which quadrant (split by the child's diagonals) the point lies in
                    boolean diffSignRight = (dright - dmiddleX) * dy < (dtop - dmiddleY) * dx;
                    boolean diffSignLeft = (dright - dmiddleX) * dy < -(dtop - dmiddleY) * dx;
                    if ((diffSignLeft && diffSignRight) ? dirY > 0
                            : ((!diffSignLeft && !diffSignRight) ? dirY < 0
                            : ((diffSignRight && !diffSignLeft) ? dirX > 0 : dirX < 0))) {
                        final int vx = -dx;
                        final int vy = -dy;
                        int dist2;
                        int angle;
                        if ((dist2 = vx * vx + vy * vy) != 0
                                && (angle = ((vx * dirX + vy * dirY) << 10) / dist2) >= 0 && angle > bestScore) {
                            bestScore = angle;
                            attackBonus = seqChild.id;
                        }
                    }
                }
            }
        }
        return bestScore;
    }

    /**
     * The caller must keep bombCount below effects.length. level is stored as y and phase as x.
     */
    private static void addHitPoint(int level, int phase, int stratum) {
        effects[bombCount].x = phase;
        effects[bombCount].y = level;
        effects[bombCount].active = 1;
        effects[bombCount].time = animPhase4;
        ++bombCount;
    }

    /**
     * Paints a widget, using the default look when no command handles it.
     */
    private static void paintWidget(final int id, final int img, final int x, final int y, final int w, final int h) {
        if (!processCommand(id, nodes[findNodeIndex(id)].path, img, x, y, w, h)) {
            // use the default painting
            final Sequence seq = nodes[findNodeIndex(id)];
            switch (seq.kind) {
                case 1:
                    screenGraphics.setColor(0xAAAAAA);
                    screenGraphics.fillRect(x, y, w, h);
                    screenGraphics.setColor(0xFFFFFF);
                    screenGraphics.fillRect(x, y, getProgressValue(id, 0), h);
                    break;

                case 2:
                    if (img == 0) {
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT. Text is drawn only when img
                        // is 0.
                        drawText(getIntAttr(id, 0), getNodeName(id), x, y, 20);
                    }
                    break;

                case 3:
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(x, y, w, h);
                    screenGraphics.setColor(0xFFFFFF);
                    // In MIDP, drawRect covers w + 1 by h + 1 pixels, so the outline reaches the
                    // ends of the cross lines.
                    screenGraphics.drawRect(x, y, w, h);

                    if (isChecked(id)) {
                        screenGraphics.drawLine(x, y, x + w, y + h);
                        screenGraphics.drawLine(x + w, y, x, y + h);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Returns the filled length of a progress widget, 0 for other kinds.
     */
    private static int getProgressValue(final int id, int img) {
        int value = 0;
        final Sequence seq = nodes[findNodeIndex(id)];
        switch (seq.kind) {
            case 1: {
                // knob position along the widget's axis, clamped to its size
                final boolean vertical = getIntAttr(id, 4) != 0;
                // The knob position is clamped to 0..size, so with width 80 a position of 95 gives
                // 80 and -3 gives 0.
                value = !vertical ? (getScreenX(id) < 0 ? 0
                        : (getScreenX(id) > nodes[findNodeIndex(id)].width ? nodes[findNodeIndex(id)].width
                        : getScreenX(id)))
                        : (getScreenY(id) < 0 ? 0
                        : (getScreenY(id) > nodes[findNodeIndex(id)].height ? nodes[findNodeIndex(id)].height
                        : getScreenY(id)));
                break;
            }
            case 2:
                value = 0;
                break;
            case 3:
                value = 0;
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Returns the current value of the widget.
     */
    private static int getCurrentValue(final int id) {
        return getIntAttr(id, 3);
    }

    /**
     * Computes the slider value from the knob position, clamped to the min and max values.
     */
    private static int computeAnimValue(final int id) {
        final Sequence seq = nodes[findNodeIndex(id)];
        final int value = getIntAttr(id, 1);
        final int maxValue = getIntAttr(id, 2);
        final int customPercentage = seq.anim[24];

        int update;
        final boolean vertical = getIntAttr(id, 4) != 0;
        if (vertical) {
            int position;
            if (seq.anim == null) {
                position = 0;
            } else {
                // animStep in the range 0..16 blends anim[0] with anim[2] in 1/1024 steps. For
                // example, step 8 gives factor 512, so positions 2048 and 0 blend to 1024.
                long factor = ((long) animStep << 10) / 16L;
                position = (int) (seq.anim[1] * factor + seq.anim[3] * (1024L - factor) >> 10);
            }
            // Half the divisor is added so the division rounds to nearest, for example (25 + 5) /
            // 10 = 3. anim[24] must be non-zero.
            update = (position + (customPercentage >> 1)) / customPercentage;
        } else {
            int position;
            if (seq.anim == null) {
                position = 0;
            } else {
                long factor = ((long) animStep << 10) / 16L;
                position = (int) (seq.anim[0] * factor + seq.anim[2] * (1024L - factor) >> 10);
            }
            update = (position + (customPercentage >> 1)) / customPercentage;
        }
        // The result is clamped to value..maxValue with the lower bound tested first. If maxValue
        // is below value, maxValue wins.
        return (update + value < value) ? value : (update + value > maxValue) ? maxValue : update + value;
    }

    /**
     * Updates the stored value from the knob position and reports a change.
     */
    private static void refreshValue(final int id) {
        final int value = getIntAttr(id, 3);
        final int currentValue = computeAnimValue(id);

        if (value != currentValue) {
            setIntAttr(id, 3, currentValue);
            // The new value is already stored. The event receives the previous one in bulletX[0].
            bulletX[0] = value;
            applySpriteFlags(id, 4194304);
        }
    }

    /**
     * Moves the slider knob to the position of the given value.
     */
    private static void setScrollOffset(final int id, final int offset) {
        // The offset is taken relative to the minimum in attribute 1 and scaled by anim[24] in
        // 1/1024 units. The other axis keeps its current screen position.
        int y = offset - getIntAttr(id, 1);
        final boolean vertical = getIntAttr(id, 4) != 0;

        final Sequence seq = nodes[findNodeIndex(id)];
        final int customPercentage = seq.anim[24];
        if (vertical) {
            setPosition(id, getScreenX(id), (y * customPercentage) >> 10);
        } else {
            setPosition(id, (y * customPercentage) >> 10, getScreenY(id));
        }
    }

    /**
     * Check mark
     */
    private static boolean isChecked(final int id) {
        return getIntAttr(id, 1) != 0;
    }

    /**
     * Sets the check state and stores it in the linked option.
     */
    private static void setChecked(final int id, final boolean b) {
        final int sel = (b) ? 1 : 0;
        // Nothing happens unless the state changes, so no duplicate events or option writes occur.
        if (sel != getIntAttr(id, 1)) {
            setIntAttr(id, 1, sel);
            applySpriteFlags(id, 4194304);
            final int adr;
            // A negative attribute 0 means the checkbox has no linked option byte.
            if ((adr = getIntAttr(id, 0)) >= 0) {
                flagBytes[adr] = (byte) sel;

                if ((adr == 1) && (sel > 0)) {
                    vibrate(100);
                }

                // Both calls run after flagBytes is written, so they see the new value.
                handleSoftKey(adr);
                loadOptions();
            }
        }
    }

    /**
     * Sets flags
     */
    private static void setFlagBit(final int id, final int flags, final boolean enable) {
        if (enable) {
            addFlag(id, flags);
        } else {
            removeFlag(id, flags);
        }
    }

    /**
     * Adds a widget flag
     */
    private static void addFlag(final int id, final int flags) {
        final Sequence seq = nodes[findNodeIndex(id)];
        seq.flags |= flags;
    }

    /**
     * Removes a flag
     */
    private static void removeFlag(final int id, final int flags) {
        final Sequence seq = nodes[findNodeIndex(id)];
        seq.flags &= ~flags;
    }

    /**
     * Adds a mask to the node only; the last argument is ignored.
     */
    private static void applyMask(final int id, final int mask, final boolean childToo) {
        addMask(id, mask);
    }

    /**
     * Clears mask bits
     */
    private static void removeMask(final int id, final int mask) {
        final Sequence seq = nodes[findNodeIndex(id)];
        seq.mask &= ~mask;
    }

    /**
     * Sets mask bits, creating the animation tracks when an animated bit is set.
     */
    private static void addMask(final int id, final int mask) {
        final Sequence seq = nodes[findNodeIndex(id)];

        // Tracks are created before the bits are set, so code that tests these bits finds anim
        // non-null.
        if ((mask & 0x7380) != 0) {
            initAnimTracks(seq);
        }

        seq.mask |= mask;
    }

    /**
     * Deletes a widget and its children and returns their slots to the pool.
     */
    private static void removeWidget(final int id, final boolean thisTime) {
        // The removal event is sent first, while the node and its children are still linked.
        applySpriteFlags(id, 131072);

        final Sequence seq = nodes[findNodeIndex(id)];
        // Children are removed with thisTime true so they do not unlink themselves from this node
        // while this loop walks its children array; shifting that array mid-loop would skip
        // entries.
        for (int i = 0; i < seq.childCount; i++) {
            removeWidget(seq.children[i], true);
        }

        // move the focus to the nearest focusable ancestor
        if (focusWidget == id) {
            int newFocus;
            // This walks up parentId until it reaches the root id 0 or an ancestor with flag 0x80.
            // The loop body is empty on purpose.
            if ((newFocus = focusWidget) != 0) {
                while ((newFocus = nodes[findNodeIndex(newFocus)].parentId) != 0
                        && (nodes[findNodeIndex(newFocus)].flags & 0x80) == 0) {
                }
            }
            selectNode(newFocus);
        }

        // unlink from the parent unless the parent is being removed too
        final Sequence parent = nodes[findNodeIndex(seq.parentId)];
        if ((seq.parentId != -1) && (!thisTime)) {
            for (int i = 0; i < parent.childCount; i++) {
                if (parent.children[i] == id) {
                    for (int j = i; j < parent.childCount - 1; j++) {
                        parent.children[j] = parent.children[j + 1];
                    }
                    --parent.childCount;
                    break;
                }
            }
        }

        // The slot index is pushed onto the free stack before setNodeValue(id, -1), because
        // findNodeIndex(id) still needs the id-to-slot mapping here.
        bulletY[bonus] = findNodeIndex(id);
        bonus++;
        setNodeValue(id, -1);

        freeNode(seq);
        // The count drops once for every node removed, children included.
        unitCount--;
    }

    /**
     * Returns the pool index of the child at the given position.
     */
    private static int getChildId(final Sequence parent, final int index) {
        return findNodeIndex(parent.children[index]);
    }

    /**
     * Sets the priority; a raised priority moves the node forward among its siblings.
     */
    private static void setPriority(final int id, final int priority) {
        final Sequence seq = nodes[findNodeIndex(id)];
        // Only a raised priority reorders; lowering leaves the sibling order unchanged.
        final boolean uplift = (priority > seq.priority);

        seq.priority = priority;

        if (uplift) {
            reorderSiblings(id);
        }
    }

    /**
     * Moves the node in front of its siblings with a lower or equal priority,
     * then does the same for each ancestor.
     */
    private static void reorderSiblings(final int id) {
        int idwin = id;

        while (true) {
            final Sequence seq = nodes[findNodeIndex(idwin)];
            if (seq.parentId == -1) {
                return;
            }
            final Sequence parent = nodes[findNodeIndex(seq.parentId)];

            // The node must be among its parent's children. Otherwise currentCase stays -1 and the
            // write to children[lastCase] fails.
            int currentCase = -1;
            for (int i = 0; i < parent.childCount; i++) {
                if (parent.children[i] == seq.id) {
                    currentCase = i;
                    break;
                }
            }

            int lastCase = -1;
            // This scans back to the first sibling with a strictly higher priority and places the
            // node just after it, ahead of equal priorities. For example, priorities [5, 3, 3, 4]
            // with the node last become [5, 4, 3, 3].
            for (int i = currentCase; i >= 0; i--) {
                if ((i == 0)
                        || (nodes[findNodeIndex(parent.children[i - 1])].priority > seq.priority)) {
                    lastCase = i;
                    break;
                }
            }

            for (int i = currentCase; i > lastCase; i--) {
                parent.children[i] = parent.children[i - 1];
            }
            parent.children[lastCase] = seq.id;

            if (seq.parentId == -1) {
                break;
            }
            idwin = seq.parentId;
        }
    }

    /**
     * Creates the animation tracks with their default values if they are missing.
     */
    private static void initAnimTracks(Sequence seq) {
        if (seq.anim == null) {
            // There are 37 entries, and 1024 is 1.0 in the 10-bit fixed point read elsewhere with
            // >> 10. Entries 8 to 11 and 28 to 29 start at the int extremes.
            seq.anim = new int[37];
            seq.anim[0] = seq.anim[1] = 0;
            seq.anim[2] = seq.anim[3] = 0;
            seq.anim[4] = seq.anim[5] = 0;
            seq.anim[6] = seq.anim[7] = 0;
            seq.anim[11] = seq.anim[9] = Integer.MIN_VALUE;
            seq.anim[10] = seq.anim[8] = Integer.MAX_VALUE;
            seq.anim[28] = seq.anim[29] = Integer.MIN_VALUE;
            seq.anim[12] = 1024;
            seq.anim[13] = 1024;
            seq.anim[32] = 0;
            seq.anim[33] = 0;
            seq.anim[14] = 256;
            seq.anim[15] = 256;
            seq.anim[16] = 256;
            seq.anim[17] = 256;
            seq.anim[18] = 256;
            seq.anim[19] = 1024;
            seq.anim[20] = 1024;
            seq.anim[21] = 0;
            seq.anim[22] = 256;
            seq.anim[23] = 256;
        }
    }

    /**
     * Sets the state of a widget and all its children recursively
     */
    private static void setStateRecursive(final int idwin, final int state) {
        // The node changes before its children, so its events come first.
        final Sequence seq = nodes[findNodeIndex(idwin)];
        setState(idwin, state);
        for (int i = 0; i < seq.childCount; i++) {
            setStateRecursive(seq.children[i], state);
        }
    }

    /**
     * Puts a widget and its subtree into the removed state.
     */
    private static void markRemoved(final int id) {
        final Sequence seq = nodes[findNodeIndex(id)];
        // The pending and last states are written before state 4, because after it setState
        // ignores the node.
        seq.pendingState = -2;
        seq.lastState = -2;
        setStateRecursive(id, 4);
    }

    /**
     * Disables or re-enables a widget and its subtree.
     */
    private static void setNodeMark(final int id, final boolean enabled) {
        if (!enabled) {
            setStateRecursive(id, 5);
            return;
        }
        // Re-enabling only affects a subtree that is in state 5.
        if (getState(id) == 5) {
            setStateRecursive(id, 0);
        }
    }

    /**
     * Takes a node from the pool, resets it and attaches it to the parent.
     *
     * @param parentId parent id, or -1 for the root
     * @return the new node
     */
    private static Sequence createWidget(final int type, final int parentId) {
        final boolean needId = (parentId == -1);
        final int parent = parentId;
        final int eventDate = type;

        // This pops the last free slot. bonus must be above 0, or the index becomes -1.
        final int idx = bulletY[bonus - 1];
        bonus--;
        // Clearing alive marks the slot as in use.
        nodes[idx].alive = false;

        final Sequence seq = nodes[idx];
        if (needId) {
            // the root always gets id 0
            seq.id = 0;
        } else {
            seq.id = visibleCount++;
        }
        // The id-to-slot mapping must exist before any findNodeIndex(seq.id) below.
        setNodeValue(seq.id, idx);
        seq.parentId = parent;
        seq.path = null;
        seq.pathLength = 0;
        seq.tags = null;
        seq.tagCount = 0;

        // path was just set to null, so this always allocates. The type becomes the first path
        // entry.
        if ((seq.path == null)
                || (seq.pathLength >= seq.path.length)) {
            seq.path = growArray(seq.path);
        }
        seq.path[seq.pathLength] = eventDate;
        seq.pathLength++;

        seq.kind = 0;
        seq.frames = null;

        seq.priority = 0;
        seq.height = 0;
        seq.width = 0;
        seq.y = 0;
        seq.x = 0;

        seq.pendingState = 0;
        seq.extras = null;

        seq.flags = 831;
        seq.mask = 12520575;

        seq.lastState = -1;
        seq.anim = null;

        seq.slot = 0;
        seq.children = null;
        seq.childCount = 0;

        seq.deltas = new int[24];

        ++unitCount;

        // Presetting state to -1 makes setState(..., 0) see a change and send its events. A preset
        // of 4 would make it ignore the call.
        seq.state = -1;
        setState(seq.id, 0);

        if (!needId) {
            final Sequence parentSeq = nodes[findNodeIndex(parent)];
            final Sequence wSeq = nodes[findNodeIndex(seq.id)];

            wSeq.parentId = parentSeq.id;
            if ((parentSeq.children == null)
                    || (parentSeq.childCount >= parentSeq.children.length)) {
                parentSeq.children = growArray(parentSeq.children);
            }
            parentSeq.children[parentSeq.childCount] = wSeq.id;
            ++parentSeq.childCount;
        }

        // The creation event is sent only after the node is linked to its parent.
        applySpriteFlags(seq.id, 1024);

        return seq;
    }

    /**
     * Finds the child whose anchor point is closest to the given point.
     * The flags choose the anchor: 1 centre x, 8 right, 2 centre y, 0x20 bottom.
     *
     * @return the child's id, or -1 if there are no children
     */
    private static int findChildNear(int idwin, int x, int y, final int flags) {
        final Sequence seq = nodes[findNodeIndex(idwin)];

        // anim must already exist here. Positions are in 1/1024 units.
        final int extraX = seq.anim[0] >> 10;
        final int extraY = seq.anim[1] >> 10;
        // Squares are computed in long to avoid int overflow. On equal distances the earliest
        // child is kept.
        long minDist = 2147483647L, dist;
        int retval = -1;
        for (int i = 0; i < seq.childCount; i++) {
            int tmpx, tmpy;
            final Sequence seqChild = nodes[findNodeIndex(seq.children[i])];
            tmpx = seqChild.x + resolveMoveX(seqChild.id, extraX);
            tmpy = seqChild.y + resolveMoveY(seqChild.id, extraY);

            if ((flags & 1) != 0) {
                tmpx += seqChild.width >> 1;
            }
            if ((flags & 8) != 0) {
                tmpx += seqChild.width;
            }
            if ((flags & 2) != 0) {
                tmpy += seqChild.height >> 1;
            }
            if ((flags & 0x20) != 0) {
                tmpy += seqChild.height;
            }

            long dx = tmpx - x;
            long dy = tmpy - y;
            if ((dist = dx * dx + dy * dy) < minDist) {
                minDist = dist;
                retval = seqChild.id;
            }
        }
        return retval;
    }

    /**
     * Changes the state of a widget and sends the matching events.
     */
    private static void setState(final int idwin, final int state) {
        if (idwin == -1) {
            return;
        }

        final Sequence seq = nodes[findNodeIndex(idwin)];
        // State 4 is final; later calls leave it unchanged.
        if (seq.state == 4) {
            // removed widgets keep their state
            return;
        }

        if (seq.state != state) {
            final int oldState = seq.state;

            if (state == 4) {
                applySpriteFlags(idwin, 2048);
            }

            if (state == 5) {
                applySpriteFlags(idwin, 524288);
            } else if (seq.state == 5) {
                applySpriteFlags(idwin, 262144);
            }

            // Entering state 3 snapshots the frame value into anim[36] when property 21 is set.
            // anim must exist in that case.
            if (state == 3) {
                if (getNodeProperty(seq.id, 21) != 0) {
                    seq.anim[36] = getFrameValue(seq.id);
                }
            } else if (seq.state != 3) {
                if (seq.state == 2) {
                    if ((state != 1)
                            && (state == 0)) {
                        applySpriteFlags(idwin, 32);
                    }
                } else if (seq.state == 0) {
                    if (state == 1) {
                        applySpriteFlags(idwin, 4);
                    } else if (state == 2) {
                        applySpriteFlags(idwin, 16);
                    }
                } else if (seq.state == 1) {
                    if (state == 0) {
                        applySpriteFlags(idwin, 8);
                    } else if (state == 2) {
                        applySpriteFlags(idwin, 16);
                    }
                }
            }

            // Entering state 2 moves the node ahead of equal or lower priority siblings, and its
            // ancestors likewise.
            if (state == 2) {
                reorderSiblings(seq.id);
            }
            // The state is stored before the change event. The event gets the old state in
            // bulletX[0] and the new one in bulletX[1].
            seq.state = state;

            if (isValidNode(idwin)) {
                bulletX[0] = oldState;
                bulletX[1] = state;

                applySpriteFlags(idwin, 1048576);
            }
        }
    }

    /**
     * see {setState}
     */
    private static int getState(final int idwin) {
        // A -1 id gives state -1, while the getters below give 0.
        if (idwin == -1) {
            return -1;
        }
        final Sequence seq = nodes[findNodeIndex(idwin)];

        return seq.state;
    }

    private static int getParent(int idwin) {
        if (idwin == -1) {
            return 0;
        }
        int retval = 0;
        final Sequence seq;

        seq = nodes[findNodeIndex(idwin)];
        retval = seq.parentId;
        return retval;
    }

    private static int getX(int idwin) {
        if (idwin == -1) {
            return 0;
        }
        final Sequence seq;
        int retval;

        seq = nodes[findNodeIndex(idwin)];
        retval = seq.x;
        return retval;
    }

    private static int getY(int idwin) {
        if (idwin == -1) {
            return 0;
        }
        final Sequence seq;
        int retval;

        seq = nodes[findNodeIndex(idwin)];
        retval = seq.y;
        return retval;
    }

    private static int getWidthOf(int idwin) {
        if (idwin == -1) {
            return 0;
        }
        final Sequence seq;
        int retval;

        seq = nodes[findNodeIndex(idwin)];
        retval = seq.width;
        return retval;
    }

    private static int getHeightOf(int idwin) {
        if (idwin == -1) {
            return 0;
        }
        final Sequence seq;
        int retval;

        seq = nodes[findNodeIndex(idwin)];
        retval = seq.height;
        return retval;
    }

    /**
     * Sets position and size of a widget.
     */
    private static void setBounds(final int idwin, final int x, final int y,
                                  final int width, final int height) {
        final Sequence seq = nodes[findNodeIndex(idwin)];
        seq.x = x;
        seq.y = y;
        seq.width = width;
        seq.height = height;
    }

}
