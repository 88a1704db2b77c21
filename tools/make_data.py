#!/usr/bin/env python3
"""Builds the game's data files into src/main/resources/ (classpath root, no extensions).

    python3 tools/make_data.py [OUTDIR]

Inputs, next to this script: strings.txt (the two language packs) and font.txt (the bitmap
font). Outputs: r1, r4, r5 (resource archives), l0_0, l1_0 (language packs) and p (properties).
Formats: MainCanvas.loadArchive/getEntry (archives), DialogScene.Load (scene), Sprite and
FrameData.read (sprites), ImageFont (fonts), DCGravity.loadLayout (soft keys),
Config.loadScreenData (link pages), SpriteResources.loadPalettes (palettes). Standard library only.
"""
import os
import struct
import sys
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, "..", "src", "main", "resources")

be = lambda fmt, *v: struct.pack(">" + fmt, *v)


def archive(entries):
    """s32 total size, s32 count, count x s32 absolute offset, then the entries."""
    pos = 8 + 4 * len(entries)
    offsets = []
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    return be("ii", pos, len(entries)) + b"".join(be("i", o) for o in offsets) + b"".join(entries)


def utf(s):
    """DataOutputStream.writeUTF (no NUL or astral characters here, so plain UTF-8)."""
    b = s.encode("utf-8")
    return be("H", len(b)) + b


def png(w, h, pixel):
    """RGBA PNG; pixel(x, y) gives (r, g, b, a)."""
    raw = b"".join(b"\0" + bytes(c for x in range(w) for c in pixel(x, y)) for y in range(h))
    chunk = lambda t, d: be("I", len(d)) + t + d + be("I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", be("IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def rgb(c):
    return (c >> 16 & 255, c >> 8 & 255, c & 255, 255)


# ---------------------------------------------------------------------------------------------
# Strings

def load_strings():
    packs = ({}, {})
    for line in open(os.path.join(HERE, "strings.txt"), encoding="utf-8"):
        line = line.rstrip("\n")
        if not line.strip() or line.startswith("#"):
            continue
        sid, en, de = [f.strip() for f in line.split("|")]
        for pack, text in zip(packs, (en, de)):
            if len(text) >= 2 and text[0] == text[-1] == '"':
                text = text[1:-1]
            pack[int(sid)] = text
    return packs


def language_pack(texts):
    """Archive l<n>_0: entry id = readUTF text; ids without a text stay empty (read as null)."""
    return archive([utf(texts[i]) if i in texts else b"" for i in range(max(texts) + 1)])


# ---------------------------------------------------------------------------------------------
# Image fonts (ImageFont): a glyph atlas PNG and a metrics stream

def load_glyphs():
    lines = open(os.path.join(HERE, "font.txt"), encoding="utf-8").read().split("\n")
    glyphs = {}
    i = 0
    while i < len(lines):
        if lines[i].startswith("chars: "):
            chars = lines[i][len("chars: "):]
            rows = [lines[i + 1 + r].split(" ") for r in range(9)]
            for k, c in enumerate(chars):
                glyphs[c] = [rows[r][k] for r in range(9)]
            i += 10
        else:
            i += 1
    return glyphs


def make_font(glyphs, colour):
    """Each glyph: its ink in `colour` with a 1-px black outline, on transparency.

    The 9 glyph rows sit 7 above and 2 below the baseline; with the outline a glyph box is
    11 rows tall and starts 8 rows above the baseline. Spacing -1 lets the outlines of
    neighbouring glyphs share a column."""
    cells = []
    for c in sorted(glyphs) + [" "]:
        if c == " ":
            ink = set()
            width = 2
        else:
            ink = {(x, y) for y, row in enumerate(glyphs[c]) for x, ch in enumerate(row) if ch == "#"}
            x0 = min(x for x, _ in ink)
            ink = {(x - x0, y) for x, y in ink}
            width = max(x for x, _ in ink) + 1
        cells.append((c, ink, width + 2))
    height = 11
    # pack into rows at most 256 px wide (glyph x is one unsigned byte)
    place, x, y = {}, 0, 0
    for c, ink, w in cells:
        if x + w > 256:
            x, y = 0, y + height
        place[c] = (x, y)
        x += w
    aw, ah = 256, y + height
    pix = {}
    for c, ink, w in cells:
        gx, gy = place[c]
        for (ix, iy) in ink:
            for dx in (-1, 0, 1):
                for dy in (-1, 0, 1):
                    pix.setdefault((gx + 1 + ix + dx, gy + 1 + iy + dy), 0)
        for (ix, iy) in ink:
            pix[(gx + 1 + ix, gy + 1 + iy)] = colour
    image = png(aw, ah, lambda px, py: rgb(pix[(px, py)]) if (px, py) in pix else (0, 0, 0, 0))
    # metrics: s16 count, s8 spacing, s8 ascent, s8 descent, then runs of consecutive chars
    metrics = be("hbbb", len(cells), -1, 9, 3)
    order = sorted(cells, key=lambda t: ord(t[0]))
    run = []
    for k, cell in enumerate(order):
        run.append(cell)
        nxt = order[k + 1][0] if k + 1 < len(order) else None
        if nxt is None or ord(nxt) != ord(cell[0]) + 1 or len(run) == 255:
            metrics += be("BH", len(run), ord(run[0][0]))
            for c, ink, w in run:
                gx, gy = place[c]
                metrics += be("Bhbbb", gx, gy, w, height, 8)
            run = []
    return image, metrics


# ---------------------------------------------------------------------------------------------
# Placeholder sprites (Sprite(int, boolean), compact coordinates, no modifiers): every frame is
# one filled rectangle (FrameData event type 2) of one colour. Extra frames reuse frame 0.

def sprite(w, h, colour, anchor="c", frames=1, ms=200, tiles=()):
    """anchor: where the drawing point sits on the rectangle (centre, top-left, top-right),
    or the rectangle's (x, y) offset from it."""
    rx, ry = {"c": (-(w // 2), -(h // 2)), "tl": (0, 0), "tr": (-w, 0)}.get(anchor, anchor)
    wide = ms > 255
    out = be("BBBB", 2 if wide else 0, frames, 1, 0)            # v, n, looping, relativeTiming
    out += be("hhBBB", -rx, -ry, w, h, 0)                         # origin, bounds, flags
    out += bytes([255] + [0] * (frames - 1))                      # frame links
    out += b"".join(be("i", ms) if wide else be("B", ms) for _ in range(frames))
    out += b"\0"                                                  # no modifiers
    out += be("BBB", w, h, len(tiles))                            # cell size, tiles
    for tid, (tx, ty, tw, th) in enumerate(tiles):
        out += be("BbbBB", tid, tx, ty, tw, th)
    out += be("h", 1) + be("BI", 2, 0xFF000000 | colour) + be("bbBB", rx, ry, w, h)
    return out


SPRITES = {
    # splash (screen 25): ends after 2 s; intro pictures per language (screen 26)
    65557: sprite(80, 60, 0x1E5AA8, ms=2000),
    **{i: sprite(120, 120, 0x3A6EA5, (28, 50)) for i in (65745, 65843, 65844, 65845, 65846, 65847)},
    # loading screen logo and background
    65808: sprite(120, 24, 0xE0A020), 65817: sprite(160, 120, 0x803010),
    # main menu title per language
    **{i: sprite(100, 18, 0x2F8FD0) for i in range(65837, 65843)},
    # list scroll arrows: up 65559/65561/65560, down 65562/65564/65563
    **{i: sprite(9, 5, 0xD0D0D0) for i in range(65559, 65565)},
    # title bars under the headings of screens 40/41 (ItemList.titleBar) and 38 (boardTitleBar)
    65553: sprite(176, 14, 0x10305A, "tl"), 65554: sprite(176, 14, 0x10305A, "tl"),
    # page arrows (picker, medals, level board)
    65651: sprite(8, 14, 0xE0E0E0), 65658: sprite(8, 14, 0xE0E0E0),
    # group-0 preload
    65597: sprite(16, 16, 0x808080), 65643: sprite(16, 16, 0x808080), 65657: sprite(16, 16, 0x808080),
    # HUD: digits (frames 0-8 = 1-9, 9 = 0, 10 = separator), level sign, time label, icons, banners
    65594: sprite(7, 10, 0xF0F0F0, frames=11, ms=100, tiles=[(-4, -5, 8, 10)]),
    65778: sprite(24, 12, 0x305080, frames=11, ms=100, tiles=[(26, 0, 8, 10)]),
    65823: sprite(40, 10, 0x305080, "tr", tiles=[(-40, 0, 40, 10)]),
    65656: sprite(40, 10, 0x803030, "tr", tiles=[(-40, 0, 40, 10)]),
    65803: sprite(100, 20, 0x305080), 65785: sprite(24, 8, 0x305080),
    # level board (screen 38): cells are tiles 0-4
    65766: sprite(160, 60, 0x204060, "tl", tiles=[(10 + 28 * i, 20, 20, 20) for i in range(5)]),
    65815: sprite(176, 220, 0x102040, "tl"), 65814: sprite(176, 14, 0x10305A, "tl"),
    65765: sprite(8, 8, 0x909090), 65771: sprite(8, 8, 0x40C040), 65768: sprite(8, 8, 0xF0D020),
    65668: sprite(12, 12, 0xF04040), 65789: sprite(16, 16, 0x808080), 65825: sprite(16, 16, 0x808080),
    65826: sprite(16, 16, 0x404040), 65576: sprite(16, 16, 0xC04040),
    **{i: sprite(40, 6, 0x3080C0, "tl") for i in (65769, 65821, 65770, 65767, 65764)},
    # ship picker (screen 40)
    65706: sprite(40, 40, 0x5080B0), 65818: sprite(40, 40, 0x5080B0),
    65707: sprite(80, 80, 0x203050, "tl"), 65820: sprite(80, 80, 0x203050, "tl"),
    65755: sprite(12, 12, 0xF0D020), 65828: sprite(4, 64, 0x203050, "tl"),
    65753: sprite(6, 6, 0x40C0F0), 65754: sprite(6, 6, 0xF06040),
    # medals (screen 42): page icons show frame = medals won
    65807: sprite(40, 40, 0xB08040, "tl", frames=11), 65809: sprite(40, 40, 0xB0B0B0, "tl", frames=11),
    65810: sprite(40, 40, 0xE0C040, "tl", frames=11), 65812: sprite(8, 8, 0xF0D020),
    65819: sprite(12, 12, 0x40C0F0),
}

# r1 entry layout (id & 0xFFFF): 0 scene, 1-8 fonts, 9-13 music, 14/15 link arrows, 16 link table

MIDI = (b"MThd" + be("IHHH", 6, 0, 1, 96)                            # format 0, 1 track
        + b"MTrk" + be("I", 11) + bytes([0, 0xFF, 0x51, 3, 0x07, 0xA1, 0x20,  # tempo 120 bpm
                                           0x83, 0x00, 0xFF, 0x2F, 0x00]))     # 2 s of rest, end

# ---------------------------------------------------------------------------------------------
# Scene (DialogScene.Load): tiles 0-24, groups 25-42, branches 43-44. An action is an index
# into the target table and also the command Config.onCommand runs, so pure navigation uses
# numbers that onCommand ignores.

ACTIONS = {
    0: 29,    # trial time is up (Config.requestExit)
    1: 1,     # help
    2: 27,    # more games, first visit (command 2 marks the links as seen)
    3: 0,     # back from level board 38, picker 40, best times 41
    4: 40,    # play: command 4 = story mode, then the ship picker
    5: 15,    # game over / level done
    7: 38,    # picker done (story), level list entries: the level board
    8: 37,    # endless game (command 8 starts it); also picker done in endless mode
    9: 9,     # language list in the options
    10: 37,   # level board: play the chosen level (command 10)
    11: 16,   # game paused
    12: 12, 13: 13, 14: 14, 17: 17, 19: 19,  # world lists
    16: 37,   # retry (command 16)
    18: 37,   # next level (command 18)
    26: 37,   # play again in the mode last played (command 26)
    20: 0,    # quit the level (command 20)
    21: -1,   # pause menu sound choice (command 21)
    23: 4,    # reset progress (command 23)
    27: 27,   # more games
    28: 28,   # demo page at start
    30: 30,   # buy page
    35: 35,   # exit
    37: 37,   # resume the game
    39: 39,   # demo page before exit
    40: 0,    # medals closed
    41: -1,   # options sound choice (command 41)
    45: 4,    # language chosen in the options (command 45)
    47: 25,   # sound on (command 47)
    48: 25,   # sound off (command 48)
    49: 7,    # language chosen at first start (command 49)
    50: 0, 51: 2, 52: 3, 53: 4, 54: 5, 55: 7, 56: 8, 57: 18, 58: 26, 59: 44, 60: 41, 61: 42,
}

SK_SELECT, SK_OK, SK_BACK, SK_EXIT = 0, 1, 5, 6


def btn(text, action):
    return ("btn", text, action)


def txt(text):
    return ("text", text)


def choice(text, options, action):
    return ("choice", text, options, action)


def tile(code, title, items, left=(SK_SELECT, None), right=(-1, None), mode=0, style=0,
         title_sprite=-1):
    return dict(code=code, title=title, items=items, left=left, right=right, mode=mode,
                style=style, title_sprite=title_sprite)


def back(action):
    return (SK_BACK, action)


def level_list(title):
    # the title has two empty lines under it: Config draws the unlock hint there (y 30)
    return tile(0, title, [btn(61, 7) for _ in range(8)], right=back(13))


TILES = {
    0: tile(0, -1, [btn(48, 30), btn(50, 2), btn(27, 4), btn(204, 50), btn(205, 8), btn(50, 27),
                    btn(206, 13), btn(87, 60), btn(208, 50), btn(209, 61), btn(210, 53),
                    btn(211, 1), btn(212, 54), btn(213, 52)],
            right=(SK_EXIT, 52), title_sprite=65842),       # title: the language logo sprite
    1: tile(0, 211, [txt(k) for k in range(223, 228)], left=(-1, None), right=back(50), mode=1),
    2: tile(0, 220, [btn(99, 23), btn(202, 53), txt(101)], right=back(53)),
    3: tile(0, 221, [btn(201, 39), btn(202, 50)], right=back(50)),
    4: tile(0, 210, [choice(215, [216, 217], 41), btn(-1, 50), btn(-1, 50), btn(-1, 50),
                     btn(218, 9), btn(219, 51)], right=back(50)),
    5: tile(0, 212, [txt(k) for k in range(228, 232)], left=(-1, None), right=back(50), mode=1),
    7: tile(3, 200, [btn(201, 47), btn(202, 48)], style=4),
    8: tile(3, 203, [], style=4),          # rows come from the language packs (command 49)
    9: tile(0, 218, [], right=back(53)),   # rows come from the language packs (command 45)
    12: level_list(247),
    13: tile(0, 206, [btn(56, 19), btn(57, 57), btn(58, 17), btn(59, 12), btn(60, 14)],
             right=back(50)),
    14: level_list(248),
    15: tile(0, 27, [btn(238, 50), btn(237, 26), btn(87, 60)], right=back(50)),
    16: tile(1, 232, [btn(233, 37), btn(234, 20), btn(235, 16), choice(215, [216, 217], 21)],
             right=back(37)),
    17: level_list(246),
    18: level_list(245),
    19: level_list(244),
}

GROUPS = {  # entry: (resource group, child actions; -2 from tick takes child 0)
    25: (4, [58]), 26: (4, [59]), 27: (5, [50]), 28: (3, [50]), 29: (3, [50]), 30: (3, [50]),
    35: (-1, []), 37: (2, []), 38: (5, []), 39: (3, [35]), 40: (5, []), 41: (0, []), 42: (0, []),
}

BRANCHES = {43: (56, 55),   # language not chosen yet: language list, else the sound prompt
            44: (28, 50)}   # demo running: demo page, else the main menu

T, G, B = 25, 18, 2
START = 43


def img(key=-1, kind=0):
    return be("ib", key, kind)


def tile_record(t):
    out = be("BBBB", len(t["items"]), t["mode"], 0, t["style"]) + be("i", t["title"])
    out += img(t["title_sprite"], 2) if t["title_sprite"] != -1 else img()
    out += be("B", 1)                                           # title flags
    for key, action in (t["left"], t["right"]):
        out += be("bB", key, 255 if action is None else action)
    for it in t["items"]:
        if it[0] == "btn":
            out += be("Bi", 0, it[1]) + img() * 3 + be("B", it[2])
        elif it[0] == "text":
            out += be("Bi", 4, it[1]) + img()
        else:
            _, text, options, action = it
            out += be("Bi", 1, text) + img() * 4 + be("B", len(options))
            out += b"".join(be("i", o) for o in options) + img() * len(options) + be("B", action)
    return out


def scene():
    n = T + G + B
    empty_tile = tile(-1, -1, [], left=(-1, None))
    records, codes = [], []
    for e in range(n):
        if e < T:
            t = TILES.get(e, empty_tile)
            codes.append(t["code"])
            records.append(tile_record(t))
        elif e < T + G:
            code, children = GROUPS.get(e, (-1, []))
            codes.append(code)
            records.append(bytes([len(children)] + children))
        else:
            codes.append(-1)
            records.append(bytes(BRANCHES[e]))
    count = max(ACTIONS) + 1
    head = be("BB", count, 0) + b"".join(be("h", ACTIONS.get(a, -1)) for a in range(count))
    head += be("BBBB", 6, T, G, B) + b"".join(be("b", c) for c in codes)
    pos = len(head) + 2 * n + 1
    offsets = []
    for r in records:
        offsets.append(pos)
        pos += len(r)
    assert pos < 32768
    return head + b"".join(be("h", o) for o in offsets) + be("B", START) + b"".join(records)


def scene_string_ids():
    ids = set()
    for t in TILES.values():
        ids.add(t["title"])
        for it in t["items"]:
            ids.add(it[1])
            if it[0] == "choice":
                ids.update(it[2])
    return ids - {-1}


# ---------------------------------------------------------------------------------------------
# Soft keys (r5 entry 8): u8 item, s32 label string, u8 image kind, s32 image id, u8 value.
# Value 0/1 places the item on the left soft key, others on the right; 2 also means "back".

SOFT_KEYS = [(SK_SELECT, 3, 0), (SK_OK, 190, 1), (SK_BACK, 191, 2), (SK_EXIT, 192, 3), (14, 193, 2),
             (24, 186, 0), (34, 178, 0), (50, 2, 0), (51, -2, 0), (52, 3, 0), (53, 17, 0),
             (55, 7, 2)]

# link pages (r1 entry 16): u8 rows, rows x (body text, title text, icon image, title image)
LINK_PAGES = [(243, 240, -1, -1), (243, 241, -1, -1), (243, 242, -1, -1)]

# properties (p): key byte + UTF. 7 (language) is left out so the first start asks for it, and
# the distributor's links (5) come from a JAD only; 22 = soft-key label style 1 (string 173
# after the link page texts).
PROPERTIES = [(22, "1")]


def main():
    packs = load_strings()
    glyphs = load_glyphs()
    for k in (0, 1, 3):                          # each pack: its own name, code, select word
        assert packs[0][k] != packs[1][k], k
    used = {c for pack in packs for s in pack.values() for c in s}
    missing = used - set(glyphs) - {" "}
    assert not missing, "characters without a glyph: %r" % sorted(missing)
    needed = scene_string_ids() | {k for _, k, _ in SOFT_KEYS if k >= 0}
    needed |= {k for row in LINK_PAGES for k in row[:2]}
    for pack in packs:
        assert needed <= set(pack), sorted(needed - set(pack))
        assert set(pack) == set(packs[0]), "both packs need the same ids"

    white, yellow, salmon = 0xFFFFFF, 0xFFE030, 0xFF9070
    fonts = [make_font(glyphs, yellow),   # 65537/8: titles, soft keys
             make_font(glyphs, white),    # 65539/40: focused items, dialogs, loading text
             make_font(glyphs, white),    # 65541/2: built and dropped by Config
             make_font(glyphs, salmon)]   # 65543/4: list items, blinking highlight
    r1 = [b""] * 312
    r1[0] = scene()
    for i, (image, metrics) in enumerate(fonts):
        r1[1 + 2 * i], r1[2 + 2 * i] = image, metrics
    for i in range(9, 14):
        r1[i] = MIDI
    arrow = png(6, 10, lambda x, y: rgb(0xE0E0E0))
    r1[14] = r1[15] = arrow
    r1[16] = be("b", len(LINK_PAGES)) + b"".join(be("iiii", *row) for row in LINK_PAGES)
    for sid, data in SPRITES.items():
        assert sid >> 16 == 1 and not r1[sid & 0xFFFF]
        r1[sid & 0xFFFF] = data

    r4 = [b""] * 72
    r4[70] = be("i", 4 << 16 | 71)                       # palette index: one palette, r4#71
    r4[71] = bytes([0, 0, 0, 255, 255, 255])             # colour 0 (transparent), white

    r5 = [b""] * 9
    r5[8] = b"".join(be("BiBiB", key, label, 0, -1, value) for key, label, value in SOFT_KEYS)

    files = {"r1": archive(r1), "r4": archive(r4), "r5": archive(r5),
             "l0_0": language_pack(packs[0]), "l1_0": language_pack(packs[1]),
             "p": b"".join(be("b", k) + utf(v) for k, v in PROPERTIES)}
    os.makedirs(OUT, exist_ok=True)
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)
        print("%-5s %7d bytes" % (name, len(data)))


if __name__ == "__main__":
    main()
