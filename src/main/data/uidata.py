"""Writes the string package /1 from strings.txt and the UI screens /21 from screens.txt.

/1  (GameCanvas.loadStrings): u16 entry count 6, 6 x u16 cumulative end offsets, then per
    locale (EN FR DE IT ES PT) 205 x s16 string offsets and the text bytes.
/21 (Widget.loadScreens): s32 0, s8 colour count + s32 colours, s8 mask count + s32 masks,
    s16 screen count, then per screen s16 size and { s8 widget count, per widget s8 14 and
    14 x s16 attrs }.  The attribute layout per kind is the one Widget reads (see screens.txt).
"""
import os
import re
import struct

from gamedata import package, span

LOCALES = 6
LANG_OFFSETS = (32, 32, 32, 33, 32, 31)   # GameCanvas.langOffsets: where the version goes
NSTRINGS = 204
KINDS = {"box": 5, "text": 3, "icon": 4, "timer": 6, "list": 7, "item": 8, "gap": 6}
ALIGN = {"l": 0, "c": 1, "r": 2}
TEXT_DEFAULTS = {"font": 0, "sp": 0, "fs": 3, "pad": 2, "lh": 8, "gap": 0, "col": 0}


def read_strings(path):
    texts = {}
    for n, line in enumerate(open(path, encoding="ascii"), 1):
        line = line.rstrip("\n").rstrip()
        if not line or line.startswith("#"):
            continue
        m = re.match(r"(\d+)(?:\s+(.*))?$", line)
        if not m or int(m.group(1)) in texts or int(m.group(1)) >= NSTRINGS:
            raise ValueError("strings.txt:%d: bad or repeated id" % n)
        texts[int(m.group(1))] = m.group(2) or ""
    missing = [i for i in range(NSTRINGS) if i not in texts]
    if missing:
        raise ValueError("strings.txt: ids missing: %s" % missing)
    return texts


def string_entry(texts, locale):
    offsets, data = [], b""
    for i in range(NSTRINGS):
        text = texts[i]
        if "{v}" in text:
            # five placeholder bytes, padded to the locale's version offset
            head = text[:text.index("{v}")]
            pad = LANG_OFFSETS[locale] - len(head)
            if pad < 0:
                raise ValueError("string %d: version slot past offset %d" % (i, LANG_OFFSETS[locale]))
            text = head + " " * pad + "x.x.x" + text[text.index("{v}") + 3:]
        offsets.append(len(data))
        data += text.encode("ascii")
    offsets.append(len(data))
    return struct.pack(">205h", *offsets) + data


def read_screens(path):
    colours, masks, screens, cur = {}, {}, {}, None
    for n, raw in enumerate(open(path, encoding="ascii"), 1):
        line = raw.split("#", 1)[0].split()
        if not line:
            continue
        where = "screens.txt:%d" % n
        if line[0] in ("colour", "mask"):
            table = colours if line[0] == "colour" else masks
            table[int(line[1])] = (line[2], int(line[3], 16))
        elif line[0] == "screen":
            cur = screens.setdefault(int(line[1]), {})
        else:
            first, last = span(line[0])
            for idx in range(first, last + 1):
                if idx in cur:
                    raise ValueError("%s: widget %d defined twice" % (where, idx))
                w = {"kind": line[1], "where": where}
                for arg in line[2:]:
                    if arg.startswith("@"):
                        w["geom"] = [int(v) for v in arg[1:].split(",")]
                    elif arg.startswith("ok>"):
                        w["ok"] = int(arg[3:])
                    elif "=" in arg:
                        key, val = arg.split("=", 1)
                        w[key] = val
                    else:
                        w[arg] = True
                cur[idx] = w
    return colours, masks, screens


def colour_index(colours, name):
    for i, (cname, _) in colours.items():
        if cname == name:
            return i
    raise ValueError("unknown colour " + name)


def mask_index(masks, name):
    for i, (mname, _) in masks.items():
        if mname == name:
            return i
    raise ValueError("unknown mask " + name)


def encode_screen(sid, ws, colours, masks):
    count = len(ws)
    if sorted(ws) != list(range(count)):
        raise ValueError("screen %d: widget indexes are not 0..%d" % (sid, count - 1))
    parent = {0: -1}
    for idx, w in ws.items():
        for key in ("kids", "shows"):
            if key in w:
                a, b = span(w[key])
                for c in range(a, b + 1):
                    if c in parent:
                        raise ValueError("screen %d: widget %d has two parents" % (sid, c))
                    parent[c] = idx
        if "items" in w:
            a, b = span(w["items"])
            for c in range(a, b + 1):
                parent.setdefault(c, idx)
    out = struct.pack(">b", count)
    for idx in range(count):
        w = ws[idx]
        kind = KINDS[w["kind"]]
        a = [0] * 14
        a[0] = (parent.get(idx, -1) & 0xFF) << 8 | kind
        a[1] = int(w.get("state", -1 if kind == 4 else 0))
        if w["kind"] == "gap":
            pass
        elif kind == 6:
            a[2] = 1 if w.get("run") else 0
            a[3] = int(w.get("max", 1)) << 8 | (int(w.get("then", -1)) & 0xFF)
        elif kind == 8:
            a[2] = 0 if w.get("off") else 1
            a[3], a[4] = [int(v) for v in w.get("cur", "0,0").split(",")]
            a[5], a[6] = [int(v) for v in w.get("scroll", "0,0").split(",")]
            a[7] = int(w.get("map", 0))
            nav = [mask_index(masks, d) << 8 | int(w[d]) for d in ("up", "down", "left", "right") if d in w]
            a[8:12] = (nav + [-1] * 4)[:4]
            a[12] = mask_index(masks, "ok") << 8 | w["ok"] if "ok" in w else -1
        else:
            a[2:6] = w["geom"]
            a[6] = (0 if w.get("off") else 1) | (4 if w.get("soft") else 0)
            a[7] = colour_index(colours, w.get("fill", "none"))
            a[8] = colour_index(colours, w.get("line", "none"))
            if kind in (5, 7) and ("kids" in w or "shows" in w):
                first, last = span(w.get("kids", w.get("shows")))
                a[9] = first | (last - first + 1) << 8
            if kind == 3:
                t = dict(TEXT_DEFAULTS)
                t.update((k, int(v)) for k, v in w.items() if k in TEXT_DEFAULTS)
                a[9] = int(w["rt"]) if "rt" in w else int(w["s"])
                a[10] = t["sp"] & 0xFF | ALIGN[w.get("align", "l")] << 8 | t["font"] << 12
                a[11] = t["fs"] & 0xFF | t["pad"] << 8
                a[12] = (1 if "rt" in w else 0) | t["col"] << 8
                a[13] = t["lh"] | t["gap"] << 8
            elif kind == 4:
                a[9] = int(w.get("cell", 0)) | int(w["font"]) << 8
                a[10] = int(w.get("frame", 0)) & 0xFF
                a[11] = int(w.get("offy", 0))
                a[12] = int(w.get("offx", 0))
            elif kind == 7:
                first, last = span(w["items"])
                cursor = w.get("cursor", "none")
                a[10] = first | (last - first + 1) << 8
                a[11] = int(w.get("sel", 0)) | (0xFF if cursor == "none" else int(cursor)) << 8
        out += struct.pack(">b14H", 14, *[v & 0xFFFF for v in a])
    return out


def add_wraps(ws):
    """wrap=ud / lr / udlr on a list: entries with no keys of their own on that axis move to
    the neighbouring entry, wrapping around."""
    for w in ws.values():
        if w["kind"] != "list" or "wrap" not in w:
            continue
        first, last = span(w["items"])
        n = last - first + 1
        for pos in range(n):
            item = ws[first + pos]
            for axis, back, ahead in (("ud", "up", "down"), ("lr", "left", "right")):
                if any(c in w["wrap"] for c in axis) and back not in item and ahead not in item:
                    item[back] = (pos - 1) % n
                    item[ahead] = (pos + 1) % n


def write(srcdir, outdir):
    texts = read_strings(os.path.join(srcdir, "strings.txt"))
    with open(os.path.join(outdir, "1"), "wb") as f:
        f.write(package([string_entry(texts, loc) for loc in range(LOCALES)]))

    colours, masks, screens = read_screens(os.path.join(srcdir, "screens.txt"))
    ncol = max(colours) + 1
    table = [colours[i][1] if i in colours else 0 for i in range(ncol)]
    nmask = max(masks) + 1
    data = struct.pack(">ib%di" % ncol, 0, ncol, *table)
    data += struct.pack(">b%di" % nmask, nmask, *[masks[i][1] for i in range(nmask)])
    data += struct.pack(">h", len(screens))
    for sid in range(len(screens)):
        add_wraps(screens[sid])
        block = encode_screen(sid, screens[sid], colours, masks)
        data += struct.pack(">h", len(block)) + block
    with open(os.path.join(outdir, "21"), "wb") as f:
        f.write(data)
