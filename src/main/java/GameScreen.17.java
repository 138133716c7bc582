import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] lookupTable;
    private static int gameState;
    private static byte[] resourceData = new byte[199418];
    private static int loadStep = 0;
    private static int loadProgress = 0;
    private static int gameSpeed = 1;
    private static int pendingState = -1;
    private static int screenWidth;
    private static int screenHeight;
    private static int viewX;
    private static int viewY;
    private static int cursorX;
    private static int cursorY;
    private static int keyStates;
    private static int keysPressed;
    private static int menuIndex;
    private static int menuCount;
    private static int dialogState;
    private static int tickCount;
    private static int score;
    private static int levelIndex;
    private static int turnCounter;
    private static int randomSeed;
    private static short[] savedPaths = new short[1800];
    private static boolean paused;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean repaintNeeded;
    private static boolean gameOver;
    private static byte[] levelData;
    private static int[] entityValues;
    private static byte[] mapFlags;
    // Per entity: 20 waypoints of (arrival time, x, y); a time of -1 marks a free slot.
    private static short[] entityPaths;
    // Entities waiting in line, in order; 0 marks a free slot.
    private static byte[] queueSlots;
    private static int mapWidth;
    private static int mapHeight;
    private static int nodeCapacity;
    private static int[] tileMap;
    private static int[] tileParams;
    private static int exitColumn;
    private static int exitRow;
    private static int servedCount;
    private static byte[] openedBits;
    /**
     * One bit per cell, with the same offset of 2 columns and 2 rows as openedBits.
     */
    private static byte[] blockedBits;
    // Search nodes, 6 shorts each: cost, estimated total, x, y, parent, next in list.
    private static short[] nodes;
    private static int freeNodeHead;
    private static int openListHead;
    private static int goalX;
    private static int goalY;
    private static int pathStartTime;
    private static int nodesOpened;
    private static int nodesExpanded;
    private static int nodesImproved;
    private static int bitsStride;
    private static int selectionTimer;
    private static int heldEntity;
    private static int hoverEntity;
    private static int leaderEntity;
    private static int followerEntity;
    private static int draggedEntity;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragX;
    private static int dragY;
    private static short[] schedule;
    private static boolean[] typeGroups;

    /**
     * Manhattan distance times 10. For example, the goal (5,3) seen from (2,1) gives (3 + 2) * 10
     * = 50.
     */
    private static int heuristic(int x, int y) {
        return (abs(goalX - x) + abs(goalY - y)) * 10;
    }

    private static void findPath(int entity, int fromX, int fromY, int toX, int toY, int startTime) {
        int isGuest = getEntityValue(entity, 0) >= 5 ? 1 : 0;
        int length = blockedBits.length;
        for (int i = 0; i < length; i++) {
            blockedBits[i] = 0;
        }
        // Block the row above the map except the exit column.
        for (int row = -1; row <= -1; row++) {
            for (int col = 0; col < mapWidth; col++) {
                if (col != exitColumn) {
                    blockArea(col, row, 1, 1);
                }
            }
        }
        for (int row = -1; row < mapHeight; row++) {
            // The column just right of the map stays blocked except at exitRow, and only on level
            // types 3 and 4.
            if (row != exitRow || getLevelType() != 3 && getLevelType() != 4) {
                blockArea(mapWidth, row, 1, 1);
            }
        }
        if (getLevelType() == 7) {
            blockArea(exitColumn - 2, 0, 2, 4);
        }
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                int tile;
                int floor;
                // Tile bits 8..15 hold the floor code and bits 16..23 hold the object index. Floor
                // codes 1..6 and 11..16 block a three-cell row around the tile, and up to two
                // cells at a map edge.
                if ((floor = (tile = tileMap[col + row * mapWidth]) >> 8 & 0xff) > 0 && floor <= 32) {
                    if (floor >= 1 && floor <= 6 || floor >= 11 && floor <= 16) {
                        blockArea(col - 1, row, 3, 1);
                        if (col <= 2) {
                            blockArea(0, row, 2, 1);
                        }
                        if (col >= mapWidth - 2) {
                            blockArea(mapWidth - 2, row, 2, 1);
                        }
                    } else if (floor == 9) {
                        blockArea(col - 1, row, 3, 1);
                    }
                }
                int object;
                // Each listed object id blocks a fixed footprint anchored to its tile. Most
                // footprints reach upward into lower row numbers.
                if ((object = tile >> 16 & 0xff) > 0 && object <= tileParams[5]) {
                    int objectId;
                    if ((objectId = object + tileParams[4] - 1) == 16738050) {
                        blockArea(col - 1, row - 6, 6, 8);
                    } else if (objectId == 16738049) {
                        blockArea(col - 1, row - 2, 10, 1);
                        blockArea(col + 1, row - 1, 8, 1);
                    } else if (objectId == 16738052) {
                        blockArea(col - 1, row - 2, 12, 1);
                        blockArea(col + 1, row - 1, 4, 1);
                    } else if (objectId == 16738053) {
                        blockArea(col, row - 1, 8, 1);
                    } else if (objectId == 16738054) {
                        blockArea(col - 1, row - 2, 10, 1);
                    } else if (objectId == 16738055) {
                        blockArea(col - 1, row - 5, 3, 7);
                    } else if (objectId == 16738056) {
                        blockArea(col - 1, row - 3, 11, 1);
                    } else if (objectId == 16738057) {
                        blockArea(col - 1, row - 7, 3, 8);
                    } else if (objectId == 16738064) {
                        blockArea(col - 1, row - 3, 12, 1);
                    } else if (objectId == 16738065) {
                        blockArea(col - 1, row - 7, 3, 8);
                    } else if (objectId == 16738066) {
                        blockArea(col - 1, row - 3, 12, 1);
                    } else if (objectId == 16738067) {
                        blockArea(col, row - 6, 2, 7);
                    } else if (objectId == 16738068) {
                        blockArea(col - 1, row - 3, 12, 1);
                    } else if (objectId == 16738069) {
                        blockArea(col - 1, row - 5, 3, 6);
                    } else if (objectId == 16738070) {
                        blockArea(col - 1, row - 3, 12, 1);
                    } else if (objectId == 16738071) {
                        blockArea(col - 1, row - 4, 3, 5);
                    } else if (objectId == 16738072) {
                        blockArea(col - 1, row - 3, 12, 1);
                    } else if (objectId == 16738073) {
                        blockArea(col - 1, row - 6, 3, 7);
                    } else if (objectId == 16738080) {
                        blockArea(col - 1, row - 4, 12, 2);
                    } else if (objectId == 16738081) {
                        blockArea(col, row - 6, 2, 7);
                    }
                }
            }
        }
        blockOtherEntities(entity);
        // Blocking is rebuilt even when start equals goal, but no search runs and no waypoint is
        // written.
        if (fromX == toX && fromY == toY) {
            return;
        }
        int openedLength = openedBits.length;
        for (int i = 0; i < openedLength; i++) {
            openedBits[i] = 0;
        }
        // Chain all nodes into the free list.
        int capacity = nodeCapacity;
        for (int i = 0; i < capacity; i++) {
            nodes[i * 6 + 5] = (short) (i == capacity - 1 ? -1 : i + 1);
        }
        freeNodeHead = 0;
        openListHead = -1;
        goalX = toX;
        goalY = toY;
        pathStartTime = startTime;
        nodesOpened = 0;
        nodesExpanded = 0;
        nodesImproved = 0;
        openNode(fromX, fromY, -1, 0);
        while (openListHead != -1) {
            int current = openListHead;
            if (openListHead != -1) {
                openListHead = nodes[openListHead * 6 + 5];
            }
            nodesExpanded++;
            short cost = nodes[current * 6];
            short x = nodes[current * 6 + 2];
            short y = nodes[current * 6 + 3];
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int nextX = x + dx;
                    int nextY = y + dy;
                    // The search area is columns 0 to mapWidth inclusive and rows -2 to mapHeight
                    // - 1. The extra column and rows outside the map are reachable only where they
                    // were left unblocked above.
                    if (nextX >= 0 && nextX < mapWidth + 1 && nextY >= -2 && nextY < mapHeight) {
                        // Bit index is (y + 2) * bitsStride + x + 2, so rows down to -2 and the
                        // column at mapWidth stay non-negative. For example, (0, -2) maps to bit
                        // 2. bitsStride must cover mapWidth plus the offset.
                        int blockedBit = (nextY + 2) * bitsStride + nextX + 2;
                        if ((blockedBits[blockedBit >> 3] & 1 << (blockedBit & 7)) == 0) {
                            int openedBit = (nextY + 2) * bitsStride + nextX + 2;
                            if ((openedBits[openedBit >> 3] & 1 << (openedBit & 7)) == 0) {
                                int node = openNode(nextX, nextY, current, cost + stepCost(dx, dy));
                                nodesOpened++;
                                // The search stops as soon as the goal cell is opened, not when it
                                // is expanded. The route is therefore the first one reached, not
                                // one proven cheapest.
                                if (nextX == toX && nextY == toY) {
                                    // Reverse the parent links so they lead from the start to the goal.
                                    int following = -1;
                                    short parent;
                                    for (int n = node; n >= 0; n = parent) {
                                        parent = nodes[n * 6 + 4];
                                        nodes[n * 6 + 4] = (short) following;
                                        following = n;
                                    }
                                    // Waypoints are walked from node 0 because the start node is
                                    // always the first one taken from a freshly chained free list.
                                    // After the reversal, parent links point forward, so the walk
                                    // runs from start to goal.
                                    short step = 0;
                                    int time = pathStartTime;
                                    short lastX = -100;
                                    short lastY = -100;
                                    do {
                                        short stepX = nodes[step * 6 + 2];
                                        short stepY = nodes[step * 6 + 3];
                                        if (lastX != -100 && lastY != -100) {
                                            // A diagonal step (one column and one row) costs 210
                                            // time units and a straight step costs 150. The start
                                            // waypoint gets pathStartTime unchanged.
                                            if (abs(stepX - lastX) + abs(stepY - lastY) == 2) {
                                                time += 210;
                                            } else {
                                                time += 150;
                                            }
                                        }
                                        lastX = stepX;
                                        lastY = stepY;
                                        // Time is scaled by 100 over entity value 8, which must
                                        // not be zero. For example, 360 units with a value of 120
                                        // gives an arrival of 300.
                                        int arrival = time * 100 / getEntityValue(entity, 8);
                                        int slot = (entity - 1) * 3 * 20;
                                        short prevX = -1;
                                        short prevY = -1;
                                        int prevDx = 0;
                                        int prevDy = 0;
                                        int index = 0;
                                        // New waypoints are appended after any existing ones, and
                                        // findPath never clears them. When all 20 slots of this
                                        // entity are taken, the waypoint is dropped.
                                        while (index < 20) {
                                            boolean free = entityPaths[slot] == -1;
                                            short pointX = free ? stepX : entityPaths[slot + 1];
                                            short pointY = free ? stepY : entityPaths[slot + 2];
                                            int segmentDx = index > 0 ? pointX - prevX : 0;
                                            int segmentDy = index > 0 ? pointY - prevY : 0;
                                            if (!free) {
                                                prevX = pointX;
                                                prevY = pointY;
                                                prevDx = segmentDx;
                                                prevDy = segmentDy;
                                                slot += 3;
                                                index++;
                                                continue;
                                            }
                                            // Same direction as the last segment: extend it instead of adding a waypoint.
                                            if (index > 0 && sign(prevDx) == sign(segmentDx) && sign(prevDy) == sign(segmentDy)) {
                                                slot -= 3;
                                            }
                                            entityPaths[slot] = (short) arrival;
                                            entityPaths[slot + 1] = stepX;
                                            entityPaths[slot + 2] = stepY;
                                            break;
                                        }
                                    } while ((step = nodes[step * 6 + 4]) != -1);
                                    if (entityPaths[(entity - 1) * 3 * 20] >= 0) {
                                        setEntityValue(entity, 15, 0);
                                    }
                                    return;
                                }
                            } else {
                                // The cell was opened before. Only nodes still in the open list
                                // can be improved; expanded nodes are no longer in it and keep
                                // their first cost.
                                int newCost = cost + stepCost(dx, dy);
                                int prev = -1;
                                int candidate = openListHead;
                                int estimate = newCost + heuristic(nextX, nextY);
                                short next;
                                for (; candidate != -1; candidate = next) {
                                    next = nodes[candidate * 6 + 5];
                                    if (nodes[candidate * 6 + 2] == nextX && nodes[candidate * 6 + 3] == nextY && estimate < nodes[candidate * 6 + 1]) {
                                        nodes[candidate * 6] = (short) newCost;
                                        nodes[candidate * 6 + 1] = (short) estimate;
                                        nodes[candidate * 6 + 4] = (short) current;
                                        nodes[candidate * 6 + 5] = -1;
                                        if (prev == -1) {
                                            openListHead = next;
                                        } else {
                                            nodes[prev * 6 + 5] = next;
                                        }
                                        // The node is unlinked and reinserted so the open list
                                        // stays sorted after its estimate drops.
                                        insertOpenNode(candidate);
                                        nodesImproved++;
                                    }
                                    prev = candidate;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Takes the head of the free list, which must not be empty. It also marks the cell as opened
     * so later visits go through the improvement path.
     */
    private static int openNode(int x, int y, int parent, int cost) {
        int node = freeNodeHead;
        freeNodeHead = nodes[freeNodeHead * 6 + 5];
        int estimate = cost + heuristic(x, y);
        nodes[node * 6] = (short) cost;
        nodes[node * 6 + 1] = (short) estimate;
        nodes[node * 6 + 2] = (short) x;
        nodes[node * 6 + 3] = (short) y;
        nodes[node * 6 + 4] = (short) parent;
        nodes[node * 6 + 5] = -1;
        insertOpenNode(node);
        int bit = (y + 2) * bitsStride + x + 2;
        openedBits[bit >> 3] |= 1 << (bit & 7);
        return node;
    }

    // Inserts a node into the open list, which is kept sorted by estimated total cost.
    private static void insertOpenNode(int node) {
        if (openListHead == -1) {
            openListHead = node;
            return;
        }
        short estimate = nodes[node * 6 + 1];
        int prev = openListHead;
        // A node whose estimate equals the head's goes in front of it. Further down, it goes after
        // nodes with an equal estimate.
        if (estimate <= nodes[prev * 6 + 1]) {
            nodes[node * 6 + 5] = (short) openListHead;
            openListHead = node;
            return;
        }
        short next = nodes[prev * 6 + 5];
        while (next != -1 && nodes[next * 6 + 1] <= estimate) {
            prev = next;
            next = nodes[prev * 6 + 5];
        }
        nodes[prev * 6 + 5] = (short) node;
        nodes[node * 6 + 5] = next;
    }

    /**
     * Zero means no entity in every selection field.
     */
    private static void resetSelection() {
        selectionTimer = 0;
        heldEntity = 0;
        hoverEntity = 0;
        leaderEntity = 0;
        followerEntity = 0;
        draggedEntity = 0;
        dragStartX = 0;
        dragStartY = 0;
        dragX = 0;
        dragY = 0;
    }

    private static boolean assignTarget(int entity, int type) {
        int current;
        // If the current object's type already belongs to the requested type's group, nothing
        // changes and the call fails.
        if ((current = getEntityValue(entity, 9)) > 0 && isTypeInGroup(type, getObjectValue(current, 0))) {
            return false;
        }
        int mode = 0;
        int target;
        if (type == 10) {
            target = findFreeObjectOfType(10);
            mode = 4;
        } else {
            int found;
            pick: {
                if (type == 7) {
                    // The queue holds at most 4 entities. When it is full, the request fails
                    // without reserving anything.
                    if (getQueueLength() != 4) {
                        for (int slot = 0; slot < 4; slot++) {
                            if (queueSlots[slot] == 0) {
                                queueSlots[slot] = (byte) entity;
                                found = findObjectOfType(7);
                                break pick;
                            }
                        }
                        found = 0;
                    } else {
                        found = 0;
                    }
                } else {
                    int nearest;
                    if (type == 1) {
                        nearest = findNearestObject(type, 0, 0);
                    } else {
                        // Entity values 2 and 3 keep 14 fractional bits, so shifting by 14 gives
                        // the tile. Type 1 is searched from the origin instead.
                        nearest = findNearestObject(type, getEntityValue(entity, 2) >> 14, getEntityValue(entity, 3) >> 14);
                    }
                    if (nearest > 0) {
                        // Object value 1 records which entity has reserved the object.
                        setObjectValue(nearest, 1, entity);
                    }
                    found = nearest;
                }
            }
            target = found;
            if (found > 0) {
                setEntityValue(entity, 9, target);
                setEntityValue(entity, 21, getEntityValue(entity, 21) & ~0x10);
                if (isTypeInGroup(1, type)) {
                    mode = 1;
                } else {
                    mode = 2;
                }
            }
        }
        if (target > 0) {
            setEntityWait(entity, 0);
            if (isEntityWaiting(entity)) {
                if (isEntityWaiting(entity)) {
                    setEntityValue(entity, 21, getEntityValue(entity, 21) & ~1);
                    onWaitEnded(entity);
                }
                servedCount++;
            }
            // Release the previously assigned object.
            if (current > 0) {
                if (getObjectValue(current, 0) == 7) {
                    for (int slot = 0; slot < 4; slot++) {
                        if (queueSlots[slot] == entity) {
                            for (; slot + 1 < 4; slot++) {
                                queueSlots[slot] = queueSlots[slot + 1];
                            }
                            queueSlots[slot] = 0;
                            break;
                        }
                    }
                } else {
                    setObjectValue(current, 1, 0);
                }
            }
            // An entity held or dragged by the player is routed directly; otherwise the whole line
            // is re-planned.
            if (type == 7 && entity != heldEntity && entity != draggedEntity) {
                lineUpQueue();
                if ((getEntityValue(entity, 21) & 0x40) == 0) {
                    setEntityValue(entity, 21, getEntityValue(entity, 21) | 0x20);
                }
            } else {
                // Object positions pack x in the high 16 bits and a signed y in the low 16 bits.
                // For example, 0x0005FFFE is x 5, y -2.
                int position = getObjectPosition(target);
                planRoute(entity, type, position >> 16, (short) position, 0);
            }
            setEntityValue(entity, 1, mode);
            setEntityValue(entity, 14, 0);
            return true;
        }
        return false;
    }

    private static void planRoute(int entity, int type, int x, int y, int startTime) {
        // Entities the player is not handling stop one row below the target, except at the queue
        // and type 10 objects. Handled ones instead go two rows lower for types 7 and 8.
        if (entity != heldEntity && entity != leaderEntity && entity != followerEntity && entity != hoverEntity && entity != draggedEntity) {
            if (type != 7 && type != 10) {
                y++;
            }
        } else {
            if (type == 7) {
                y += 2;
            }
            if (type == 8) {
                y += 2;
            }
        }
        findPath(entity, getEntityValue(entity, 2) >> 14, getEntityValue(entity, 3) >> 14, x, y, startTime);
    }

    private static void moveToAssignedObject(int entity) {
        int object;
        if ((object = getEntityValue(entity, 9)) == 0) {
            return;
        }
        int type;
        // Queue and type 10 objects are left to routing. Other assigned objects place the entity
        // directly unless the player holds or drags it.
        if ((type = getObjectValue(object, 0)) != 10 && type != 7) {
            int position = getObjectPosition(object);
            int x = position >> 16;
            int y = (short) position;
            if (entity != heldEntity && entity != draggedEntity && type == 7) {
                y = y - 2 - getQueueOffset(entity) * 3 - 2;
                x -= getQueueOffset(entity);
            }
            if (entity != heldEntity && entity != draggedEntity) {
                placeEntity(entity, x, y);
            }
        }
    }

    // Sends every queued entity to its place in the line.
    private static void lineUpQueue() {
        int position = getObjectPosition(findObjectOfType(7));
        for (int slot = 0; slot < 4; slot++) {
            if (queueSlots[slot] != 0) {
                byte queued = queueSlots[slot];
                // Slot i stands i columns left of the queue object and 2 + i rows above it. For
                // example, with the object at (10,8), slot 2 goes to (8,4).
                planRoute(queued, 7, (position >> 16) - slot, (short) position - 2 - slot, 0);
            }
        }
    }

    private static void sendToObject(int entity, int object, int startTime) {
        int type = getObjectValue(object, 0);
        int position = getObjectPosition(object);
        int x = position >> 16;
        int y = (short) position;
        // The approach cell depends on the object's group: one row up, up and right, down and
        // right, or two columns left for type 8.
        if (isTypeInGroup(2, type)) {
            y--;
        } else if (isTypeInGroup(3, type)) {
            x++;
            y--;
        } else if (!isTypeInGroup(4, type) && !isTypeInGroup(5, type) && !isTypeInGroup(6, type)) {
            if (type == 8) {
                x -= 2;
            }
        } else {
            y++;
            x++;
        }
        // Mode 3 marks an entity walking to an object for use, unlike modes 1 and 2 set on
        // assignment and mode 4 for type 10.
        setEntityValue(entity, 1, 3);
        setEntityValue(entity, 14, 0);
        planRoute(entity, type, x, y, startTime);
    }

    /**
     * Task 10 joins the queue. Tasks 0 and 11 look for a free type 10 object, and any other task
     * is ignored.
     */
    private static void assignNextTask(int entity) {
        int task;
        if ((task = getEntityValue(entity, 25)) == 10) {
            assignTarget(entity, 7);
            return;
        }
        if (task == 0 || task == 11) {
            assignTarget(entity, 10);
        }
    }

    /**
     * Work is pending while some entity of kind 5 or above has no assignment, or while one has
     * task 11.
     */
    private static boolean hasPendingWork() {
        int unassigned = 0;
        for (int entity = 1; entity <= 31; entity++) {
            int kind;
            if ((kind = getEntityValue(entity, 0)) != 0 && kind >= 5 && getEntityAssignment(entity) == 0) {
                unassigned++;
            }
        }
        if (unassigned <= 0) {
            int waiting = 0;
            for (int entity = 1; entity < 31; entity++) {
                int kind;
                if ((kind = getEntityValue(entity, 0)) != 0 && kind >= 5) {
                    if (getEntityValue(entity, 25) == 11) {
                        waiting++;
                    }
                }
            }
            if (waiting <= 0) {
                return false;
            }
        }
        return true;
    }

    private static boolean isCategoryActive(int category) {
        // Only entities the player is currently handling count toward an active category.
        if (getTaskCategory(heldEntity) != category && getTaskCategory(draggedEntity) != category && getTaskCategory(leaderEntity) != category && getTaskCategory(followerEntity) != category) {
            return false;
        }
        return true;
    }

    /**
     * The category comes from the high 16 bits of task value 25. An entity of 0 or with no task
     * gives category 0.
     */
    private static int getTaskCategory(int entity) {
        if (entity > 0) {
            int task;
            if ((task = getEntityValue(entity, 25)) > 0) {
                return getCategoryOf(task >> 16);
            }
        }
        return 0;
    }
}
