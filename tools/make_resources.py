#!/usr/bin/env python3
"""Writes the game's resource files, in their plainest working form, to src/main/resources.

They hold what the start reads on its way to the title and the first menu, laid out as GameScreen
reads them: `i` (2519 bytes, 3691 shorts, 478 ints, big-endian), `l` (429 writeUTF strings from
offset intTable[0]), `b0` (blocks read by offset), `p` (palettes), an empty `s` (no sounds) and the image groups `g0`, `g1`, `g2`
(records of width, height, format 255 = RGBA, pixels, transformed-copy codes). Every image is a
blank placeholder and every text a short placeholder. Run from the project's root:
python3 tools/make_resources.py"""
import os, struct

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

# Bitmap fonts 3..7: one glyph each (a space with no image), 6 pixels wide, lines 12 high.
S[37:42] = range(5)
S[42:47] = range(5)
S[47:52] = range(5)
S[52:57] = range(5)
S[57:62] = [32] * 5
D[0:5] = [6] * 5
D[2418:2422] = [12] * 4
S[2880:2885] = range(5)

# Image groups: first frame slot of group g at S[871 + g]; image id n starts at slot S[902 + n].
IMAGES = {  # group: [(image id, width, height, transformed-copy codes)]
    0: [(27, 22, 22, []), (3, 12, 12, []), (1, 176, 60, []), (2, 12, 12, []),
        (4, 11, 13, [3, 1]), (5, 11, 13, [3, 1]), (28, 8, 8, [4])],
    2: [(728, 256, 8, []), (729, 256, 8, []), (730, 256, 8, []), (731, 256, 8, []),
        (732, 100, 50, []), (30, 20, 20, [])],
    1: [(727, 120, 80, []), (29, 100, 20, [])],  # the title's intro pictures, pages 1 and 2
}
slot = 0
groups = {}
for g in range(30):
    S[871 + g] = slot
    recs = bytearray()
    for image, w, h, copies in IMAGES.get(g, []):
        S[902 + image] = slot
        recs += struct.pack('>HHB', w, h, 255) + bytes(w * h * 4) + bytes([len(copies)] + copies)
        slot += 1 + len(copies)
    if recs:
        groups[g] = recs
S[901] = slot

# Menus: S[2714 + m] is menu m's offset into the records at S[2624]; menu 0 is a list of items
# 1, 3 and 2 (a trailing -1 takes the entry that the start inserts).
S[2624:2631] = [0, 0, 4, 1, 3, 2, -1]
# Item t: S[2732 + 4t] action, +1 target, +2 visibility (2 hidden), +3 label text.
for t, (action, target, label) in {1: (4, 1, 10), 2: (5, 0, 11), 3: (4, 0, 44)}.items():
    S[2732 + 4 * t:2736 + 4 * t] = [action, target, 0, label]

# --- New game row (level branch; the menus branch gives menu 0 its full rows) ---
# Item 1, New game: action 3 (command by item id), target 0 (no yes/no first), label text 9.
S[2732 + 4 * 1:2736 + 4 * 1] = [3, 0, 0, 9]
# --- end New game row ---

os.makedirs(OUT, exist_ok=True)
def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
write('i', bytes(D) + struct.pack('>3691h', *S) + struct.pack('>478i', *I))
write('l', b''.join(struct.pack('>H', len(t)) + t for t in (('#%d' % n).encode() for n in range(429))))
b0 = bytearray(48814)
b0[48710:48790] = b'\xff' * 80  # no soft-key label has an icon
write('b0', bytes(b0))
write('p', bytes([1, 1]))
write('s', b'')  # no sound entries: the sound groups are empty
for g, recs in groups.items():
    write('g%d' % g, bytes(recs))
