import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
		extends GameCanvas
		implements Runnable
{

	private static int[] intTable;
	private static int canvasWidth;
	private static int canvasHeight;
	private static byte[] idatTag = "IDAT".getBytes();
	private static byte[] chunkBuffer = new byte[4096];
	private static byte[] imageData = new byte[199418];
	private static byte[] imageScratch = new byte[199418];
	private static int dataOffset = 0;
	private static int dataLength = 0;
	private static int loadedImageId = -1;
	private static int requestedImageId = -1;
	private static Graphics graphics = null;
	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static boolean running;
	private static int[] counters = new int[5];
	private static int currentState;
	private static Sequence[] nodes;
	private static int[] slots;
	private static int savedNode;

	private static void setPosition(int anInt, int aVal, int bVal)
	{
		Sequence sp = nodes[findNodeIndex(anInt)];
		if (aVal != Integer.MIN_VALUE)
		{
			if  (aVal < sp.motion[9])
			{
				aVal = sp.motion[9];
			}
			if  (aVal > sp.motion[8])
			{
				aVal = sp.motion[8];
			}
			// Setting the previous position equal to the new one zeroes the speed, and any pending
			// X target is cancelled.
			sp.motion[2] = (sp.motion[0] = aVal << 10);
			sp.motion[28] = Integer.MIN_VALUE;
		}
		if (bVal != Integer.MIN_VALUE)
		{
			if (bVal < sp.motion[11])
			{
				bVal = sp.motion[11];
			}
			if (bVal > sp.motion[10])
			{
				bVal = sp.motion[10];
			}
			// Same as X: zero Y speed and drop the pending Y target.
			sp.motion[3] = (sp.motion[1] = bVal << 10);
			sp.motion[29] = Integer.MIN_VALUE;
		}
	}

	private static void setTarget(int anInt, int aGoalX, int aGoalY)
	{
		Sequence sp = nodes[findNodeIndex(anInt)];
		if (aGoalX != Integer.MIN_VALUE)
		{
			if (aGoalX < sp.motion[9])
			{
				aGoalX = sp.motion[9];
			}
			if (aGoalX > sp.motion[8])
			{
				aGoalX = sp.motion[8];
			}
			// The target is clamped to the bounds and stored in fixed point, so 12 becomes 12288.
			sp.motion[28] = (aGoalX << 10);
		}
		if (aGoalY != Integer.MIN_VALUE)
		{
			if (aGoalY < sp.motion[11])
			{
				aGoalY = sp.motion[11];
			}
			if (aGoalY > sp.motion[10])
			{
				aGoalY = sp.motion[10];
			}
			sp.motion[29] = (aGoalY << 10);
		}
	}

	private static int getFrameValue(int anInt)
	{
		Sequence sp = nodes[findNodeIndex(anInt)];
		int val = sp.motion[27];
		switch (sp.motion[21])
		{
			case 1: 
				return val;
			case 2: 
			case 3: 
				// In modes 2 and 3 the frame is a pixel coordinate; this returns it as fixed-point
				// steps of motion[24], so 48 with a step of 16 gives 3072 (3.0).
				return (val << 10) / sp.motion[24];
		}
		return 0;
	}

	// Positions and speeds are fixed point with 10 fractional bits.
	private static void updatePhysics(Sequence aNode)
	{
		if (aNode.motion != null)
		{
			int posX = aNode.motion[0];
			int posY = aNode.motion[1];
			int homeX = aNode.motion[6];
			int homeY = aNode.motion[7];
			int goalX = aNode.motion[4];
			int goalY = aNode.motion[5];
			int minX = aNode.motion[9];
			int maxX = aNode.motion[8];
			int minY = aNode.motion[11];
			int maxY = aNode.motion[10];
			int spdX = aNode.motion[2];
			int spdY = aNode.motion[3];
			int targetX = aNode.motion[28];
			int targetY = aNode.motion[29];
			int kAttr = aNode.motion[12];
			int kAttrY = aNode.motion[13];
			int kRep = aNode.motion[14];
			int kRepY = aNode.motion[15];
			int bW = aNode.motion[16];
			int bH = aNode.motion[17];
			int friction = aNode.motion[18];
			int maxVelX = aNode.motion[22];
			int maxVelY = aNode.motion[23];
			int frame = aNode.motion[27];
			int anchorX = aNode.motion[30] << 10;
			int anchorY = aNode.motion[31] << 10;
			// Flag 0x200 enables the Y link term and 0x100 the X one; a disabled axis gets no link
			// force.
			boolean aD1 = (aNode.flags & 0x200) != 0;
			boolean aD2 = (aNode.flags & 0x100) != 0;
			int homeSpdX = homeX - goalX;
			int homeSpdY = homeY - goalY;
			int linkX = linkDeltaX(aNode, posX);
			int linkY = linkDeltaY(aNode, posY);
			if (!aD1) {
				linkY = 0;
			}
			if (!aD2) {
				linkX = 0;
			}
			int kAttrSpdX = posX - spdX;
			int kAttrSpdY = posY - spdY;
			long linkForceY = kRepY * linkY;
			long homeForceY = kAttrY * homeSpdY;
			long linkForceX = kRep * linkX;
			long homeForceX = kAttr * homeSpdX;
			int snapMode = aNode.motion[21];
			int velX = 0;
			int velY = 0;
			if (snapMode != 0) {
				int relY = aNode.motion[26];
				int relX = aNode.motion[25];
				int signX = kAttrSpdX == 0 ? 0 : kAttrSpdX < 0 ? -1 : 1;
				int signY = kAttrSpdY == 0 ? 0 : kAttrSpdY < 0 ? -1 : 1;
				long overX = kAttrSpdX - (long) signX * bW;
				long overY = kAttrSpdY - (long) signY * bH;
				long tmpRelX = signX * (overX * overX / bW) >> 1;
				long tmpRelY = signY * (overY * overY / bH) >> 1;
				int extraVelX = 0;
				int extraVelY = 0;
				// The anchor pull is a constant motion[32] or motion[33] pixels per tick toward
				// the anchor, or zero when exactly on it.
				if (posX - anchorX > 0) {
					extraVelX = -aNode.motion[32] << 10;
				}
				if (posX - anchorX < 0) {
					extraVelX = aNode.motion[32] << 10;
				}
				if (posY - anchorY > 0) {
					extraVelY = -aNode.motion[33] << 10;
				}
				if (posY - anchorY < 0) {
					extraVelY = aNode.motion[33] << 10;
				}
				if (snapMode == 1)
				{
					int xpx = (relX << 10) - (int) tmpRelX;
					int ypy = (relY << 10) - (int) tmpRelY;

					int index = aNode.motion[24];
					// Shift binds looser than addition, so the sum is taken before converting to
					// pixels.
					int xIndex = findChildNear(aNode.id, extraVelX + xpx >> 10, extraVelY + ypy >> 10, index);
					int nextIndex = findChildNear(aNode.id, (extraVelX >> 10) + relX, (extraVelY >> 10) + relY, index);
					if ((xIndex != -1) && (nextIndex != -1))
					{
						if (xIndex == nextIndex)
						{
							Sequence sq = nodes[findNodeIndex(xIndex)];
							if (frame != nextIndex)
							{
								setSlot(0, xIndex);
								aNode.motion[27] = xIndex;

								applySpriteFlags(aNode.id, 65536);
								frame = nextIndex;
							}
							if ((aNode.state == 0) || (aNode.state == 1))
							{
								int locX = (posX >> 10) + sq.offsetX;
								int locY = (posY >> 10) + sq.offsetY;
								// Bits of motion[24] move the reference point: 0x1 to horizontal
								// centre, 0x8 to right edge, 0x2 to vertical centre, 0x20 to
								// bottom.
								if ((index & 0x1) != 0) {
									locX += (sq.width >> 1);
								}
								if ((index & 0x8) != 0) {
									locX += sq.width;
								}
								if ((index & 0x2) != 0) {
									locY += (sq.height >> 1);
								}
								if ((index & 0x20) != 0) {
									locY += sq.height;
								}
								// Parsed as (relX - locX) << 10: the pixel gap becomes a
								// fixed-point pull.
								velX = relX - locX << 10;
								velY = relY - locY << 10;
							}
						}
					}
				}
				if ((snapMode == 2) || (snapMode == 3))
				{
					int index = aNode.motion[24];
					if (snapMode == 2)
					{
						int tempX = roundToMultiple(extraVelX + posX, index);
						int resultX = roundToMultiple(extraVelX + posX, index);
						if (tempX >> 10 < minX) {
							tempX = minX << 10;
						}
						if (resultX >> 10 < minX) {
							resultX = minX << 10;
						}
						if (tempX >> 10 > maxX) {
							tempX = maxX << 10;
						}
						if (resultX >> 10 > maxX) {
							resultX = maxX << 10;
						}
						// Adding 512 (half of 1024) rounds to the nearest pixel, so 5720 gives 6.
						if (frame != tempX + 512 >> 10)
						{
							// Adding index / 2 before dividing rounds to the nearest multiple of
							// index.
							setSlot(0, (tempX + index / 2) / index);

							applySpriteFlags(aNode.id, 65536);
							frame = tempX + 512 >> 10;
						}
						if ((tempX == resultX) && ((aNode.state == 0) || (aNode.state == 1)))
						{
							velX = tempX - posX;
						}
					}
					if (snapMode == 3)
					{
						int tempY = roundToMultiple(extraVelY + posY + (int) tmpRelY, index);
						int resultY = roundToMultiple(extraVelY + posY, index);
						if (tempY >> 10 < minY) {
							tempY = minY << 10;
						}
						if (resultY >> 10 < minY) {
							resultY = minY << 10;
						}
						if (tempY >> 10 > maxY) {
							tempY = maxY << 10;
						}
						if (resultY >> 10 > maxY) {
							resultY = maxY << 10;
						}
						if (frame != tempY >> 10)
						{
							setSlot(0, tempY / index);
							applySpriteFlags(aNode.id, 65536);
							frame = tempY >> 10;
						}
						if ((tempY == resultY) && ((aNode.state == 0) || (aNode.state == 1)))
						{
							velY = tempY - posY;
						}
					}
				}
			}
			int distX = 0;
			int distY = 0;
			if (targetX != Integer.MIN_VALUE)
			{
				distX = targetX - posX;
				// Arithmetic shift makes this true only for 0 <= distX < 1024, so the target
				// clears once reached from below within one pixel.
				if (distX >> 10 == 0) {
					aNode.motion[28] = Integer.MIN_VALUE;
				}
			}
			if (targetY != Integer.MIN_VALUE)
			{
				distY = targetY - posY;
				if (distY >> 10 == 0) {
					aNode.motion[29] = Integer.MIN_VALUE;
				}
			}
			// While a target is pending, it replaces the snap pull on that axis.
			if (distX != 0) {
				velX = 0;
			}
			if (distY != 0) {
				velY = 0;
			}
			long tmpVX = maxVelX * velX;
			long tmpVY = maxVelY * velY;
			long tmpFx1fin = maxVelX * distX;
			long tmpFy1fin = maxVelY * distY;
			int forceX = (int) (homeForceX + linkForceX + tmpVX + tmpFx1fin >> 10);

			int forceY = (int) (homeForceY + linkForceY + tmpVY + tmpFy1fin >> 10);

			// Forces are capped at 35 times motion[19] or motion[20] per tick.
			int generalVelX = 35 * aNode.motion[19];
			int generalVelY = 35 * aNode.motion[20];
			if (forceX < -generalVelX) {
				forceX = -generalVelX;
			} else if (forceX > generalVelX) {
				forceX = generalVelX;
			}
			if (forceY < -generalVelY) {
				forceY = -generalVelY;
			} else if (forceY > generalVelY) {
				forceY = generalVelY;
			}
			int forceXT = forceX + kAttrSpdX;
			int forceYT = forceY + kAttrSpdY;

			int tmpBW = bW;
			int tmpBH = bH;
			if ((linkX != 0) || (homeSpdX != 0)) {
				tmpBW = bW * friction;
			}
			if ((linkY != 0) || (homeSpdY != 0)) {
				tmpBH = bH * friction;
			}
			// brake towards zero, never past it
			int tmpRX = tmpBW * -(forceXT == 0 ? 0 : forceXT < 0 ? -1 : 1);

			int tmpRY = tmpBH * -(forceYT == 0 ? 0 : forceYT < 0 ? -1 : 1);
			if ((tmpRX < 0 ? -tmpRX : tmpRX) > (forceXT < 0 ? -forceXT : forceXT)) {
				tmpRX = -forceXT;
			}
			if ((tmpRY < 0 ? -tmpRY : tmpRY) > (forceYT < 0 ? -forceYT : forceYT)) {
				tmpRY = -forceYT;
			}
			forceXT += tmpRX;
			forceYT += tmpRY;

			// This is the force sum divided by the sum of the active coefficients, an estimate of
			// the remaining distance.
			int tmpForceY = (int) ((tmpFy1fin + tmpVY + linkForceY + homeForceY)
					/ ((linkY != 0 ? kRepY : 0) + kAttrY + (velY != 0 ? maxVelY : 0) + (distY != 0 ? maxVelY : 0)));
			int pendingY = forceYT + (forceY >> 1);
			int absPendingY;
			// When the step heads the same way as that estimate but is larger, both terms are
			// scaled by |estimate| / |step| and halved.
			if (forceY != 0
					&& (pendingY == 0 ? 0 : pendingY < 0 ? -1 : 1) == (tmpForceY == 0 ? 0 : tmpForceY < 0 ? -1 : 1)
					&& (tmpForceY < 0 ? -tmpForceY : tmpForceY) < (pendingY < 0 ? -pendingY : pendingY)
					&& (absPendingY = pendingY < 0 ? -pendingY : pendingY) > 0)
			{
				int tmpRycw = tmpForceY < 0 ? -tmpForceY : tmpForceY;
				forceY = (int) (((long) (int) ((long) tmpRycw * forceY >> 10) << 10) / absPendingY) >> 1;
				forceYT = (int) (((long) (int) ((long) tmpRycw * forceYT >> 10) << 10) / absPendingY) >> 1;
			}
			int tmpForceX = (int) ((tmpFx1fin + tmpVX + linkForceX + homeForceX)
					/ ((linkX != 0 ? kRep : 0) + kAttr + (velX != 0 ? maxVelX : 0) + (distX != 0 ? maxVelX : 0)));
			int pendingX = forceXT + (forceX >> 1);
			int absPendingX;
			if (forceX != 0
					&& (pendingX == 0 ? 0 : pendingX < 0 ? -1 : 1) == (tmpForceX == 0 ? 0 : tmpForceX < 0 ? -1 : 1)
					&& (tmpForceX < 0 ? -tmpForceX : tmpForceX) < (pendingX < 0 ? -pendingX : pendingX)
					&& (absPendingX = pendingX < 0 ? -pendingX : pendingX) > 0)
			{
				int tmpRycw2 = tmpForceX < 0 ? -tmpForceX : tmpForceX;
				forceX = (int) (((long) (int) ((long) tmpRycw2 * forceX >> 10) << 10) / absPendingX) >> 1;
				forceXT = (int) (((long) (int) ((long) tmpRycw2 * forceXT >> 10) << 10) / absPendingX) >> 1;
			}
			if (forceXT < -generalVelX) {
				forceXT = -generalVelX;
			} else if (forceXT > generalVelX) {
				forceXT = generalVelX;
			}
			if (forceYT < -generalVelY) {
				forceYT = -generalVelY;
			} else if (forceYT > generalVelY) {
				forceYT = generalVelY;
			}
			// The step is the braked speed plus half of this tick's force.
			int xSpd = forceXT + (forceX >> 1);
			int ySpd = forceYT + (forceY >> 1);

			aNode.motion[34] = xSpd;
			aNode.motion[35] = ySpd;
			int newX = posX + xSpd;
			int newY = posY + ySpd;

			// The old position must become the previous one before the new one is written, or next
			// tick's speed would be lost.
			aNode.motion[2] = posX;
			aNode.motion[3] = posY;
			aNode.motion[6] = homeX;
			aNode.motion[7] = homeY;
			aNode.motion[0] = newX;
			aNode.motion[1] = newY;
			aNode.motion[27] = frame;
		}
		// Children are updated after their parent, even when the parent itself has no motion.
		for (int j2 = 0; j2 < aNode.childCount; j2++) {
			updatePhysics(nodes[findNodeIndex(aNode.children[j2])]);
		}
	}

	private static int getOffsetX(int anInt) {
		// The last per-tick step in fixed point, set by updatePhysics.
		return nodes[findNodeIndex(anInt)].motion[34];
	}

	private static int getOffsetY(int anInt) {
		return nodes[findNodeIndex(anInt)].motion[35];
	}

	/**
	 * The argument is unused; the state always becomes 1. The call does nothing if already in
	 * state 1, and otherwise selects the saved node, or node 0 if none is saved.
	 */
	private static void changeState(int aState)
	{
		if (1 != currentState)
		{
			int lastState = currentState;
			currentState = 1;
			if (savedNode != -1) {
				selectNode(savedNode);
			} else {
				selectNode(0);
			}
			if (lastState == 1) {
				selectNode(-1);
			}
		}
	}

	private static void setSlot(int anInt, int aVal) {
		slots[anInt] = aVal;
	}

	private static boolean isActive(int anInt) {
		// Only nodes with a motion array take part in updatePhysics.
		if (nodes[findNodeIndex(anInt)].motion != null) {
			return true;
		}
		return false;
	}

	private static int getSlot(int anInt) {
		return slots[anInt];
	}
}
