import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// Scene drawing: camera bounds, the isometric map layers, the card panel and the top band.
public final class GameScreen extends GameCanvas implements Runnable {

	private static int[] colors = null;

	private static int lastHit = 0;

	private static int playerX = 0;

	private static byte[] iendType = "IEND".getBytes();

	private static byte[] idatChunkType = "IDAT".getBytes();

	private static byte[] inflateBuffer = new byte[4096];

	private static int lastProgress = 0;

	private static int clipY = 0;

	private static int clipH2 = 0;

	private static int scrollY = 0;

	private static int playerY = 0;

	private static int drawX2 = 0;

	private static int playerDir = 0;

	private static int gameState = 0;

	private static int nextGameState = 0;

	private static int frameCount = 0;

	private static int cursorIndex = 0;

	private static int fontSize = 0;

	private static byte[] flagBytes = null;

	private static int footHeight = 0;

	private static String[] labels = new String[429];

	private static Graphics screenGraphics = null;

	private static int clipHeight = 0;

	private static int frameIndex = 0;

	private static int cursorSpace = 0;

	private static int scrollX = 0;

	private static boolean isPaused = false;

	private static int[] readLimits = null;

	private static int labelBoxX = 0;

	private static int padHeight = 0;

	private static int lastIncome = 0;

	private static int frameDelta = 0;

	private static String[] gameMenuElements = null;

	private static int cursorX = 0;

	private static int cursorX2 = 0;

	private static int cursorY = 0;

	private static int animPhase = 0;

	private static int animPhase2 = 0;

	private static String tmpStr = null;

	private static int[] attrSlots = null;

	private static int[] frameOffsets = null;

	private static int[] colorTable2 = null;

	private static int idleTicks = 0;

	private static int clipH = 0;

	private static int animStep = 0;

	private static int[] cameraPos = null;

	private static int[] cameraOffset = null;

	private static int[] mapFlagsB = null;

	private static int[] boundsSize = null;

	private static int[] labelOffset = null;

	private static boolean dialogOpen2 = false;

	private static int[] cardOffset = null;

	private static short[] buildQueue = null;

	private static int[] cardColor = null;

	private static int[] itemIds = null;

	private static int[] morphSteps = null;

	private static int mapWidth2 = 0;

	private static int mapHeight = 0;

	private static int[] tileGrid = null;

	private static int[] colorsC = null;

	private static int bossHealth = 0;

	private static int bonusCount2 = 0;

	private static int bonusTimer = 0;

	private static byte[] iconData = null;

	private static int activeTeam = 0;

	private static byte[] commandData = null;

	private static int[] colorMap = null;

	private static byte[] elapsedTime = null;

	private static int[] iconCoords = null;

	private static int selectedSlot = 0;

	private static int cardType2 = 0;

	private static int cardLevel = 0;

	private static int cardColor2 = 0;

	private static int paletteIndex = 0;

	private static int cardBgSecond = 0;

	private static int tmc3Direction = 0;

	private static int lastTMC3Line = 0;

	private static int ringColorCount = 0;

	private static boolean hasTitle = false;

	private static int halfWidth = 0;

	private static int halfHeight = 0;

	private static int layoutW = 0;

	private static String statusText4 = null;

	private static int cursorCol = 0;

	private static int cursorRow = 0;

	private static int blinkState = 0;

	private static int[] cardValues = null;

	private static boolean tutorialMode = false;

	private static String statusText = null;

	private static int highlightIndex = 0;

	private static boolean isMenuAnimating = false;

	private static short[] cosTable = null;

	private static boolean compactLayout = false;

	private static int coinReserve = 0;

	private static void computeLayout()
	{
		boundsSize[0]=0;
		if(topIsMenu()&&peekState()!=7)
		{
			boundsSize[1]=getMenuWidth()+7;
		}
		else
		{
			boundsSize[1]=getMenuHeight()+7;
		}
		boundsSize[2]=176;
		// The map area is whatever the 176x220 screen leaves below the top band. For example, a
		// band width of 13 gives boundsSize[1]=20 and a map height of 200.
		boundsSize[3]=220-boundsSize[1];
		
		mapFlagsB[0]=boundsSize[2];
		mapFlagsB[1]=boundsSize[3];
		
		if(peekState()==5&&bossHealth==1&&activeTeam>0)
		{
			int objX=getSlotField(activeTeam,2);
			int objY=getSlotField(activeTeam,3);
			// Fixed-point (14 fractional bits) form of the cell projection used throughout: screen
			// x = (mapHeight-1-y) + x*y/12 + x*9 and screen y = y*10-3. The shift by 14 turns the
			// result back into whole pixels.
			cameraPos[0]=(((mapHeight<<14)-(1<<14)-objY)+(fixedMul(objX,objY)/12)+(objX*9)) >> 14;
			cameraPos[1]=(objY*10-(3<<14)) >> 14;
			cameraPos[2]=0;
			cameraPos[3]=2;
			
			cameraPos[0]+=(cameraPos[2]*9+(1<<0)-1)>>1;
			cameraPos[1]-=(cameraPos[3]*10)>>1;
		}
		else
		{
			if(dialogOpen2)
			{
				int curX=cursorCol;
				int curY=cursorRow;
				// Clamped so the camera target is always a real cell, even when the cursor is off
				// the map.
				int clampX=clamp(curX,0,mapWidth2-1);
				int clampY=clamp(curY,0,(mapHeight-1));
				// Example with mapHeight 10 and cell (2,3): (9-3) + 6/12 + 18 = 24 across, and
				// 3*10-3 = 27 down.
				cameraPos[0]=(((mapHeight-1)-clampY)+(clampX*clampY)/12)+(clampX*9);
				cameraPos[1]=clampY*10-3;
				
				// Moves the target about half a cell step (9 across, 10 down) toward the middle of
				// the cell.
				cameraPos[0]+=4;
				cameraPos[1]-=5;
				
				cameraPos[2]=1;
				cameraPos[3]=1;
			}
		}
		resolveOverlap(cameraPos,cardValues,mapFlagsB,1);
		resolveOverlap(cameraPos,null,mapFlagsB,0);
	}
	
	private static void computeTextOffset()
	{
		int offX=((mapHeight-1)-cursorRow+(cursorCol*cursorRow)/12+(cursorCol*9)+5);
		int offY=cursorRow*10-5-3;
		
		int slot;
		int kind;
		if((slot=findSlotAt(cursorCol,cursorRow))>0)
		{
			// Only kinds 27 to 30 get the shift, and the outer tests never exclude them, so the
			// label moves one row (10) lower.
			if((((kind=getStat(slot,0))!=7)&&(kind!=8))&&(((kind<17)||(kind>20))))
			{
				if(((kind>=27)&&(kind<=30)))
				{
					offY+=10;
				}
			}
		}
		labelOffset[0]=offX;
		labelOffset[1]=offY;
	}
	private static void drawScene() {
		for (int pass = 0; pass < 1; pass++) {
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 176, 220);
			// Marks every third cardOffset entry free (indices 0 to 87), so the array needs at
			// least 88 entries.
			for (int ii = 0, x = 0; ii < 30; ii++, x += 3) {
				cardOffset[x] = -1;
			}

			drawSelectionFrame();
			
			if(!((getStageIndex()==2)||(getStageIndex()==3)||(getStageIndex()==4)))
			{
				for(int i=-2;i<0;i++)
				{
					drawMarkers(i);
				}
			}
			
			// This icon kind is held back from layer 0 and drawn in layer 2 instead, so it lands
			// above the layer-2 frames.
			int ti = colorsC[11] - colorsC[4] + 1;

			boolean menu_flag=topIsMenu();
			if(getStageIndex() ==1)
			{
				drawFrame(797 + 789, -(cameraOffset[0]) - 10, -(cameraOffset[1]) - 64, 20, 0);
			}
			else if(getStageIndex() ==2)
			{
				drawFrame(797 + 791, -(cameraOffset[0]) - 10, - (cameraOffset[1]) - 64, 20, 0);
			}
			else if(getStageIndex() ==3)
			{
				drawFrame(797 + 794, -(cameraOffset[0]) - 10, -(cameraOffset[1]) - 64, 20, 0);
			}
			else if(getStageIndex() ==4)
			{
				drawFrame(797 + 796, -(cameraOffset[0]) - 10, -(cameraOffset[1]) - 64, 20, 0);
			}
			else if(getStageIndex() ==5)
			{
				drawFrame(797 + 798, -(cameraOffset[0]) - 10, -(cameraOffset[1]) - 64, 20, 0);
			}
			else if(getStageIndex() ==6)
			{
				drawFrame(797 + 800, -(cameraOffset[0]) - 10, -(cameraOffset[1]) - 64, 20, 0);
			}
			else if(getStageIndex() ==7)
			{
				drawFrame(797 + 802, -(cameraOffset[0]) - 10, -(cameraOffset[1]) - 64, 20, 0);
			}
			else if(getStageIndex() ==8)
			{
				drawFrame(797 + 804, -(cameraOffset[0]) - 10, -(cameraOffset[1]) - 64, 20, 0);
			}
			else if(getStageIndex() ==9)
			{
				drawFrame(797 + 806, -(cameraOffset[0]) - 10, -(cameraOffset[1]) - 64, 20, 0);
			}
			else if(getStageIndex() ==10)
			{
				drawFrame(797 + 808, -(cameraOffset[0]) - 10, -(cameraOffset[1]) - 64, 20, 0);
			}
			if(getStageIndex() ==2)
			{
				// Army 0 is drawn before army 1, so army 1 units always overlap army 0 units.
				for(int time_army=0;time_army<2;time_army++)
				{
					int army_flag=time_army;
					for(int i=1;i<=31;i++)
					{
						int kind;
						if(((kind=getSlotField(i,0))!=0)&&(getSlotField(i,10)==army_flag))
						{
							int health;
							// Health is in 14-bit fixed point, and 278528 is 17.0. For example,
							// health 24.0 gives (114688*50/7)>>14 = 50, and 31.0 gives 100.
							// Anything at or below 17.0 gives 0.
							int percent=(((health=getSlotField(i,2))-278528)>0)?((((health-278528)*50)/7)>>14):0;
							
							// Units are clipped to the rows above 7-cameraOffset[1]. The
							// full-screen clip is restored after every unit so later drawing is
							// not cut.
							setClipRect(0, 0, 176, 7 - (cameraOffset[1]));
							drawUnit(i,false,percent);
							setClipRect(0, 0, 176, 220);
						}
					}
				}
			}
			int layer=-1;
			// Layer order sets overlap: 0 draws icons in colorsC[6..7]; 1 draws nothing; 2 draws
			// tile frames plus the held-back icon; 3 draws the other icons, then items and markers
			// row by row.
			for(layer=0;layer<4;layer++)
			{
				int posY=-(cameraOffset[1]);
				for(int y=0;y<mapHeight;y++,posY+=10)
				{
					int loop_p;
					
					// the last layer runs two passes per row: terrain, then items
					loop_p=(layer<(4-1))?1:2;
					
					for(int loop_index=0;loop_index<loop_p;loop_index++)
					{
						int x2 = -(cameraOffset[0]) + (((mapHeight - 1) - y));
						for (int x = 0; x < mapWidth2; x++) {
							int _posX = x + x2;
							_posX = _posX + (x * y / 12 + x * 9);

							// Tile packing: bits 24-31 hold a frame number (0 means none), bits
							// 16-23 an icon kind, and bits 8-15 an item kind.
							int tile = (tileGrid[x + y * mapWidth2]);
							if (layer == 0) {

								if ((tile >> 16 & 0xff) >= colorsC[6] && (tile >> 16 & 0xff) <= colorsC[7] && (tile >> 16 & 0xff) != ti) {

									// The <<8>>10 sign-extends the low 24 bits and then divides by
									// 4, rounding down. For example, 40 becomes 10 and -8 becomes
									// -2.
									drawUnitIcon((tile >> 16 & 0xff), _posX + (highWord(getTileHeight(x, y)) << 8 >> 10), posY + (lowWordSigned(getTileHeight(x, y)) << 8 >> 10));

								}
							} else if (layer == 1) {
								
							} else if (layer == 2) {
								if ((tile >>> 24) > 0) {
									drawFrame(colorsC[2] + (tile >>> 24) - 1, _posX, posY, 36, 0);
								}
								if ((tile >> 16 & 0xff) == ti) {
									drawUnitIcon((tile >> 16 & 0xff), _posX + (highWord(getTileHeight(x, y)) << 8 >> 10), posY + (lowWordSigned(getTileHeight(x, y)) << 8 >> 10));
								}

							} else if (layer == 3) {
								boolean flag = false;
								if (loop_index == 0) {
									if ((tile >> 16 & 0xff) >= colorsC[6] && (tile >> 16 & 0xff) <= colorsC[7]) {
										flag = true;
									}

									if (((tile >> 16 & 0xff)) > 0 && ((tile >> 16 & 0xff)) <= colorsC[5]) {

										if (!flag) {
											drawUnitIcon((tile >> 16 & 0xff), _posX + (highWord(getTileHeight(x, y)) << 8 >> 10), posY + (lowWordSigned(getTileHeight(x, y)) << 8 >> 10));

										}
									}
								} else {

									if (((tile >> 8 & 0xff)) > 0 && ((tile >> 8 & 0xff)) <= 31) {
										if (!menu_flag) {
											// Outside the menu, item kinds 17 to 26 are skipped;
											// continue leaves the rest of this cell undrawn.
											if (!(((tile >> 8 & 0xff)) <= 16 || ((tile >> 8 & 0xff)) >= 27 && ((tile >> 8 & 0xff)) <= 31)) {
												continue;
											}
										}

										int lSpeed = 0;

										if (menu_flag) {
											lSpeed = findSlotAt(x, y);
										}

										drawMenuItem(lSpeed, ((tile >> 8 & 0xff)), _posX + 5 + (highWord(getTileHeight(x, y)) << 8 >> 10), posY + -5 + (lowWordSigned(getTileHeight(x, y)) << 8 >> 10), 0);

										if (!menu_flag && ((tile >> 8 & 0xff)) == 8) {
											if (bonusTimer > 0) {
												// Counts down from 30000 to 1 across nine icons:
												// 30000 gives 1374 and 1 gives 29999*9/30001 = 8, so
												// 1382.
												int timerIconId = 1374 + ((30000 - bonusTimer) * 9 / 30001);
												addMarker(timerIconId, _posX, posY - 30, 0);

											} else {
												int itemInSlot = findSlotAt(x, y);
												int index2;
												if (itemInSlot > 0 && (index2 = findSlotByKind(itemInSlot)) >= 0) {
													addMarker(1369 + index2, _posX, posY - 30, 0);

												}
											}

										} else if (!menu_flag && ((tile >> 8 & 0xff)) == 7) {

											if (countOccupiedSlots() > 0) {
												int itemInSlot = findSlotAt(x, y);
												int index2;
												if (itemInSlot > 0 && (index2 = findSlotByKind(itemInSlot)) >= 0) {
													addMarker(1369 + index2, _posX - 7, posY - 30 - 5, 0);

												}
											}
										}

									}
								}

							}
						}
						if (layer == 3 && loop_index == 1) {
							// On stage 2 the markers for rows 0 and 1 are not drawn.
							if((getStageIndex() !=2) ||(y >=(2)))
							drawMarkers(y);
						}

					}					
				}
			}
			if(!menu_flag)
			{
				int start_num=(compactLayout)?coinReserve:(isAltMode())?(flagBytes[162]):(flagBytes[16]);
				if(start_num>0)
				{
					if(bonusCount2>0)
					{
						// While highlightIndex packs (2,2), one fewer pip is shown. The count is
						// restored at the end of this block, so the two steps must stay paired.
						if(((highWord(highlightIndex)==2)&&(lowWordSigned(highlightIndex)==2)))
						{
							bonusCount2--;
						}
						int pos=getSlotIndex(findIdleSlot(8));
						// Same cell projection, with the packed position holding x in the high
						// word and y in the low word.
						int addrX=((((mapHeight-1)-lowWordSigned(pos))+(highWord(pos)*lowWordSigned(pos)/12))+(highWord(pos)*9));
						int addrY=(lowWordSigned(pos)*10-3);
						int pixX=addrX-(cameraOffset[0]);
						int pixY=addrY-(cameraOffset[1]);
						int addCenterX=highWord(getSlotHeight(findIdleSlot(8)))<<8>>10;
						int addCenterY=lowWordSigned(getSlotHeight(findIdleSlot(8)))<<8>>10;
						pixX+=addCenterX;
						pixY+=addCenterY;
						pixX+=16;
						pixY-=11;
						for(int i=0;i<bonusCount2;i++)
						{
							pixY+=5;
							// When blinkState is 1, the last pip is visible for the first 500 of
							// every 1000 idle ticks.
							if((i!=(bonusCount2-1))||(blinkState!=1)||((idleTicks%1000)<500))
							{
								drawFrame(797+648,pixX,pixY,3,0);
							}
						}	
						if(((highWord(highlightIndex)==2)&&(lowWordSigned(highlightIndex)==2)))
						{
							bonusCount2++;
						}
					}
				}
				
			}
			
			layoutMarkers();
			
			if (itemIds[0] > 0)
			{
				drawUnit(itemIds[0], false, 0);
			}

			drawSprites();
			if (pass == 0)
			{
				screenGraphics.setColor(0);
				// The frame strips are drawn only when the band leaves more than 192 rows for the
				// map.
				if ((220) > (192 + (getMenuHeight())))
				{
					screenGraphics.fillRect(-(cameraOffset[0]) - 10, -(cameraOffset[1]) - 125, 256, 62);
					drawStrip(895, -(cameraOffset[0]) - 10, -(cameraOffset[1]) - 64, 256, 2);
					drawStrip(895, -(cameraOffset[0]) - 10, -(cameraOffset[1]) - 64 + 192 - 19, 256, 0);
				}
			}
			boolean drawCursor = true;
			if (peekState() == 5 && bossHealth == 1)
				drawCursor = false;
			if (peekState() == 8)
			{
				if (hasReached(450))
					drawCursor = false;
			}
			if (drawCursor &&!isMenuAnimating)
				drawPlayerCursor();

			// Sprite groups -1..50 go under the score screen and 80..90 above it. The clip is
			// reset before the panel, and group 50..60 follows the panel.
			drawSpriteRange(-1, 50);

			drawScoreScreen();

			drawSpriteRange(80, 90);
			setClipRect(0, 0, 176, 220);
			drawPanel();

		}
	}
	private static void drawPanel() {
		if (topIsPanel()) {

			drawGrid();

			if (peekState() == 8) {
				if (idleTicks < 600) {
					int _rand2 = getSlotField(selectedSlot,9);
					int x1;
					int y1;
					x1 = getStat(_rand2, 3);
					y1 = getStat(_rand2, 2);

					x1 = -(cameraOffset[0]) + (((mapHeight - 1) - y1)) + (x1 * 9) + (5);
					y1 = -(cameraOffset[1]) + (y1 - 2) * 10 - 5 + 5;

					int x2, y2;
					x2 = 88;
					y2 = 110;

					y1-=17;

					// Moves from the unit's cell to the screen center (88,110) over 300 ticks. For
					// example, at tick 150 the position is halfway.
					int startY2 = min(idleTicks, 300);
					if (tutorialMode && !isPhaseFifteen()) {
						startY2 = 300;
					}
					y1 = y1 + ((y2 - y1) * startY2) / (300);
					x1 = x1 + ((x2 - x1) * startY2) / (300);
					
					int startX3;
					if (idleTicks >= 600) {
						startX3 = 16384;
					} else {
						// 16384 stands for full size. For example, tick 300 gives 8192, which is
						// half.
						startX3 = 16384 * idleTicks / 600;
					}
					
					if (tutorialMode && !isPhaseFifteen()) {
						startX3 = 16384;
					}

					int w, h;
					w = halfWidth;
					h = halfHeight;
					w = (w * scaleFor(startX3, 0)) >> 14;
					h = (h * scaleFor(startX3, 1)) >> 14;
					x2 = x1 - w / 2;
					y2 = y1 - h / 2;

					drawIconByType(x2, y2, w, h, 1);

				}
			}
			if (!(((peekState() == 8) && (!hasReached(600))))) {
				if (!((clipH == (0)) && (peekState() == 8))) {
					int panelWidth = halfWidth;
					int panelHeight = halfHeight;
					int w = panelWidth;
					int h = panelHeight;
					w = w + 8;
					h = h + 5;

					int tile_left_right = getSpriteEntry(cardType2, 4 + cardLevel);
					int top_bottom = getSpriteEntry(cardType2, 10 + cardBgSecond);
					int bg_mod = getColor(selectedSlot, cardColor2);
					int fg_mod = cardColor[8 + paletteIndex];
					int transform = getStance();
					drawIconByType(88 - w / 2, 110 - h / 2 - layoutW, w, h + layoutW, 1);
					screenGraphics.setColor(bg_mod);
					// The card face is 102x121 at (37,49). It ends at x 139 and y 170, and its
					// center is at about (88,110).
					screenGraphics.fillRect(37, 49, 102, 121);
					if(cardType2==14)
					{
						fg_mod=12820351;
					}
					screenGraphics.setColor(fg_mod);
					decodeRunLength(commandData, colorMap[tile_left_right], colorMap[tile_left_right + 1], 30, 44, 116, false);

					int extraHeight = layoutW;
					int sideSpace = panelWidth - 116;

					// portrait frame: image id and its left/top insets, three values per entry
					int frameBase = (tile_left_right + 1) * 3;
					int frameId = frameOffsets[frameBase];
					int left = frameOffsets[frameBase + 1];
					// The right and bottom margins are the space the portrait leaves inside the
					// 102x121 face.
					int right = 102 - left - getFrameWidth(frameId);
					int top = frameOffsets[frameBase + 2];
					int bottom = 121 - top - getFrameHeight(frameId);
					left -= 7;
					right += 7;
					top -= 6;
					bottom += 5;
					drawFrame(frameId, left + 37, top + 49 + 1, 20, 0);
					// Four strips of frame 1483 cover the left, right, top and bottom margins
					// around the portrait.
					drawIconAt(1483, 37, 49, 0, 0, left, 121);
					drawIconAt(1483, 139 - right, 49, 102 - right, 0, right, 121);
					drawIconAt(1483, left + 37, 49, left, 0, 102 - left - right, top + 1);
					drawIconAt(1483, left + 37, 170 - bottom - 1, left, 121 - bottom - 1, 102 - left - right, bottom + 1);

					// Each side is widened by half the extra panel width, in columns of at most 7.
					// For example, 20 extra becomes 10, drawn as 7 then 3. With extra height there
					// is always at least one column.
					int yy5 = sideSpace / 2;
					if (extraHeight > 0) {
						yy5 = max(1, yy5);
					}

					int currDir = 49 - extraHeight;
					int xxxx = 0;
					while (yy5 > 0) {
						int step = min(yy5, 7);
						xxxx += step;
						yy5 -= step;

						drawFrame(1479, 37 - xxxx, currDir, 20, 0);
						drawFrame(1479, xxxx + 139, currDir, 24, 4);

						int xxxslot = extraHeight + 9;
						int col = currDir + 6;
						// Fills extraHeight+9 in 6-pixel tiles. For example, height 0 needs 2
						// tiles.
						while (xxxslot > 0) {
							drawFrame(1480, 37 - xxxx, col, 20, 0);
							drawFrame(1480, xxxx + 139, col, 24, 4);
							xxxslot -= 6;
							col += 6;
						}

						drawFrame(1481, 37 - xxxx, 70, 36, 0);
						drawFrame(1481, xxxx + 139, 70, 40, 4);
					}
					if (extraHeight > 0) {
						int ll = 37 - xxxx + 7;
						int lb = 102 + xxxx * 2 - 15;
						int liv = extraHeight + 3;

						screenGraphics.setColor(14742264);
						screenGraphics.fillRect(ll, currDir, lb, liv);
						// When the last tile is narrower than 15 it is moved left so it ends
						// flush. For example, 5 remaining moves it back by 10.
						for (; lb > 0; lb = lb - 15) {
							if (lb < 15) {
								ll = ll - (15 - lb);
							}
							drawFrame(1482, ll, currDir, 20, 0);
							ll = ll + 15;
						}
					}

					if (cardType2 == 10) {
						drawIcon(cardType2, -1, 37, 49);
					}
					drawIcon(cardType2, transform + 2, 37, 49);

					int index = 1485 + top_bottom * 3 + transform;
					// index-1484 equals top_bottom*3+transform+1, and it is doubled because
					// attrSlots stores x,y pairs. For example, 0 and 0 give index 1485 and slot 2.
					int slot = (index - 1484) << 1;
					drawFrame(index, 37 + attrSlots[slot] - 7, 49 + attrSlots[slot + 1] - 6, 20, 0);
					if (cardType2 == 14) {
						drawIcon(cardType2, -2, 37, 49);
					}

					drawIcon(cardType2, 0, 37, 49);

					if (tmc3Direction != -1) {
						drawFrame(1508 + tmc3Direction, 88, 79, 3, 0);
					}
					if (lastTMC3Line != -1) {
						screenGraphics.setColor(fg_mod);
						decodeRunLength(elapsedTime, iconCoords[0], iconCoords[1], 30, 43, 116, false);
						screenGraphics.setColor(cardColor[14 + lastTMC3Line]);
						decodeRunLength(elapsedTime, iconCoords[1], iconCoords[2], 30, 43, 116, false);
						drawFrame(1514, 30, 43, 20, 0);
						if (!hasTitle) {
							int ti2 = 0;
							int get;
							if ((get = findSpriteIndex(53)) >= 0) {
								ti2 = colorTable2[get * 10 + 7];
							}
							int progress = getSpriteProgress(53, 0);
							int spriteIndex = findSpriteIndex(53);
							// Offsets are in units of 16384 per marker, starting two markers to
							// the left. A marker is drawn within 1.5 units (24576) and drawn large
							// within 1/3 unit (5461). It is placed 13 pixels per unit from x 88.
							int startX3 = (progress >= 0 && spriteIndex >= 0
									? (colorTable2[spriteIndex * 10 + 7] > 0 ? -progress : progress) : 0) - 32768;
							// five color markers around the current one; only those near the center are drawn
							for (int i = -2; i <= 2; i++) {
								if (startX3 >= -24576 && startX3 <= 24576) {
									int len = (startX3 >= -5461 && startX3 <= 5461) ? 2 : 1;
									// positiveMod keeps the ring index inside 0..ringColorCount-1
									// for negative steps.
									int color = cardColor[14 + positiveMod(lastTMC3Line + i - ti2, ringColorCount)];
									int markX = 88 + (startX3 * 13 >> 14);
									if (len == 2) {
										markX -= 4;
										screenGraphics.setColor(color);
										screenGraphics.fillRect(markX + 1, 149, 7, 11);
										drawFrame(1515, markX, 161, 36, 0);
									} else if (len == 1) {
										markX -= 3;
										screenGraphics.setColor(color);
										screenGraphics.fillRect(markX + 1, 149, 5, 8);
										drawFrame(1516, markX, 158, 36, 0);
									}
								}
								startX3 += 16384;
							}
						}

					}

					if (peekState() == 8 || peekState() == 7) {
						drawFrame(797 + 549, 88 - panelWidth / 2, 110, 3, 0);
						drawFrame(797 + 549, 88 + panelWidth / 2, 110, 3, 4);
					}

					int textY = 59 - layoutW / 2 - getFontHeight(4) / 2;
					if (statusText4 != null) {
						int lb = 102 + (panelWidth - 116) - 7;
						if (!hasTitle && peekState() != 9) {
							screenGraphics.setColor(16777215);
							drawStatusText(textY, 3, lb);
						} else {
							screenGraphics.setColor(16739830);
							drawStatusText(textY, 4, lb);
						}
					}
				}
			}
		}
		drawSpriteRange(50, 60);
	}

	private static int getCenterX() {
		int font = getMenuWidth();
		return font / 2;
	}

	private static int getMenuWidth() {
		int f = max(getFontHeight(3), getFontHeight(5));

		// Never below 13, whatever the font heights.
		int size = max(f - 3, 13);

		return size;
	}

	private static int getMenuHeight() {
		int height = getMenuWidth();
		// The band is the title width plus a second font line when not compact, plus 3.
		if (!compactLayout) {
			height += getFontHeight(5);
		}
		height += 3;
		return height;
	}

	private static void drawBand(int width) {
		getMenuWidth();
		int visibleRows = 1;

		if (peekState() == 0 || peekState() == 2 || peekState() == 1 || peekState() == 3) {
			visibleRows = 16;
		} else {
			if (peekState() == 4 || peekState() == 5 || peekState() == 8 || peekState() == 9) {
				if (!compactLayout) {
					visibleRows += getFontHeight(5);
					visibleRows += 3;
				}
			} else if (tutorialMode) {
				if (!compactLayout) {
					visibleRows += getFontHeight(5);
					visibleRows += 3;
				}
			} else if(peekState()==15||peekState()==17||peekState()==16)
			{
				if (!compactLayout) {
					visibleRows += getFontHeight(5);
					visibleRows += 3;
				}
			}
		}
		// The band is centered on 88 and spans width-76. For example, width 176 gives 38 to 138.
		int xStart = (176 / 2) - ((width - 76) >> 1);
		int xEnd = (176 / 2) + ((width - 76) >> 1);

		// Two rows per pass, so 16 rows give 8 strips at y 0 to 14.
		for (int i = 0, y = 0; i < visibleRows; i += 2, y = y + (1 << 1)) {
			setClipRect(xStart, (clipY), (xEnd - xStart), (clipH2));
			// Tiles are 46 apart and clipped to the band so the last one does not spill past xEnd.
			for (int x = xStart; x < xEnd; x += 2*23) {
				int xx = x;
				drawFrame(751 + 92, xx, y, 20, 0);
			}
			setClipRect(0, 0, 176, 220);
			
			drawFrame(751 + 91, xStart, y, 20 + 4, 0);
			drawFrame(751 + 91, xEnd, y, 20, 4);
		}
	}
	
}
