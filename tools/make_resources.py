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
D = bytearray(2519)       # dataBlock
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
    0: [0, 190, 10, 31, 3, 1, 28, 33, 20, 19, 25, 5, -1],  # main: continue, options, new game,
    # (more games), tutorial, endless, records, help, about, exit
    1: [0, 191, 6, 2, 4, 6, 18, 7, 30],  # options: sound, vibration, volume, name, reset scores,
    # reset progress
    8: [0, 198, 4, 21, 22, 23, 24],  # records: high scores, score board, statistics, achievements
    3: [1, 193, 1, 210],  # about: texts[210] (and texts[133] after it)
    4: [1, 194, 2, 0],  # high scores: record "4200"
    5: [1, 195, 3, 1],  # score board
    7: [1, 197, 3, 2],  # statistics
    11: [2, 201],  # help pages
    16: [2, 206],  # achievements
}
at = 0
for m, rec in sorted(MENUS.items()):
    S[2714 + m] = at
    S[2624 + at:2624 + at + len(rec)] = rec
    at += len(rec)
# Item t: S[2732 + 4t] action (1 open menu target, 2 and 3 command t with target 1 asking yes/no
# first, 4 toggle flag byte target, 5 volume), +1 target, +2 visibility (2 hidden), +3 label.
ITEMS = {  # item id: (action, target, visibility)
    1: (3, 0, 0), 28: (3, 0, 0), 33: (3, 0, 0), 31: (3, 0, 2),  # new game, tutorial, endless, continue
    3: (1, 1, 0), 20: (1, 8, 0), 19: (1, 11, 0), 25: (1, 3, 0),  # options, records, help, about
    21: (1, 4, 0), 22: (1, 5, 0), 23: (1, 7, 0), 24: (1, 16, 0),  # high scores, board, statistics, achievements
    2: (4, 0, 0), 4: (4, 1, 0), 6: (5, 0, 0),  # sound, vibration, volume
    5: (2, 1, 0), 7: (2, 1, 0), 30: (3, 1, 0), 18: (3, 0, 0),  # exit, reset scores, reset progress, name
    9: (2, 1, 0), 14: (2, 0, 0), 15: (2, 0, 0), 16: (0, 0, 0),  # sound prompt, yes, no, more games
}
for t, (action, target, shown) in ITEMS.items():
    S[2732 + 4 * t:2736 + 4 * t] = [action, target, shown, 100 + t]

os.makedirs(OUT, exist_ok=True)
def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
write('i', bytes(D) + struct.pack('>3691h', *S) + struct.pack('>478i', *I))
write('l', b''.join(struct.pack('>H', len(t)) + t for t in (('#%d' % n).encode() for n in range(429))))
b0 = bytearray(48814)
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
