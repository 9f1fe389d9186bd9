"""Writes the game data files from the text sources beside this script:

  images.txt -> /10 (image table) and one plain PNG per used slot, named by slot number
  levels.txt -> /20 (level rows, level configs, spawn rates, hero tables, menu shapes)
  boards.txt -> /22 (board configurations)
  banks.txt  -> /3  (font and sprite banks)
  sounds.txt -> /2  (package of MIDI files)

The formats are the ones the loaders in GameCanvas and Font read; each text file says what
its columns are.  All numbers in the binary files are big-endian unless noted."""
import os
import re
import struct
import zlib


def lines(path):
    """Yields the non-empty lines of a text source without comments (a '#' at the start of a
    line or after a space, followed by a space: '#RRGGBB' is a colour)."""
    with open(path) as f:
        for line in f:
            line = re.sub(r"(^|\s)#(\s.*)?$", "", line.rstrip("\n")).rstrip()
            if line.strip():
                yield line


def package(entries):
    """u16 entry count, the cumulative end offset of each entry as u16, then the entries (the
    layout GameCanvas.openPackage reads, and loadTable for /22)."""
    ends, total = [], 0
    for e in entries:
        total += len(e)
        ends.append(total)
    return struct.pack(">H%dH" % len(entries), len(entries), *ends) + b"".join(entries)


def span(text):
    """"N" or "N-M": the first and last number of the span."""
    a, _, b = text.partition("-")
    return int(a), int(b or a)


def sections(path):
    """Splits a source into [name args] headed sections: yields (header words, body lines)."""
    head, body = None, []
    for line in lines(path):
        if line.startswith("["):
            if head:
                yield head, body
            head, body = line[1:line.index("]")].split(), []
        else:
            body.append(line)
    if head:
        yield head, body


def num(s):
    return -1 if s == "-" else int(s, 0)


def keyvals(body, keys):
    """Reads 'key value...' lines: a known key word starts a new entry, the words after it are
    its values."""
    out, key = {}, None
    for word in " ".join(body).split():
        if word in keys:
            key = word
            out[key] = []
        else:
            out[key].append(word)
    return out


def colour(s):
    v = int(s.lstrip("#"), 16)
    return (v >> 16 & 255, v >> 8 & 255, v & 255)


# ---------------------------------------------------------------- images (/10 and PNGs)

def png(w, h, pixel):
    """A plain 8-bit RGB PNG; pixel(x, y) gives the (r, g, b) of each pixel."""
    raw = b"".join(b"\0" + bytes(c for x in range(w) for c in pixel(x, y)) for y in range(h))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def picture(style, w, h, cols):
    """flat: one colour; cells: 10-px wide cells, one colour each; grid: colour 0 with colour 1
    lines on the board's 10-px cell edges; frame: colour 0 inside a 2-px border of colour 1."""
    if style == "cells":
        return lambda x, y: cols[min(x // 10, len(cols) - 1)]
    if style == "grid":
        return lambda x, y: cols[1] if x % 10 == 0 or y % 10 == 2 else cols[0]
    if style == "frame":
        return lambda x, y: cols[1] if min(x, y, w - 1 - x, h - 1 - y) < 2 else cols[0]
    return lambda x, y: cols[0]


def write_images(src, out):
    table = bytearray(325)
    for line in lines(os.path.join(src, "images.txt")):
        f = line.split()
        slot, mask, w, h, style = int(f[0]), int(f[1], 0), int(f[2]), int(f[3]), f[4]
        # info: package number = slot, entry 31 and palette slot 15 = the plain PNG "/<slot>"
        table[slot * 5:slot * 5 + 5] = struct.pack(">HHB", (slot << 9 | 0x1FF) & 0xFFFF, mask, 0)
        with open(os.path.join(out, str(slot)), "wb") as g:
            g.write(png(w, h, picture(style, w, h, [colour(c) for c in f[5:]])))
    with open(os.path.join(out, "10"), "wb") as g:
        g.write(table)


# ---------------------------------------------------------------- levels (/20)

GEMS = "RGBY"        # gem kinds 0-3 in the row pictures; digits 0-3 are special blocks
LEVEL_KEYS = {       # levels.txt key: config key (GameState.configValue)
    "seed": 0, "rows": 1, "colours": 2, "specials": 3, "target": 4, "moves": 5, "kind": 6,
    "physics": 7, "rate": 8, "spthr": 9, "spint": 10, "wave": 11, "goal": 12, "tip": 13,
    "time": 15, "spawn": 16, "par": 17, "waves": 18}
LEVEL_DEFAULTS = {"specials": ["-"], "target": ["-"], "moves": ["-"], "physics": ["-"],
                  "rate": ["0"], "spthr": ["30", "40", "50"], "spint": ["8", "10", "12"], "wave": ["-"],
                  "tip": ["-"], "time": ["-"], "waves": ["0"], "spawn": ["3000"], "par": ["1000"]}
SPECIALS = "SIMT"    # special block kinds 0-3: stone, ice, metal, star


def row_records(pic):
    """Turns a row picture (top line first) into records [first, end, type...], bottom line
    first, one record per run of filled cells: they drop in that order and stack up."""
    for y, line in enumerate(pic):
        for x, c in enumerate(line):
            if c != "." and y + 1 < len(pic) and (x >= len(pic[y + 1]) or pic[y + 1][x] == "."):
                raise ValueError("cell above a gap in rows picture: %r" % line)
    out = bytearray()
    for line in reversed(pic):
        x = 0
        while x < len(line):
            if line[x] == ".":
                x += 1
                continue
            end = x
            while end < len(line) and line[end] != ".":
                end += 1
            out += bytes([x, end])
            for c in line[x:end]:
                t = GEMS.index(c) + 1 if c in GEMS else -(int(c) + 1)
                out += struct.pack(">b", t)
            x = end
    return bytes(out)


def level_value(key, word, level):
    if key == "specials":
        return 0 if word == "-" else sum(1 << (3 - SPECIALS.index(c)) for c in word)
    if key == "target":
        return -1 if word == "-" else GEMS.index(word)
    if key == "goal":
        if int(word) % 5:
            raise ValueError("level %d: goal %s is not a multiple of 5" % (level, word))
        return int(word) // 5
    if key == "tip":
        # icon:K shows special block K's picture and name; str:N shows string N.  Story levels
        # past the first world also name their world (bits 13-15).
        if word == "-":
            return -1
        kind, v = word.split(":")
        world = level // 3 if level < 24 else 0
        v = world << 13 | (0x1000 | SPECIALS.index(v) if kind == "icon" else int(v))
        return v - 0x10000 if v >= 0x8000 else v
    return num(word)


def write_gamedata(src, out):
    rowsets, configs, blocks = {}, {}, {}
    for head, body in sections(os.path.join(src, "levels.txt")):
        if head[0] == "rows":
            rowsets[int(head[1])] = row_records([l.strip() for l in body])
        elif head[0] == "level":
            kv = dict(LEVEL_DEFAULTS)
            kv.update(keyvals(body, LEVEL_KEYS))
            configs[int(head[1])] = kv
        else:
            blocks[head[0]] = [num(w) for w in " ".join(body).split()]

    # level rows: 14 unused bytes, 49 offsets (row sets 0-47 and the end), then the records
    blob = bytearray(14 + 49 * 2)
    offsets = []
    for r in range(48):
        offsets.append(len(blob))
        blob += rowsets.get(r, b"")
    offsets.append(len(blob))
    struct.pack_into(">49h", blob, 14, *offsets)
    if len(blob) > 2796:
        raise ValueError("level rows take %d bytes of 2796" % len(blob))
    blob += bytes(2796 - len(blob))

    # level configs: 21 bytes (keys 0-8, then 9-12 by difficulty) and 14 shorts (13, 14,
    # then 15-18 by difficulty) per level
    bytes_, shorts = bytearray(), []
    for lvl in range(52):
        kv = configs[lvl]
        vals = {}
        for key, k in LEVEL_KEYS.items():
            words = kv[key]
            vals[k] = [level_value(key, w, lvl) for w in (words * 3 if len(words) == 1 else words)]
        row = [vals[k][0] for k in range(9)] + [vals[k][d] for k in range(9, 13) for d in range(3)]
        bytes_ += struct.pack(">21b", *row)
        shorts += [vals[13][0], 0] + [vals[k][d] for k in range(15, 19) for d in range(3)]

    hero = blocks["hero"]
    data = (bytes(blob) + bytes(bytes_)
            + struct.pack(">9h", *blocks["spawnrates"])
            + struct.pack(">4b", *hero[:4]) + struct.pack(">32h", *hero[4:36])
            + struct.pack(">4b", *hero[36:40]) + struct.pack(">4h", 0, 0, 0, 0)
            + struct.pack(">51h", *blocks["circles"]) + struct.pack(">27h", *blocks["dots"])
            + struct.pack(">52h", *blocks["lines"]) + struct.pack(">728h", *shorts))
    if len(data) != 5702:
        raise ValueError("/20 is %d bytes, not 5702" % len(data))
    with open(os.path.join(out, "20"), "wb") as g:
        g.write(data)


# ---------------------------------------------------------------- boards (/22)

BOARD_KEYS = ["columns", "gems", "bar", "rise", "fall", "hold", "lock", "hurry", "launch",
              "weights", "decay", "boost", "hurrycaps", "fallcap", "liftcap", "kinds"]
# order in which the loader stores the 20 speed-table shorts read from the file
SPEED_ORDER = [1, 3, 4, 0, 2, 5, 6, 7, 8, 9, 10, 11, 18, 12, 15, 13, 14, 16, 17, 19]


def write_boards(src, out):
    records = []
    for head, body in sections(os.path.join(src, "boards.txt")):
        kv = {k: [int(w, 0) if ":" not in w else w for w in v] for k, v in keyvals(body, BOARD_KEYS).items()}
        speed = (kv["hold"] + kv["lock"] + kv["hurry"] + kv["launch"] + kv["weights"]
                 + kv["decay"] + kv["boost"] + kv["hurrycaps"] + kv["fallcap"] + kv["liftcap"])
        kinds = [tuple(int(v) for v in w.split(":")) for w in kv["kinds"]]
        rec = struct.pack(">4b", kv["rise"][0], kv["fall"][0], 0, kv["bar"][0])
        rec += struct.pack(">20h", *[speed[i] for i in SPEED_ORDER])
        rec += struct.pack(">bhbb", kv["columns"][0], 0, kv["gems"][0], len(kinds))
        rec += b"".join(struct.pack(">bb", c, w) for c, w in kinds)
        records.append(rec)
    with open(os.path.join(out, "22"), "wb") as g:
        g.write(package(records))


# ---------------------------------------------------------------- banks (/3)

NARROW = "!',.:;I|`1"


def write_banks(src, out):
    data = bytearray()
    for index, (head, body) in enumerate(sections(os.path.join(src, "banks.txt"))):
        if int(head[1]) != index:
            raise ValueError("bank %s is out of order" % head[1])
        palette, parts, names, frames, anims = [], [], {}, {}, {}
        for line in body:
            f = line.split()
            if f[0] == "palette":
                palette = [colour(c) for c in f[1:]]
            elif f[0] == "part":            # part NAME fill|line COLOUR W H
                names[f[1]] = len(parts)
                parts.append((254 if f[2] == "fill" else 255, int(f[3]), 0, int(f[4]), int(f[5])))
            elif f[0] == "glyphs":          # glyphs W H ADVANCE COLOUR: text frames 0-126
                w, h, adv, c = (int(v) for v in f[1:5])
                names["glyph"], names["narrow"] = len(parts), len(parts) + 1
                names["gap"], names["gapn"] = len(parts) + 2, len(parts) + 3
                parts += [(254, c, 0, w, h), (254, c, 0, 1, h), (254, c, 0, adv, 0),
                          (254, c, 0, adv - w + 1, 0)]
                for i in range(127):
                    narrow = i < 94 and chr(0x21 + i) in NARROW
                    frames[i] = [(names["narrow" if narrow else "glyph"], 0, 1),
                                 (names["gapn" if narrow else "gap"], 0, 0)]
            elif f[0] == "frame":           # frame N: PART DX DY, PART DX DY, ...
                n, cmds = line.split(":", 1)
                cmds = [c.split() for c in cmds.split(",") if c.strip()]
                frames[int(n.split()[1])] = [(names[c[0]], int(c[1]), int(c[2])) for c in cmds]
            elif f[0] == "anim":            # anim N[-M]: FRAME TICKS, FRAME TICKS, ...
                n, steps = line.split(":", 1)
                first, last = span(n.split()[1])
                for k in range(first, last + 1):
                    anims[k] = [tuple(int(v) for v in s.split()) for s in steps.split(",")]
            elif f[0] == "anims":           # anims N: anims 0..N-1 exist (unlisted: empty frame)
                for k in range(int(f[1])):
                    anims.setdefault(k, [(127, 4)])
        nframes = max(max(frames) + 1, 128)           # frame 127: the empty frame
        data += struct.pack(">hB", 0, 0) + bytes([len(palette)]) + b"".join(bytes(c) for c in palette)
        data += bytes([len(parts)]) + b"".join(struct.pack(">BBBBB", *p) for p in parts)
        data += bytes([nframes])
        for i in range(nframes):
            cmds = frames.get(i, [])
            data += bytes([len(cmds)]) + b"".join(struct.pack(">Bbbb", p, x, y, 0) for p, x, y in cmds)
        data += bytes([max(anims) + 1])
        for i in range(max(anims) + 1):
            steps = anims.get(i, [(127, 4)])
            data += bytes([len(steps)]) + b"".join(struct.pack(">BB", fr, t) for fr, t in steps)
    with open(os.path.join(out, "3"), "wb") as g:
        g.write(data)


# ---------------------------------------------------------------- sounds (/2)

NOTES = {"C": 0, "D": 2, "E": 4, "F": 5, "G": 7, "A": 9, "B": 11}


def varlen(v):
    out = [v & 0x7F]
    while v > 0x7F:
        v >>= 7
        out.insert(0, v & 0x7F | 0x80)
    return bytes(out)


def midi(tempo, program, notes):
    """A format-0 MIDI file: tempo, one instrument, a monophonic run of NOTE/EIGHTHS steps
    (R = rest) at 96 ticks per quarter note."""
    track = b"\0\xff\x51\x03" + struct.pack(">I", 60000000 // tempo)[1:] + b"\0\xc0" + bytes([program])
    wait = 0
    for n in notes:
        pitch, length = n.split("/")
        ticks = int(length) * 48
        if pitch == "R":
            wait += ticks
            continue
        key = 12 * (int(pitch[-1]) + 1) + NOTES[pitch[0]] + pitch[1:-1].count("#") - pitch[1:-1].count("b")
        track += varlen(wait) + bytes([0x90, key, 100]) + varlen(ticks) + bytes([0x80, key, 0])
        wait = 0
    track += varlen(wait) + b"\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def write_sounds(src, out):
    entries = {}
    for line in lines(os.path.join(src, "sounds.txt")):
        f = line.split()
        entries[int(f[0])] = midi(int(f[1]), int(f[2]), f[3:])
    with open(os.path.join(out, "2"), "wb") as g:
        g.write(package([entries[i] for i in range(len(entries))]))


def write(srcdir, outdir):
    write_images(srcdir, outdir)
    write_gamedata(srcdir, outdir)
    write_boards(srcdir, outdir)
    write_banks(srcdir, outdir)
    write_sounds(srcdir, outdir)
