#!/usr/bin/env python3
"""Writes the game's resource files, in their plainest working form, to src/main/resources.

They hold what the start reads on its way to the title and the first menu, laid out as GameScreen
reads them: `i` (2519 bytes, 3691 shorts, 478 ints, big-endian), `l` (429 writeUTF strings from
offset intTable[0]), `b0` (blocks read by offset), `p` (palettes), an empty `s` (no sounds) and the image groups `g0`, `g1`, `g2`
(records of width, height, format 255 = RGBA, pixels, transformed-copy codes). Every image is a
blank placeholder and every text a short placeholder. Run from the project's root:
python3 tools/make_resources.py"""
import colorsys, os, struct

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')
D = bytearray(2519)       # byteTable
S = [0] * 3691            # shortTable
I = [0] * 478             # intTable

# Key groups: internal code = MIDP key code + 50 (UP -1, DOWN -2, LEFT -3, RIGHT -4, FIRE -5,
# left soft -6, right soft -7, clear -8, digits 48..57).
UP, DOWN, LEFT, RIGHT, FIRE, LSOFT, RSOFT, CLEAR = 49, 48, 47, 46, 45, 44, 43, 42
S[0:2] = [UP, 100]          # focus up ('2')
S[2:4] = [DOWN, 106]        # focus down ('8')
S[4:6] = [LEFT, 102]        # focus left ('4')
S[6:8] = [RIGHT, 104]       # focus right ('6')
S[8:11] = [FIRE, 103, FIRE]  # activate ('5')
S[11:13] = [FIRE, 103]      # in-game fire
S[13:15] = [RSOFT, RSOFT]   # dialog "no"
S[15:17] = [UP, 100]        # dialog answer 4 / scroll up
S[17:19] = [DOWN, 106]      # dialog answer 2 / scroll down
S[19:22] = [LSOFT, FIRE, 103]  # select / left soft key
S[22:24] = [RSOFT, RSOFT]   # right soft key / back
S[27:31] = [LSOFT, FIRE, 103, LSOFT]  # leave the title (updateIntro ends it with S[19])
S[35:37] = [CLEAR, CLEAR]   # delete in text entry

# Bitmap fonts 3..7, one layout each: the printable ASCII characters (space first), 6 pixels wide
# and 12 high. Every glyph but the space draws its font's placeholder box (image 1717 + font - 3,
# 5 x 11), so a text shows as a row of boxes of its length.
CHARS = list(range(32, 127))
for k in range(5):
    n = len(CHARS) * k
    S[37 + k] = S[42 + k] = S[47 + k] = S[2880 + k] = n   # widths, x and y offsets, image ids
    S[52 + k] = 1 + n                                     # characters at S[57 + start] on
    S[58 + n:58 + n + len(CHARS)] = CHARS
    D[n:n + len(CHARS)] = [6] * len(CHARS)
    S[2885 + n:2885 + n + len(CHARS)] = [0] + [1717 + k + 1] * (len(CHARS) - 1)  # image id + 1
S[57] = 1 + 5 * len(CHARS)  # the end of font 7's characters
D[2418:2422] = [12] * 4     # line heights of fonts 3..6 (font 7's is the byte after)

# Image groups: first frame slot of group g at S[871 + g]; image id n starts at slot S[902 + n].
IMAGES = {  # group: [(image id, width, height, transformed-copy codes)]
    0: [(27, 22, 22, []), (3, 12, 12, []), (1, 176, 60, []), (2, 12, 12, []),
        (4, 11, 13, [3, 1]), (5, 11, 13, [3, 1]), (28, 8, 8, [4])],
    2: [(728, 256, 8, []), (729, 256, 8, []), (730, 256, 8, []), (731, 256, 8, []),
        (732, 100, 50, []), (30, 20, 20, [])],
    1: [(727, 120, 80, []), (29, 100, 20, [])],  # the title's intro pictures, pages 1 and 2
}
IMAGES[0] += [(1717 + k, 5, 11, []) for k in range(5)]  # the fonts' glyph boxes


def pixels(image, w, h):
    """A blank placeholder: one opaque colour an image id, so that neighbours differ, with a dark
    1-pixel outline; bytes B, G, R, A a pixel."""
    r, g, b = colorsys.hsv_to_rgb(image * 0.618034 % 1, 0.45, 0.9)
    fill = bytes([int(b * 255), int(g * 255), int(r * 255), 255])
    edge = bytes([int(b * 80), int(g * 80), int(r * 80), 255])
    rows = []
    for y in range(h):
        if y in (0, h - 1):
            rows.append(edge * w)
        else:
            rows.append(edge + fill * (w - 2) + edge if w > 1 else edge)
    return b''.join(rows)

# Menus: the achievements screen (menu 16) shows image 25 for an unlocked entry, 26 for a locked one.
IMAGES[2] += [(25, 40, 40, []), (26, 40, 40, [])]
# --- Level images: blank placeholders at the sizes the map and play draw them ---
# Group 3 (initGame, kept all game): the world map halves, zone markers, level icons by rank,
# clouds, the end screens' box frame (896, cut in nine), and what the map shares with play: the
# HUD band and the worker's frames (746.. body, 818.. head; copy code 4 is the mirrored frame for
# facing right).
IMAGES.setdefault(3, []).extend(
    [(899, 256, 192, []), (900, 256, 192, []), (896, 24, 24, [])]
    + [(i, 40, 40, []) for i in range(903, 913)]
    + [(i, 14, 14, []) for i in range(914, 919)]
    + [(i, 40, 20, []) for i in range(919, 923)]
    + [(842, 23, 16, [4]), (843, 46, 16, [])]
    + [(i, 16, 24, [4]) for i in range(746, 751)]
    + [(i, 16, 24, [4]) for i in range(818, 821)])
# Group 5 (loadBoardImages): medal and counters, stations by tile type (849 + type - 1), warning,
# style panel parts and portrait, labels, cursor, clock by time gone, medals, item icons; copy
# code 4 is the mirrored frame the right-hand side of the panel uses.
IMAGES.setdefault(5, []).extend(
    [(844, 16, 16, [])]
    + [(i, 12, 12, []) for i in range(845, 849)]
    + [(849, 16, 14, []), (850, 24, 20, []), (851, 24, 20, []), (855, 30, 20, []), (889, 12, 12, []),
       (892, 32, 28, []), (1346, 16, 16, [4])]
    + [(i, 16, 12, []) for i in range(1347, 1370)]
    + [(1426, 16, 12, []), (1427, 16, 12, [])]
    + [(i, 24, 24, []) for i in range(1428, 1438)] + [(i, 16, 16, []) for i in range(1438, 1441)]
    + [(1479, 6, 6, [4]), (1480, 6, 6, [4]), (1481, 6, 6, [4]), (1482, 60, 70, [])]
    + [(i, 16, 16, []) for i in range(1483, 1486)]
    + [(i, 16, 16, []) for i in range(1517, 1520)])
# Group 6 (loadVisitorImages): effects, shadow, visitor looks, heart pips, the low-hearts hint; copy
# code 4 is the mirrored frame for units facing right.
IMAGES.setdefault(6, []).extend(
    [(i, 12, 12, []) for i in range(821, 829)]
    + [(932, 16, 6, [])]
    + [(i, 16, 24, [4]) for i in range(1115, 1130)]
    + [(i, 16, 24, [4]) for i in range(1265, 1268)]
    + [(i, 16, 16, []) for i in (1383, 1384, 1385, 1391)]
    + [(i, 12, 12, []) for i in range(1393, 1396)]
    + [(i, 5, 5, []) for i in range(1408, 1417)]
    + [(i, 16, 16, []) for i in range(1417, 1425)]
    + [(i, 12, 12, []) for i in range(1463, 1466)]
    + [(i, 16, 16, []) for i in range(1472, 1475)])
# Group 19 (loadBackground, world 0): the map picture and its selection overlay.
IMAGES.setdefault(19, []).extend([(1586, 256, 176, []), (1587, 256, 176, [])])
# --- end level images ---
# --- Endless images: blank placeholders at the sizes play draws them ---
# Group 23 (loadBackground, world 4, which endless play uses): the picture and its selection
# overlay, drawn at the camera less (10, 64) over the 24 x 14 board.
IMAGES.setdefault(23, []).extend([(1595, 256, 192, []), (1596, 256, 192, [])])
# --- end endless images ---
# --- Shop images, in group 5 (loaded with the level, before the shop; play loads group 6 only
# when it starts): a station to buy (875, type 22), the worker's level (857, type 9) and its pips
# (1447), the upgraded station (859, type 12), the too-dear mark (840), the purchase's sparkle
# (1386..1390, sprite 16) ---
IMAGES.setdefault(5, []).extend([(875, 16, 14, []), (857, 16, 14, []), (859, 24, 20, []),
                                 (840, 10, 10, []), (1447, 6, 6, [])]
                                + [(i, 12, 12, []) for i in range(1386, 1391)])
# The shop draws the helpers on the units' shadow (932) too: it moves from group 6 to group 5.
IMAGES[6].remove((932, 16, 6, []))
IMAGES[5].append((932, 16, 6, []))
# --- end shop images ---
# --- Story images: group 4 (startTutorial 0, also loaded with the map): the story's box frame
# (744, cut in nine), backdrop (745, drawn turned by its copy code 1) and story 0's picture (1475) ---
IMAGES.setdefault(4, []).extend([(744, 24, 24, []), (745, 220, 176, [1]), (1475, 120, 90, [])])
# --- end story images ---
# --- Tutorial images: the pulsing mark on the tile a step points at (841, sprites 41 and 42), in
# the level's group 5 ---
IMAGES[5].append((841, 16, 16, []))
# --- end tutorial images ---

slot = 0
groups = {}
for g in range(30):
    S[871 + g] = slot
    recs = bytearray()
    for image, w, h, copies in IMAGES.get(g, []):
        S[902 + image] = slot
        recs += struct.pack('>HHB', w, h, 255) + pixels(image, w, h) + bytes([len(copies)] + copies)
        slot += 1 + len(copies)
    if recs:
        groups[g] = recs
S[901] = slot

# Menus: S[2714 + m] is menu m's offset into the records at S[2624..2713]: [kind (bit 15: the
# screen takes back itself), title text, child count, children...] for lists (kind 0; a child -1 is
# an empty slot: the start moves menu 0's entries after item 3 up by one into its last slot and puts
# item 16 after item 3, and the main menu shows item 16 after item 1), [kind 1, title, text kind,
# w3] for text pages (text kind 1 texts[w3], 2 high-score table of record "420" + w3, 3 score board
# (w3 1) or statistics (w3 2)), [kind 2, title] for the screens the code draws itself (11 help
# pages, 16 achievements). Labels are texts 100 + item id, titles texts 190 + menu id.
MENUS = {  # menu id: record
    0: [0, 190, 9, 31, 3, 1, 28, 33, 20, 19, 5, -1],  # main: continue, options, new game,
    # (more games), tutorial, endless, records, help, exit: nine rows, as many as the menu holds
    1: [0, 191, 7, 2, 4, 6, 18, 7, 30, 25],  # options: sound, vibration, volume, name, reset
    # scores, reset progress, about
    8: [0, 198, 4, 21, 22, 23, 24],  # records: high scores, score board, statistics, achievements
    3: [1, 193, 1, 210],  # about: texts[210] (and texts[133] after it)
    4: [1, 194, 2, 0],  # high scores: record "4200"
    5: [1, 195, 3, 1],  # score board
    7: [1, 197, 3, 2],  # statistics
    11: [2, 201],  # help pages
    16: [2, 206],  # achievements
}
# --- In-game menu (menu 2, '*' in a level): resume, restart, back to the map, quit, cancel
# orders; the game shows and hides its rows as play goes ---
MENUS[2] = [0, 192, 5, 11, 35, 36, 12, 27]
# --- end in-game menu ---
at = 0
for m, rec in sorted(MENUS.items()):
    S[2714 + m] = at
    S[2624 + at:2624 + at + len(rec)] = rec
    at += len(rec)
# Item t: S[2732 + 4t] action (1 open menu target, 2 and 3 command t with target 1 asking yes/no
# first, 4 toggle flag byte target, 5 volume), +1 target, +2 visibility (2 hidden), +3 label.
ITEMS = {  # item id: (action, target, visibility)
    1: (3, 0, 0), 28: (3, 0, 0), 33: (3, 0, 0), 31: (3, 0, 0),  # new game, tutorial, endless,
    # continue (shown at the start: a game's start shows it again once level 1 is passed)
    3: (1, 1, 0), 20: (1, 8, 0), 19: (1, 11, 0), 25: (1, 3, 0),  # options, records, help, about
    21: (1, 4, 0), 22: (1, 5, 0), 23: (1, 7, 0), 24: (1, 16, 0),  # high scores, board, statistics, achievements
    2: (4, 0, 0), 4: (4, 1, 0), 6: (5, 0, 0),  # sound, vibration, volume
    5: (2, 1, 0), 7: (2, 1, 0), 30: (3, 1, 0), 18: (3, 0, 0),  # exit, reset scores, reset progress, name
    9: (2, 1, 0), 14: (2, 0, 0), 15: (2, 0, 0), 16: (0, 0, 0),  # sound prompt, yes, no, more games
}
# --- In-game menu items: resume (11) and cancel orders (27) at once; restart (35), back to the
# map (36) and quit (12) after a yes ---
ITEMS.update({11: (3, 0, 0), 35: (3, 1, 2), 36: (3, 1, 2), 12: (3, 1, 0), 27: (3, 0, 2)})
# --- end in-game menu items ---
for t, (action, target, shown) in ITEMS.items():
    S[2732 + 4 * t:2736 + 4 * t] = [action, target, shown, 100 + t]

# --- Level data: world 0, its first two levels and the tables initGame reads ---
B0 = bytearray(48814)
def ints(off, values):
    B0[off:off + 4 * len(values)] = struct.pack('>%di' % len(values), *values)
def shorts(off, values):
    B0[off:off + 2 * len(values)] = struct.pack('>%dh' % len(values), *values)

# World map zone cards (initGame -> buildMap): 10 (x, y) shorts at b0 62, stored times 4, on the
# 512 x 192 map root.
shorts(62, [v * 4 for z in range(10) for v in (40 + 48 * z, 96)])
# Level thresholds (initMenu, levelThreshold): 6 ints a level from b0 330: seconds, pass score,
# top score, service flags (bit n = wish kind n + 2), spawn interval ms, visitor-kind mask
# (bit n = visitor type n + 5). Levels 1 and 2.
ints(330, [60, 80, 250, 3, 8000, 3,
           90, 150, 400, 3, 7000, 3])
# World sizes (initGame, loadBackground): (columns, rows) bytes per world at b0 16170.
B0[16170:16172] = [12, 10]
# Wish kind -> station tile type (initGame wishStationKinds, getWishStation, setServiceFlags, spawnUnitRandom):
# 11 bytes at b0 31975; bit 1 is the seat (type 1), kind 10 the checkout at the counter (type 7).
B0[31975:31986] = [1, 2, 3, 4, 5, 6, 3, 4, 5, 7, 0]
# Visitor wish lists (initGame, spawnUnitRandom): 121 bytes at b0 31854, ten zero-ended lists, one
# per visitor type 5..14; each byte is a wish mask (bit n = wish kind n + 2): 3 asks for wish kind 2
# (station type 2) and wish kind 3 (station type 3, which opens the style panel).
B0[31854:31975] = bytes([3] * 11 + [0]) * 10 + bytes([3])
# Visitor stats (initGame visitorStats, visitorStat): 16 ints per visitor type 5..14 at b0 31986:
# 0 hearts on arrival, 1 patience seconds per heart, 2 tip tier (1..4), 3 hit points,
# 4..9 style rows / body set, 10..15 style rows. Hearts are whole units of 16384.
ints(31986, [5 << 14, 6, 1, 100] + [0] * 12)
for k in range(1, 10):
    B0[31986 + 64 * k:31986 + 64 * k + 64] = B0[31986:31986 + 64]
# Unit looks (initGame unitLooks, unitBaseStat): 13 ints per unit type 1..14 at b0 32626: frames
# 0 idle, 1 standing, 2 walking down (first, 3 count), 4 walking up (first, 5 count), 6 walking
# sideways (first, 7 count), 8 unused, 9 icon frame base, 10 shadow offset, 11 body set, 12 colour.
for t in range(14):
    ints(32626 + 52 * t, [746, 746, 746, 1, 746, 1, 746, 1, 0, 1517, 0, 0, 0x808080])
# Tip percent by tip tier and hearts left (initGame tipPercents, runUnitTurn checkout): 5 bytes
# (1..5 hearts) per tier 1..4 at b0 33354.
B0[33354:33374] = [0, 10, 20, 30, 50] * 4
# Body symbol placement (initGame symbolMetrics, drawSymbol, symbolWidth): x, y, width ints per symbol at
# b0 45546 (symbols 746..820, then 933 on).
ints(45546, [0, 0, 16] * 257)
# Style panel portraits (initGame portraitFrames, drawPanel): frame id, left and top inset per style row,
# 28 entries at b0 45210.
ints(45210, [1482, 21, 30] * 28)
# World 0: grid (type << 8 per cell, 12 x 10), palette and heights; intTable[298 + 3k] gives
# (b file, offset, bytes) for k = world + 5 (grid), + 16 (palette), + 26 (heights).
W0 = 2730
grid = [0] * 120
def tile(col, row, kind):
    grid[col + row * 12] = kind << 8
tile(11, 0, 10)                                 # entrance (rewritten to 33 by initLevel)
for row in (2, 4, 6):
    tile(9, row, 1)                             # seats: visitors wait one row below
tile(1, 2, 2)                                   # station for wish kind 2
tile(2, 6, 3)                                   # station for wish kind 3 (style panel)
tile(6, 7, 7)                                   # counter: the worker stands two rows below it,
                                                # the checkout line goes up and left from it
ints(W0, grid)
I[298 + 3 * 5:298 + 3 * 5 + 3] = [0, W0, 480]
ints(W0 + 480, [0] * 25)                        # palette (worldDrawParams): no terrain or object frames
I[298 + 3 * 16:298 + 3 * 16 + 3] = [0, W0 + 480, 100]
ints(W0 + 580, [16 << 16] * 120)                # heights: (x + 16) << 16 | y offset per cell
I[298 + 3 * 26:298 + 3 * 26 + 3] = [0, W0 + 580, 480]
# --- end level data ---
# --- Endless data: the board, its palette and heights, the reward tables ---
# The board (loadBackground, reloadLevelMap: tile set 36, 24 x 14, type << 8 per cell), its palette
# (world 4 + 16 = 20) and heights (world 4 + 26 = 30), read through intTable[298 + 3k].
B0[16178:16180] = [24, 14]                      # world 4's size: initGame sizes the path buffers by it
EB = 6000
egrid = [0] * 336
def etile(col, row, kind):
    egrid[col + row * 24] = kind << 8
etile(23, 0, 10)                                # entrance (visitors come in at the last column)
for row in (2, 4, 6, 8, 10):
    etile(21, row, 1)                           # seats
etile(1, 2, 2)                                  # station for wish kind 2
etile(1, 6, 22)                                 # unbought station 2 (reward 0x09 opens it)
etile(2, 10, 23)                                # unbought station 3 (reward 0x01 opens it)
etile(12, 11, 7)                                # counter
ints(EB, egrid)
I[298 + 3 * 36:298 + 3 * 36 + 3] = [0, EB, 1344]
ints(EB + 1344, [0] * 25)                       # palette (worldDrawParams): no terrain or object frames
I[298 + 3 * 20:298 + 3 * 20 + 3] = [0, EB + 1344, 100]
ints(EB + 1444, [16 << 16] * 336)               # heights: no offset per cell
I[298 + 3 * 30:298 + 3 * 30 + 3] = [0, EB + 1444, 1344]
# Reward tables (initGame, updateFrame, applyReward): (threshold, reward) int pairs, thresholds
# rising, each applied once when reached; A (21 pairs at b0 31534) by total score, B (19 pairs at
# b0 31702) by visitors served. The top byte is the kind: 0x01 stations (3 bits a station kind 1..6:
# how many), 0x02 spawn period in seconds (byte 2) and visitor-kind mask (low 12 bits), 0x03
# fewer hearts on arrival (percent of a heart), 0x09 unbought stations 2 opened. A threshold
# never reached fills the rest.
NEVER = [0x7fffffff, 0]
ints(31534, [300, 0x02080009,                   # every 8 s, visitor types 5 and 8
             1000, 0x01000040,                  # one station 3 (style panel): wishes 2 and 3
             2000, 0x02060019,                  # every 6 s, types 5, 8 and 9
             3500, 0x03000064,                  # visitors come in with a heart less
             5000, 0x02050219] + NEVER * 16)    # every 5 s, types 5, 8, 9 and 14
ints(31702, [4, 0x09000000] + NEVER * 18)       # the second station 2
# --- end endless data ---
# --- Achievements data ---
# Top scores of levels 3..75 (field 2 of the level thresholds at b0 330): the achievement for every
# level at its top score reads them for all 75 levels; 100 + 150 a level, as levels 1 and 2 have.
for n in range(3, 76):
    ints(330 + 24 * (n - 1) + 8, [100 + 150 * n])
# --- end achievements data ---

# --- Shop (states 10..14, before a level while there is money): what is for sale on world 0's
# grid, and the prices (initGame itemPriceTable: 31 ints at b0 44362; a price above 0 puts the item on
# sale): 0..11 stations, type 21 + k at 2k (a station to buy, becoming type 1 + k) and the upgrade
# of type 1 + k at 2k + 1 (becoming 11 + k); 12..15 type 8 by level, 16..19 the worker's level
# (type 9) by level, 20..22 type 17 by level, 23..25 the helpers (types 18..20), 26..29 types
# 27..30, 30 type 31 ---
# a station to buy, a helper (type 19: the second helper, who works from the station of wish kind
# 2), the worker's level
for col, row, kind in ((1, 4, 22), (3, 0, 19), (5, 0, 9)):
    ints(W0 + 4 * (col + row * 12), [kind << 8])
prices = [0] * 31
prices[2] = 60                 # station for wish kind 2 (type 22)
prices[3] = 40                 # upgrade of the station for wish kind 2 (type 2 -> 12)
prices[16:20] = [50, 70, 90, 110]  # the worker's level
prices[24] = 80                # the second helper (type 19)
# The shop draws a helper not yet bought with the frame before its unit type's idle frame (unit
# type 3 for type 19): it stands on body frame 747, so that icon is body frame 746.
ints(32626 + 52 * 2, [747])
ints(44362, prices)
# --- end shop ---

# --- Story over the map (state 3, startDueStory and startTutorial): a first map visit shows
# story 0 ---
# Page layouts (startTutorial tutorialLayout): 6 shorts a page at b0 102, 19 pages (stories 0..3 start
# at pages 0, 5, 11 and 15): bubble x and y offsets from the screen centre (times 4), palette,
# bubble type (5: a framed box, image 744 cut in nine), box width - 40 (times 4), most text height
# (times 4). Story 0's five pages (texts 348..352) stand in a 136-wide box low on the screen.
shorts(102, [-112, 120, 0, 5, 384, 240] * 5)
# --- end story ---

# --- Tutorial (item 28, level 1 on world 0): its visitors ask for wish kinds 2, 4, 10 and 4, 6,
# 10; steps 101, 103, 303 and 305 wait for them at stations of types 2, 3, 3 and 4 (wish kind 4
# -> type 3, kind 6 -> type 4, a type-4 station on the grid) ---
B0[31975 + 3] = 3
B0[31975 + 5] = 4
ints(W0 + 4 * (4 + 2 * 12), [4 << 8])
# --- end tutorial ---

os.makedirs(OUT, exist_ok=True)
def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
write('i', bytes(D) + struct.pack('>3691h', *S) + struct.pack('>478i', *I))
# --- Tutorial texts: step n shows texts[245 + n] over the level (state 7) and waits for what the
# step waits for; an empty text runs the step without a message, for the steps whose wait nothing
# would end under one (13 and 25 wait for the worker, 17..19 for a choice in the style panel, 26
# for the visitor) ---
# The confirm steps' messages (type 99) put the step's text in place of %1 of text 338 (a step
# showing an item) or 339.
TUTORIAL_TEXTS = {n: '' for n in (258, 262, 263, 264, 270, 271)}
TUTORIAL_TEXTS.update({338: '#338 %1', 339: '#339 %1'})
# --- end tutorial texts ---
write('l', b''.join(struct.pack('>H', len(t)) + t for t in
                    (TUTORIAL_TEXTS.get(n, '#%d' % n).encode() for n in range(429))))
b0 = B0  # the level data above
b0[48710:48790] = b'\xff' * 80  # no soft-key label has an icon
# Menus: the picture of each of the 21 achievements (image ids, ints at 44486).
b0[44486:44570] = struct.pack('>21i', *[25] * 21)
# Menus: multi-tap letters of the name entry: digit d types b0[b0[51 + d]] .. b0[b0[52 + d] - 1] in turn.
TAPS = [' 0', '.1', 'ABC2', 'DEF3', 'GHI4', 'JKL5', 'MNO6', 'PQRS7', 'TUV8', 'WXYZ9']
b0[0:51] = ''.join(TAPS).encode().ljust(51, b'\0')
b0[51:62] = [sum(len(t) for t in TAPS[:d]) for d in range(11)]
write('b0', bytes(b0))
write('p', bytes([1, 1]))
write('s', b'')  # no sound entries: the sound groups are empty
for g, recs in groups.items():
    write('g%d' % g, bytes(recs))
