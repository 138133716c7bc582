import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] rankTable;
    private static int imageWidth;
    private static int imageHeight;
    private static int colorType;
    private static boolean hasAlpha;
    private static byte[] ihdrType = "IHDR".getBytes();
    private static byte[] iendType = "IEND".getBytes();
    private static byte[] idatChunkType = "IDAT".getBytes();
    private static byte[] inflateBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[199418];
    private static int imageOffset, imageLength;
    private static byte[] backBuffer2 = new byte[199418];
    private static int frameIndex = 0, frameCounter2 = 0, speedLevel = 1;
    private static Font fontBoldTop = Font.getFont(64, 1, 8);
    private static Font fontSmall = Font.getFont(0, 0, 8);
    private static int lastKey3 = -1, clipX, clipY, clipW2, clipH2;
    private static int speed;
    private static int animPhase4;
    private static int cycleCount, phaseCount;
    private static int[] comboCounts = new int[4];
    private static byte[] flagBytes;
    private static short[] shortTable;
    private static boolean canScroll, canSelect, fireHeld;
    private static long lastTickMillis;
    private static boolean finishing;
    private static String[] labels = new String[429];
    private static int[] cardOwners = new int[20];
    private static boolean menuOpen, paused3, inGame, hasSelection;
    private static int[] slotValues = new int[5];
    private static int activeSlot;
    private static int unitCount;
    private static int chapter;
    private static int[] itemIds;
    private static Sequence[] nodes;
    private static int frameSkip;
    private static int[] bulletY;
    private static int bonus, animPhase, focusWidget, bonusPoints, attackBonus, bombCount, actionCount2, adCounter, attackTimer, animFrame2, ageCounter;
    private static int[] attrSlots, slotTable, offsetTable;
    private static short[] buildQueue;
    private static int[] cardValues, targetTable;
    private static int cursorNode, dialogIndex;
    private static int[] cardHandles;
    private static int counterL, editCol, counterN, dialogFrame;

    /**
     * Returns Integer.MIN_VALUE when no node claims the move, and nodeId when this node consumes
     * it. vec is only read when direction is 2, so other directions accept null. For directions
     * other than 2, every path yields Integer.MIN_VALUE.
     */
    private static int findNeighbor(int nodeId, int direction, int[] vec) {
        if (nodeId == -1) return -1;
        int result = Integer.MIN_VALUE;
        switch (nodes[findNodeIndex(nodeId)].kind) {
            case 1: {
                int horizontal = getIntAttr(nodeId, 4) != 0 ? 1 : 0;
                int found;
                if (direction == 2) {
                    int dx = vec[0];
                    int dy = vec[1];
                    if (horizontal != 0) {
                        // With attr 4 set, the node keeps moves that are mostly vertical;
                        // otherwise it keeps mostly horizontal ones. Equal magnitudes are kept by
                        // neither.
                        found = (dx < 0 ? -dx : dx) < (dy < 0 ? -dy : dy) ? nodeId : Integer.MIN_VALUE;
                    } else {
                        found = (dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy) ? nodeId : Integer.MIN_VALUE;
                    }
                } else {
                    found = Integer.MIN_VALUE;
                }
                result = found;
                break;
            }
            case 2:
                result = Integer.MIN_VALUE;
                break;
            case 3:
                result = Integer.MIN_VALUE;
                break;
            default:
                break;
        }
        if (result == Integer.MIN_VALUE) {
            int[] extra = nodes[findNodeIndex(nodeId)].extra;
            int found;
            search:
            {
                if (direction != 2) {
                    found = Integer.MIN_VALUE;
                    break search;
                }
                int dir = 0;
                int dy = vec[1];
                if (vec[0] > 0) {
                    dir = 1;
                } else if (vec[0] < 0) {
                    dir = -1;
                }
                if (!paused3) {
                    int activeVal = hasSelection && activeSlot >= 0 ? slotValues[activeSlot] : 0;
                    if (dir != 0 && activeVal != 16 && activeVal != 11) {
                        found = nodeId;
                        break search;
                    }
                    if (dy != 0) {
                        int sy = 0;
                        if (vec[1] > 0) {
                            sy = 1;
                        } else if (vec[1] < 0) {
                            sy = -1;
                        }
                        if (extra[0] == 5) {
                            int count = countChildren(hasSelection && activeSlot >= 0 ? slotValues[activeSlot] : 0);
                            // Adding count before the modulo keeps the index non-negative when
                            // stepping back from 0. For example, with count 5, extra[4] 0 and sy
                            // -1 this gives 4. count must be above 0 or the modulo throws.
                            int target = (extra[4] + sy + count) % count;
                            int hit = -1;
                            boolean matched = false;
                            // look among the dialog's children first, then among the cursor's children of kind 16
                            int cur = nodes[findNodeIndex(dialogIndex)].childCount > 0 ? nodes[findNodeIndex(dialogIndex)].children[0] : -1;
                            for (int i = 0; i < nodes[findNodeIndex(dialogIndex)].childCount; ++i) {
                                if (getShortAttr(cur, 4) == target) {
                                    hit = cur;
                                    matched = true;
                                    break;
                                }
                                // The modulo only keeps the final lookahead in bounds. That
                                // wrapped value is never compared, because the loop ends first.
                                cur = nodes[findNodeIndex(dialogIndex)].children[(i + 1) % nodes[findNodeIndex(dialogIndex)].childCount];
                            }
                            if (!matched) {
                                int cur2 = nodes[findNodeIndex(cursorNode)].childCount > 0 ? nodes[findNodeIndex(cursorNode)].children[0] : -1;
                                for (int i = 0; i < nodes[findNodeIndex(cursorNode)].childCount; ++i) {
                                    if (getShortAttr(cur2, 1) == 16 && getShortAttr(cur2, 4) == target) {
                                        hit = cur2;
                                        break;
                                    }
                                    cur2 = nodes[findNodeIndex(cursorNode)].children[(i + 1) % nodes[findNodeIndex(cursorNode)].childCount];
                                }
                            }
                            if (hit != -1) {
                                found = hit;
                                break search;
                            }
                        }
                    }
                }
                // Reached only while paused3 and inGame are both set and peekState() is 0.
                if (paused3 && (inGame || !paused3) && peekState() == 0) {
                    if (dir == 0) {
                        found = nodeId;
                        break search;
                    }
                    // With no valid card at counterL, editCol steps by dir within
                    // 0..levelForScore(flagBytes[4]).
                    if (counterL == -1 || !isValidNode(cardHandles[counterL])) {
                        editCol += dir;
                        editCol = clamp(editCol, 0, levelForScore(flagBytes[4]));
                        pickCard(editCol);
                        found = cardHandles[editCol];
                        break search;
                    }
                    // lo and hi bound the current page. For example, offset 9 and pageSize 10 give
                    // lo 10 and hi 19.
                    int lo = offsetForIndex(counterL) + 1;
                    int hi = lo + pageSize(counterL) - 1;
                    if (counterN <= lo && dir < 0 || counterN >= hi && dir > 0) {
                        if (dir < 0 && counterN == 1) {
                            found = nodeId;
                            break search;
                        }
                        // Because && binds tighter than ||, reaching levelForScore(flagBytes[4])
                        // stops the move in either direction, while 75 stops only a forward move.
                        if (dir > 0 && counterN == 75 || counterN == levelForScore(flagBytes[4])) {
                            found = nodeId;
                            break search;
                        }
                        // Card indices run 0..10, so no step is taken past either end.
                        if (counterL == 0 && dir < 0 || counterL == 10 && dir > 0) {
                            found = nodeId;
                            break search;
                        }
                        int ni = counterL + dir;
                        pickCard(ni);
                        int kind = getShortAttr(cardHandles[ni], 0);
                        // Kinds 100..109 name card index kind-100. Selection moves only within the
                        // unlocked level and only to a different card.
                        if (kind >= 100 && kind < 110 && kind - 100 <= levelForScore(flagBytes[4]) && counterL != kind - 100) {
                            moveSelection(kind);
                        }
                        found = cardHandles[ni];
                        break search;
                    }
                    if (dir != 0) {
                        if (dir < 0 && counterN == 1) {
                            found = cardHandles[counterL];
                            break search;
                        }
                        if (dir > 0 && (counterN == 75 || counterN == flagBytes[4])) {
                            found = cardHandles[counterL];
                            break search;
                        }
                        if (isActive(cardHandles[counterL])) {
                            // Each step slides the card 25 pixels against the direction of travel.
                            setTarget(cardHandles[counterL], getScreenX(cardHandles[counterL]) - dir * 25, 0);
                        }
                        found = cardHandles[counterL];
                        break search;
                    }
                }
                if (!paused3 && (hasSelection && activeSlot >= 0 ? slotValues[activeSlot] : 0) == 16) {
                    int frame = dialogFrame;
                    int moveX = vec[0];
                    int moveY = vec[1];
                    switch (getNodeProperty(frame, 21)) {
                        case 2:
                            if (moveX > 0) {
                                // 32792 is 0x8000 plus 24, so this reads params[24] in whole
                                // units. A positive moveX shifts the frame left by that step, and
                                // a negative one shifts it right.
                                setTarget(frame, getScreenX(frame) - getNodeProperty(frame, 32792), getScreenY(frame));
                            } else if (moveX < 0) {
                                setTarget(frame, getScreenX(frame) + getNodeProperty(frame, 32792), getScreenY(frame));
                            }
                            break;
                        case 3:
                            if (moveY > 0) {
                                setTarget(frame, getScreenX(frame), getScreenY(frame) - getNodeProperty(frame, 32792));
                            } else if (moveY < 0) {
                                setTarget(frame, getScreenX(frame), getScreenY(frame) + getNodeProperty(frame, 32792));
                            }
                            break;
                        default: {
                            int frameValue = getFrameValue(frame);
                            // Shifting by 10 turns the whole-unit step into the same fixed point
                            // used by params.
                            int moved = resolveMovement(frameValue, moveX << 10, moveY << 10, false, 0);
                            if (moved != -1) {
                                boolean isChild = false;
                                int cur3 = nodes[findNodeIndex(frame)].childCount > 0 ? nodes[findNodeIndex(frame)].children[0] : -1;
                                for (int i = 0; i < nodes[findNodeIndex(frame)].childCount; ++i) {
                                    if (cur3 == moved) {
                                        isChild = true;
                                        break;
                                    }
                                    cur3 = nodes[findNodeIndex(frame)].children[(i + 1) % nodes[findNodeIndex(frame)].childCount];
                                }
                                // Only a direct child of the frame is aligned.
                                if (isChild) {
                                    alignSprite(moved, getNodeProperty(frame, 25), getNodeProperty(frame, 26), getNodeProperty(frame, 24));
                                }
                            }
                            break;
                        }
                    }
                    found = nodeId;
                } else {
                    found = Integer.MIN_VALUE;
                }
            }
            result = found;
        }
        return result;
    }

    private static int resolveMoveX(int nodeId, int current) {
        int result = findNeighbor(nodeId, 0, (int[]) null);
        return result != Integer.MIN_VALUE ? result : current;
    }

    private static int resolveMoveY(int nodeId, int current) {
        int result = findNeighbor(nodeId, 1, (int[]) null);
        return result != Integer.MIN_VALUE ? result : current;
    }

    private static int getScreenX(int nodeId) {
        Sequence s = nodes[findNodeIndex(nodeId)];
        if (s.params == null) return 0;
        long t = ((long) animPhase << 10) / 16L;
        // animPhase 0..16 maps t onto 0..1024, blending params[2] into params[0]. Both are stored
        // shifted by 10, so the product is shifted back by 20. For example, animPhase 8, params[0]
        // 10240 and params[2] 20480 give (10240*512 + 20480*512) >> 20 = 15.
        return (int) ((s.params[0] * t + s.params[2] * (1024L - t)) >> 20);
    }

    private static int getScreenY(int nodeId) {
        Sequence s = nodes[findNodeIndex(nodeId)];
        if (s.params == null) return 0;
        long t = ((long) animPhase << 10) / 16L;
        return (int) ((s.params[1] * t + s.params[3] * (1024L - t)) >> 20);
    }

    private static int getWidth2(int nodeId) {
        return sumWidth(nodeId, 0);
    }

    private static int sumWidth(int nodeId, int total) {
        while (nodeId != -1) {
            Sequence s = nodes[findNodeIndex(nodeId)];
            // The root has no parent offset. Because findNeighbor never claims direction 0 or 1,
            // the offset is the parent's animated screen position.
            int offset = s.parent == -1 ? 0 : resolveMoveX(s.id, getScreenX(s.parent));
            total = total + s.x + offset;
            nodeId = s.parent;
        }
        return total;
    }

    private static int getHeight2(int nodeId) {
        return sumHeight(nodeId, 0);
    }

    private static int sumHeight(int nodeId, int total) {
        while (nodeId != -1) {
            Sequence s = nodes[findNodeIndex(nodeId)];
            int offset = s.parent == -1 ? 0 : resolveMoveY(s.id, getScreenY(s.parent));
            total = total + s.y + offset;
            nodeId = s.parent;
        }
        return total;
    }

    /**
     * Drops all arrays and counts and marks the node done. The Sequence object stays in nodes.
     */
    private static void freeNode(Sequence n) {
        if (n.children != null) n.children = null;
        if (n.extra != null) {
            n.extra = null;
            n.extraCount = 0;
        }
        if (n.attrs != null) {
            n.attrs = null;
            n.attrCount = 0;
        }
        if (n.transform != null) n.transform = null;
        if (n.params != null) n.params = null;
        if (n.nodeName != null) n.nodeName = null;
        n.done = true;
    }

    private static void setHoverNode(int hovered) {
        actionCount2 = hovered;
        if (chapter == 1 && actionCount2 != -1) {
            // In chapter 1 hovering selects the node, unless a focus widget exists and has flag
            // 128.
            if (focusWidget == -1 || (nodes[findNodeIndex(focusWidget)].flags & 128) == 0) {
                selectNode(actionCount2);
            }
        }
    }

    private static void resetScene() {
        for (int i = 0; i < 50; ++i) freeNode(nodes[i]);
        bonus = 0;
        // bulletY is filled with 49 down to 0, leaving bonus at 50.
        for (int i = 49; i >= 0; --i) bulletY[bonus++] = i;
        unitCount = frameSkip = 0;
        for (int i = 0; i < 50; ++i) itemIds[i] = -1;
        animPhase = 0;
        Sequence root = createWidget(0, -1);
        root.id = 0;
        root.y = 0;
        root.x = 0;
        // The root covers a fixed 176 by 220 area.
        root.width = 176;
        root.height = 220;
        setFlagBit(0, 1024, true);
        setNodeName(0, "ROOT");
        chapter = 1;
        // With -1 this only clears actionCount2, and chapter then ends at 0.
        setHoverNode(-1);
        chapter = 0;
        focusWidget = -1;
        selectNode(0);
        changeState(1);
        bombCount = 0;
        actionCount2 = -1;
        bonusPoints = 0;
    }

    private static void setNodeName(int nodeId, String name) {
        // Concatenation turns a null name into the string "null".
        nodes[findNodeIndex(nodeId)].nodeName = "" + name;
    }

    private static String getNodeName(int nodeId) {
        return nodes[findNodeIndex(nodeId)].nodeName;
    }

    /**
     * Grows attrs with zero-filled entries until idx exists, then stores val.
     */
    private static void setIntAttr(int nodeId, int idx, int val) {
        int a = 0;
        if (nodes[findNodeIndex(nodeId)].attrCount <= idx)
            while (a <= idx) {
                if (nodes[findNodeIndex(nodeId)].attrs == null
                        || nodes[findNodeIndex(nodeId)].attrCount >= nodes[findNodeIndex(nodeId)].attrs.length)
                    nodes[findNodeIndex(nodeId)].attrs = growArray(nodes[findNodeIndex(nodeId)].attrs);
                nodes[findNodeIndex(nodeId)].attrs[nodes[findNodeIndex(nodeId)].attrCount++] = 0;
                a++;
            }
        nodes[findNodeIndex(nodeId)].attrs[idx] = val;
    }

    private static int getIntAttr(int nodeId, int idx) {
        // There is no bounds check here, so idx must already exist.
        return nodes[findNodeIndex(nodeId)].attrs[idx];
    }

    private static void setShortAttr(int nodeId, int idx, int val) {
        int a = 0;
        if (nodes[findNodeIndex(nodeId)].extraCount <= idx)
            while (a <= idx) {
                if (nodes[findNodeIndex(nodeId)].extra == null
                        || nodes[findNodeIndex(nodeId)].extraCount >= nodes[findNodeIndex(nodeId)].extra.length)
                    nodes[findNodeIndex(nodeId)].extra = growArray(nodes[findNodeIndex(nodeId)].extra);
                nodes[findNodeIndex(nodeId)].extra[nodes[findNodeIndex(nodeId)].extraCount++] = 0;
                a++;
            }
        nodes[findNodeIndex(nodeId)].extra[idx] = val;
    }

    private static int getShortAttr(int nodeId, int idx) {
        // Returns 0 when extra is absent or too short, so unset attributes read as 0.
        return nodes[findNodeIndex(nodeId)].extra != null && nodes[findNodeIndex(nodeId)].extraCount > idx
                ? nodes[findNodeIndex(nodeId)].extra[idx] : 0;
    }

    private static void paintNode(Sequence node) {
        // Nodes without flag 1 are skipped together with their whole subtree.
        if ((node.flags & 1) == 0) return;
        int savedX = clipX, savedY = clipY, savedW = clipW2, savedH = clipH2;
        // absX and absY are absolute positions accumulated up the parent chain.
        int absX = sumWidth(node.id, 0), absY = sumHeight(node.id, 0);
        // Flag 64 adds a pass 0 before the children and a pass 1 after them.
        if ((node.flags & 64) != 0) {
            if (node.kind != 0) {
                paintWidget(node.id, 0, absX, absY, node.width, node.height);
            } else {
                processCommand(node.id, node.extra, 0, absX, absY, node.width, node.height);
            }
        }
        // The clip is the node rectangle, one pixel larger on the right and bottom, intersected
        // with the current clip. With no overlap the width or height passed on is zero or
        // negative.
        int w1 = node.width + 1, h1 = node.height + 1;
        int cx1 = clipX, cy1 = clipY, cx2 = clipX + clipW2, cy2 = clipY + clipH2;
        int left = absX, top = absY, right = absX + w1, bottom = absY + h1;
        if (absX < cx1) left = cx1;
        if (right > cx2) right = cx2;
        if (absY < cy1) top = cy1;
        if (bottom > cy2) bottom = cy2;
        setClipRect(left, top, right - left, bottom - top);
        // Children are painted from the last index down to 0.
        for (int i = node.childCount - 1; i >= 0; --i)
            paintNode(nodes[getChildId(node, i)]);
        // The clip is restored before pass 1, so the after-children pass is limited only by the
        // parent clip.
        setClipRect(savedX, savedY, savedW, savedH);
        if ((node.flags & 64) != 0) {
            if (node.kind != 0) {
                paintWidget(node.id, 1, absX, absY, node.width, node.height);
            } else {
                processCommand(node.id, node.extra, 1, absX, absY, node.width, node.height);
            }
        }
    }

    private static void tryReleaseNode() {
        for (int i = 0; i < 50; ++i) {
            Sequence n = nodes[i];
            if (n.done || n.lastTime == -1) continue;
            // lastTime -1 means no timer and -2 means release at once. Otherwise the node is
            // released once animPhase4 has advanced by delay.
            if (animPhase4 - n.lastTime >= n.delay || n.lastTime == -2) {
                removeWidget(n.id, false);
                // At most one node is released per call.
                return;
            }
        }
    }

    private static void updateNodeLayout(Sequence node) {
        int cur = nodes[findNodeIndex(node.id)].childCount > 0 ? nodes[findNodeIndex(node.id)].children[0] : -1;
        for (int i = 0; i < nodes[findNodeIndex(node.id)].childCount; ++i) {
            updateNodeLayout(nodes[findNodeIndex(cur)]);
            cur = nodes[findNodeIndex(node.id)].children[(i + 1) % nodes[findNodeIndex(node.id)].childCount];
        }
        if (node.params != null) {
            // An offset of 512 is half a unit in the 10-bit fixed point. State 3 counts as moving
            // regardless of offset.
            int movingX = !((getOffsetX(node.id) < 0 ? -getOffsetX(node.id) : getOffsetX(node.id)) >= 512 ||
                    getNodeState(node.id) == 3) ? 0 : 1;
            int movingY =
                    !((getOffsetY(node.id) < 0 ? -getOffsetY(node.id) : getOffsetY(node.id)) >= 512 ||
                            getNodeState(node.id) == 3) ? 0 : 1;
            int moving = (movingX != 0 || movingY != 0) ? 1 : 0;
            int wasMoving = (node.flags2 & 1) != 0 ? 1 : 0;
            // The flag is applied once, on the step where movement stops. flags2 bit 0 holds the
            // previous step's state.
            if (moving == 0 && wasMoving != 0) {
                applySpriteFlags(node.id, 8388608);
            }
            node.flags2 &= 0xFFFFFFFE;
            if (moving != 0) node.flags2 |= 1;
        }
    }

    private static void refreshNode(Sequence node) {
        // A release here may remove this node, so done is checked right after.
        tryReleaseNode();
        if (node.done) return;
        int id = node.id;
        switch (nodes[findNodeIndex(id)].kind) {
            case 1:
                refreshValue(id);
                break;
            case 3:
                int offset = getIntAttr(id, 0);
                // attr 0 is an index into flagBytes, and -1 leaves the check state untouched.
                if (offset != -1) setChecked(id, flagBytes[offset] != 0);
                break;
            default:
                break;
        }
        for (int i = 0; i < node.childCount; ++i)
            refreshNode(nodes[getChildId(node, i)]);
        tryReleaseNode();
    }

    private static void computeBounds(int nodeId) {
        // Results are parent-relative: adCounter is min x, attackTimer is min y, animFrame2 is max
        // right and ageCounter is max bottom. A node with no children leaves the MAX/MIN starting
        // values.
        adCounter = Integer.MAX_VALUE;
        attackTimer = Integer.MAX_VALUE;
        animFrame2 = Integer.MIN_VALUE;
        ageCounter = Integer.MIN_VALUE;
        Sequence node = nodes[findNodeIndex(nodeId)];
        for (int i = 0; i < node.childCount; ++i) {
            Sequence child = nodes[findNodeIndex(node.children[i])];
            if (adCounter > child.x) adCounter = child.x;
            if (attackTimer > child.y) attackTimer = child.y;
            if (animFrame2 < child.x + child.width) animFrame2 = child.x + child.width;
            if (ageCounter < child.y + child.height) ageCounter = child.y + child.height;
        }
    }

    private static void paintScene() {
        paintNode(nodes[0]);
    }

    private static int createNode(int parentId, int index, int x, int y, int w, int h, boolean flag) {
        Sequence node = createWidget(parentId, index);
        node.x = x;
        node.y = y;
        node.width = w;
        node.height = h;
        if (flag) node.flags |= 64;
        return node.id;
    }

    private static int createNamedNode(int parentId, int index, String name, int x, int y, int w, int h) {
        int id = createNode(parentId, index, x, y, w, h, true);
        setNodeName(id, name);
        addFlag(id, 128);
        addFlag(id, 2048);
        addFlag(id, 4096);
        return id;
    }

    private static boolean isTextureType(int nodeId) {
        int state = getNodeState(nodeId);
        // Only states 4 and 5 count.
        return state == 5 || state == 4;
    }

    /**
     * Bounds are in whole units and land in params 8 to 11 in the order maxY, minY, maxX, minX.
     * Integer.MIN_VALUE or Integer.MAX_VALUE disables a side.
     */
    private static void setBounds2(int nodeId, int minY, int minX, int maxY, int maxX) {
        Sequence node = nodes[findNodeIndex(nodeId)];
        initAnimTracks(node);
        node.params[8] = maxY;
        node.params[10] = maxX;
        node.params[9] = minY;
        node.params[11] = minX;
    }

    private static boolean isValidNode(int nodeId) {
        return findNodeIndex(nodeId) != -1;
    }

    private static int getState() {
        return chapter;
    }

    private static void setNodeProperty(int nodeId, int index, int value) {
        // the 0x8000 bit marks a value given in whole units, stored shifted by 10
        if ((index & 0x8000) != 0) {
            index &= ~0x8000;
            value <<= 10;
        }
        Sequence node = nodes[findNodeIndex(nodeId)];
        initAnimTracks(node);
        node.params[index] = value;
    }

    private static int getNodeProperty(int nodeId, int index) {
        Sequence node = nodes[findNodeIndex(nodeId)];
        initAnimTracks(node);
        if ((index & 0x8000) != 0) {
            // The arithmetic shift rounds down, so 1500 reads as 1 and -1 reads as -1.
            return node.params[index & ~0x8000] >> 10;
        }
        return node.params[index];
    }

    /**
     * Returns the fixed-point push that brings x back inside the bounds, or 0 when it is already
     * inside. For example, minX 5 is 5120, so x 4000 gives 1120. Bounds must stay within about
     * ±2097151 so the shift by 10 does not overflow.
     */
    private static int clampX(Sequence node2, int x) {
        Sequence node = node2;
        int forceX = 0;
        if (node.params != null) {
            int minX = node.params[11];
            int maxX = node.params[10];
            if (x < (minX << 10) && minX != Integer.MIN_VALUE) {
                forceX = (minX << 10) - x;
            }
            // When both checks hit, the max bound wins.
            if (x > (maxX << 10) && maxX != Integer.MAX_VALUE) {
                forceX = (maxX << 10) - x;
            }
        }
        return forceX;
    }

    /**
     * Same rule as clampX, using params 9 and 8.
     */
    private static int clampY(Sequence node2, int y) {
        Sequence node = node2;
        int forceY = 0;
        if (node.params != null) {
            int minY = node.params[9];
            int maxY = node.params[8];
            if (y < (minY << 10) && minY != Integer.MIN_VALUE) {
                forceY = (minY << 10) - y;
            }
            if (y > (maxY << 10) && maxY != Integer.MAX_VALUE) {
                forceY = (maxY << 10) - y;
            }
        }
        return forceY;
    }
}
