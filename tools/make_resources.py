#!/usr/bin/env python3
"""Placeholder resources: flat-colour PNGs, animations, maps, scripts and MIDI sounds.

`python3 tools/make_resources.py` writes src/main/resources (standard library only; same bytes every run).
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def save(path, data):
    p = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, 'wb') as f:
        f.write(data)


def shorts(v):
    return struct.pack('>%dh' % len(v), *v)


# ---- images: [w, h, RGBA bytes]; colours are 0xRRGGBB ints, None is transparent
def new(w, h, c=None):
    I = [w, h, bytearray(4 * w * h)]
    box(I, 0, 0, w, h, c)
    return I


def box(I, x, y, w, h, c, line=0):
    if line:  # an outline `line` px thick, transparent inside
        for r in ((x, y, w, line), (x, y + h - line, w, line), (x, y, line, h), (x + w - line, y, line, h)):
            box(I, *r, c)
        return
    px = bytes((c >> 16 & 255, c >> 8 & 255, c & 255, 255)) if c is not None else bytes(4)
    x0, x1 = max(x, 0), min(x + w, I[0])
    for yy in range(max(y, 0), min(y + h, I[1])):
        if x1 > x0:
            I[2][4 * (yy * I[0] + x0):4 * (yy * I[0] + x1)] = px * (x1 - x0)


# 3x5 font: five rows of three bits (octal digits), one glyph per character of CH
CH = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ<>?/^ "
GL = ("75557 26227 71747 71317 55711 74717 74757 71122 75757 75717 25755 65656 34443 65556 74647 74644 34553 "
      "55755 72227 11152 55655 44447 57755 65555 25552 65644 25563 65655 34216 72222 55557 55552 55775 55255 "
      "55222 71247 12421 42124 71202 11244 25000 00000").split()


def label(I, s, x, y, w, h, c, k=2):  # text centred in the box x, y, w, h
    x, y = x + (w - (4 * len(s) - 1) * k) // 2, y + (h - 5 * k) // 2
    for i, ch in enumerate(s):
        g = GL[CH.index(ch)]
        for r in range(5):
            for b in range(3):
                if int(g[r]) >> (2 - b) & 1:
                    box(I, x + (4 * i + b) * k, y + r * k, k, k, c)


def ink(c):  # black on light colours, white on dark
    return 0 if (c >> 16) * 3 + (c >> 8 & 255) * 6 + (c & 255) > 1400 else 0xFFFFFF


def png(path, I):
    w, h, d = I
    raw = b''.join(b'\0' + bytes(d[4 * w * y:4 * w * (y + 1)]) for y in range(h))
    ch = lambda t, b: struct.pack('>I', len(b)) + t + b + struct.pack('>I', zlib.crc32(t + b))
    save(path, b'\x89PNG\r\n\x1a\n' + ch(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
         + ch(b'IDAT', zlib.compress(raw, 9)) + ch(b'IEND', b''))


def sheet(blocks):
    """Packs blocks (w, h, colour, label, outline) in shelves 264 px wide: returns the image and a rect for each block.
    Plain blocks of one colour share one area (any part of it is that colour)."""
    key = lambda b: b if b[3] or b[4] else (0, 0, b[2], '', 0)
    size, at, x, y, rh = {}, {}, 0, 0, 0
    for b in blocks:
        w, h = size.get(key(b), (0, 0))
        size[key(b)] = max(w, b[0]), max(h, b[1])
    for k in sorted(size, key=lambda k: -size[k][1]):
        w, h = size[k]
        if x + w > 264:
            x, y, rh = 0, y + rh + 1, 0
        at[k], x, rh = (x, y), x + w + 1, max(rh, h)
    I = new(max(at[k][0] + size[k][0] for k in at), y + rh)
    for k, (x, y) in at.items():
        box(I, x, y, *size[k], k[2], k[4])
        label(I, k[3], x, y, *size[k], ink(k[2]))
    return I, [at[key(b)] + b[:2] for b in blocks]


def anim(n, rects, frames, anims, stype=0):
    """frames: (parts [(rect, dx, dy)], 8 box shorts); anims: ([(frame, ticks)], velX, velY)."""
    v = [stype, len(rects)] + [a for r in rects for a in r] + [len(frames)]
    for parts, bx in frames:
        v += [len(parts)] + [a for r, dx, dy in parts for a in (r, 0, dx, dy)] + list(bx)
    v += [len(anims)]
    for seq, vx, vy in anims:
        v += [len(seq)] + [a for p in seq for a in p] + [vx, vy, 0, 0]
    save('anim/%d.anim' % n, shorts(v))


def B(*box):  # body box, then attack box (zero when absent)
    return (list(box) + [0] * 8)[:8]


# ---- actors: seeds 0..4 green, defenders 5..11 blue, monsters 12..18 red, 19 turning point, 20 aim cursor, 21 flash
SEED = [0x30C030, 0x90E040, 0x20D0A0, 0xC0E020, 0x208040]
DEF = [0x3060FF, 0x30A0FF, 0x6040E0, 0x20C0E0, 0x4080C0, 0x2050B0, 0x8080FF]
MON = [0xE02020, 0xA01010, 0xFF6030, 0xE02090, 0xC03000, 0xFF5070, 0x901040]
RANGE = (-80, -80, 80, 80)  # a defender's body box is its range: findFreeTarget overlaps it with the monster's

for t in range(5):  # actions 0..3: the seed grows; one body box that a monster walking down x=81 overlaps
    I, R = sheet([(s, s, SEED[t], '', 0) for s in (8, 12, 16, 20)])
    png('m_s_image/Actor%d.png' % t, I)
    anim(t, R, [([(i, -s // 2, -s // 2)], B(-10, -10, 10, 10)) for i, s in enumerate((8, 12, 16, 20))],
         [([(i, 8)], 0, 0) for i in range(4)])

for t in range(5, 12):  # 0 idle, 1 attack (attack box = range, for types 7 and 9); 10 also carries the rocket
    c, lab = DEF[t - 5], str(t - 4)
    blocks = [(24, 28, c, lab, 0), (24, 28, 0xA0E0FF, lab, 0), (24, 28, 0x303060, lab, 0)]
    frames = [([(0, -12, -18)], B(*RANGE)), ([(1, -12, -18)], B(*RANGE + RANGE)), ([(2, -12, -18)], B(*RANGE))]
    anims = [([(0, 4)], 0, 0), ([(1, 3), (1, 3)], 0, 0)]
    if t == 10:  # 2 reload, 3 reloaded, 4 rocket up, 5 falling, 6 blast, 7 waits for the camera
        blocks += [(8, 16, 0xFFE000, '', 0), (48, 48, 0xFF8000, '', 0)]
        frames += [([(3, -4, -16)], B()), ([(4, -24, -24)], B(0, 0, 0, 0, -40, -40, 40, 40))]
        anims += [([(2, 4)], 0, 0), ([(1, 3), (0, 3)], 0, 0), ([(3, 2)], 0, -2048), ([(3, 2)], 0, 2048),
                  ([(4, 2)] * 3, 0, 0), ([(3, 2)], 0, 0)]
    if t == 11:  # 0..3 rest, each ends; 4..7 catch (the catch at the second of three frames)
        anims = [([(0, 6)], 0, 0)] * 4 + [([(1, 3)] * 3, 0, 0)] * 4
    I, R = sheet(blocks)
    png('m_s_image/Actor%d.png' % t, I)
    anim(t, R, frames, anims)

# monsters: 13 and 14 draw from Actor12.png; 0 up, 1 down (looks for seeds), 2 left, 3 right, 4 dies, 5 eats, 6 carries off left
mb = lambda t: [(24, 36, MON[t - 12], str(t - 11), 0), (24, 20, 0x505050, '', 0), (10, 10, SEED[0], '', 0)]
for t in range(12, 19):
    group = [12, 13, 14] if t < 15 else [t]
    I, R = sheet([b for g in group for b in mb(g)])
    if t in (12, 15, 16, 17, 18):
        png('m_s_image/Actor%d.png' % t, I)
    o, v, body = 3 * group.index(t), 256 * (4 if t in (14, 16, 18) else 3), B(-12, -32, 12, 0)
    frames = [([(o, -12, -36)], body), ([(o, -12, -38)], body), ([(o + 1, -12, -20)], body),
              ([(o, -12, -36), (o + 2, -5, -14)], body), ([(o, -12, -36), (o + 2, -5, -48)], body)]
    walk = [(0, 4), (1, 4)]
    anim(t, R, frames, [(walk, 0, -v), (walk, 0, v), (walk, -v, 0), (walk, v, 0),
                        ([(2, 3)] * 3, 0, 0), ([(3, 4)] * 4, 0, 0), ([(4, 4)], -v, 0)], 12 if t < 15 else 0)

png('m_s_image/Actor19.png', new(1, 1))  # turning point: never drawn; box +-4 px catches a monster's position
anim(19, [(0, 0, 1, 1)], [([], B(-4, -4, 4, 4))], [([(0, 10)], 0, 0)] * 4)
png('m_s_image/Actor20.png', sheet([(24, 24, 0xFFFF00, '', 2)])[0])  # aim cursor: 1 down, 2 up, 3 left, 4 right
anim(20, [(0, 0, 24, 24)], [([(0, -12, -12)], B())],
     [([(0, 10)], vx, vy) for vx, vy in ((0, 0), (0, 1024), (0, -1024), (-1024, 0), (1024, 0))])
I, R = sheet([(16, 16, 0xFFFF60, '', 0), (8, 8, 0xFFFFFF, '', 0)])
png('m_s_image/Actor21.png', I)
anim(21, R, [([(0, -8, -8)], B()), ([(1, -4, -4)], B())], [([(0, 2), (1, 2)], 0, 0)])

# ---- the HUD sheet: frame -> parts (dx, dy, w, h, colour, label, outline), drawn by ChoiceDialog.drawSprite
HI, GREY, LIGHT, DARK, PANEL, BLUE, RED = 0xFFD040, 0x808080, 0xE0E0C8, 0x182040, 0x30508C, 0x4070D0, 0xD03030
F = [[] for _ in range(105)]


def P(f, dx, dy, w, h, c, s='', o=0):
    F[f].append((dx, dy, (w, h, c, s, o)))


P(2, -1, 0, 240, 71, DARK, 'CHOOSE A GUIDE'); P(0, 0, 0, 240, 170, PANEL); P(1, 0, 0, 240, 37, DARK)
P(3, 0, 10, 132, 80, HI, 'GUIDE 1'); P(4, 3, 10, 132, 80, HI, 'GUIDE 2')
P(5, 0, 0, 200, 30, LIGHT, '< 1/2 >'); P(6, 0, 0, 200, 30, LIGHT, '< 2/2 >')
for k, s in enumerate(('STAGES', 'CHALLENGE', 'UPGRADE')):
    for m in range(3):
        P(7 + m, 39, 30 + 60 * k, 160, 44, HI if k == m else BLUE, s)
P(86, 139, 120, 60, 14, RED, 'LOCKED')
P(10, -1, 0, 240, 180, PANEL); P(10, -1, -40, 240, 30, DARK, 'STAGE'); P(11, 40, 8, 24, 40, HI, '>')
for k in range(8):
    P(12 + k, 0, 0, 130, 40, HI, 'STAGE %d' % (k + 1)); P(20 + k, 0, 0, 130, 40, GREY, 'STAGE %d' % (k + 1))
P(28, 0, 0, 46, 200, PANEL); P(28, 3, 4, 40, 24, BLUE, 'UP'); P(28, 3, 187, 40, 12, BLUE, 'DOWN')
P(58, 3, 4, 40, 24, PANEL); P(59, 3, 187, 40, 12, PANEL); P(31, 0, -4, 46, 40, HI)
for f, c, s in ((29, HI, 'P'), (30, 0xFF9020, 'M')):  # points and money counters (souls fly here)
    P(f, 0, 0, 96, 20, DARK); P(f, 2, 2, 26, 16, c, s)
for k in range(6):  # seed cards: 0 removes, k plants type k-1
    for f, edge in ((32 + k, HI), (38 + k, GREY)):
        P(f, 0, 0, 40, 36, edge); P(f, 3, 3, 34, 20, SEED[k - 1] if k else RED, str(k) if k else 'X')
for k in range(1, 8):  # defender cards: k builds type k+4
    for f, edge in ((43 + k, HI), (50 + k, GREY)):
        P(f, 8, 0, 40, 36, edge); P(f, 11, 3, 34, 20, DEF[k - 1], str(k))
P(60, 0, 0, 32, 32, HI, '', 2)
for k in range(3):
    P(61 + k, -8 + 3 * k, -22, 10, 10, 0xFFFF00); P(64 + k, -12, -4 - 2 * k, 24, 4, 0x40FFFF)
for k in range(6):
    P(67 + k, -60, -90, 120, 30, DEF[k + 1], 'NEW')
for k in range(4):
    P(73 + k, -60, -90, 120, 30, SEED[k + 1], 'NEW')
for k, s in enumerate(('SEEDS', 'TARGET', 'RATING', 'BONUS')):
    P(77, 9, (22, 72, 120, 174)[k], 100, 20, LIGHT, s)
for k in range(3):
    P(78 + k, 0, 0, 30, 24, (0xB07040, 0xC0C0C0, 0xFFD700)[k], 'CBA'[k])
P(81, 0, 0, 60, 30, HI, 'OK')
for f, c, s in ((82, PANEL, 'UPGRADE'), (85, 0x305070, 'INFO')):
    P(f, -1, 0, 240, 70, c); P(f, -1, -45, 240, 30, DARK, s)
P(83, 0, 0, 120, 26, DARK); P(83, 2, 3, 26, 20, HI, 'P'); P(84, 12, 2, 48, 44, HI, '', 3)
P(88, -50, -56, 40, 50, 0xFFA0C0, '1'); P(87, -50, -56, 40, 50, 0xA0FFC0, '2'); P(89, 0, -72, 240, 72, LIGHT)
for k, (s, c) in enumerate((('GO', HI), ('GO', GREY), ('BACK', LIGHT), ('GO', 0xFF9020), ('MENU', LIGHT),
                            ('INFO', LIGHT), ('YES', HI))):
    P(90 + k, 0, -18, 42, 18, c, s)
P(97, 0, 0, 142, 100, LIGHT); P(98, 0, 0, 22, 20, 0xFF9020, 'R')
P(99, 0, 0, 18, 18, HI, '0'); P(100, 0, 0, 18, 18, GREY, '0')
for f, c, s in ((101, GREY, '<'), (102, HI, '<'), (103, GREY, '>'), (104, HI, '>')):
    P(f, 0, 0, 20, 30, c, s)
I, R = sheet([p[2] for f in F for p in f])
png('UI/muster.png', I)
frames, i = [], 0
for f in F:
    frames.append(([(i + j, dx, dy) for j, (dx, dy, _) in enumerate(f)], B()))
    i += len(f)
anim(-1, R, frames, [])

# ---- screens, digit strips, souls, logo
for path, w, h, c in (('box.png', 240, 320, 0x302050), ('bk.png', 240, 320, 0x202030), ('UI/splash1.png', 240, 320, 0x203060),
                      ('UI/list.png', 240, 229, 0x304050), ('UI/lvupbk.png', 240, 148, 0x203040),
                      ('logo_bg.png', 240, 320, 0x101828), ('m_image/level1_bk.png', 240, 320, 0x3C6E32),
                      ('m_image/level1_0_tile.png', 16, 16, 0x3C6E32)):
    png(path, new(w, h, c))
I = new(200, 40, HI); label(I, 'SEED DEFENCE', 0, 0, 200, 40, DARK, 3); png('UI/splash2.png', I)
I = new(108, 162)
for k, s in enumerate(('START', 'MORE GAMES', 'OPTIONS', 'HELP', 'CREDITS', 'EXIT')):
    box(I, 0, 27 * k + 1, 108, 25, HI); label(I, s, 0, 27 * k, 108, 27, DARK)
png('UI/splash3.png', I)
I = new(12, 17)
for r in range(17):
    box(I, abs(r - 8) * 3 // 2, r, 12, 1, HI)  # an arrow pointing left; drawn mirrored on the right
png('UI/splash4.png', I)
for path, w, h, c in (('moneynum', 12, 12, 0xFFF0A0), ('hitnum1', 12, 11, 0xFFFFFF), ('hitnum2', 11, 10, 0xFF5050),
                      ('hitnum3', 18, 16, 0xFFFF40)):
    I, k = new(10 * w, h), min(w // 4, h // 5)
    for d in range(10):
        label(I, str(d), d * w + 1, 1, w, h, 0, k); label(I, str(d), d * w, 0, w, h, c, k)
    png('UI/%s.png' % path, I)
for n, c in enumerate((0x40FFFF, 0x80C0FF, 0xFFFFFF, 0xFFFF40, 0xFFA020)):
    I = new(12, 12, 0x202020); box(I, 2, 2, 8, 8, c); png('UI/soul%d.png' % (n + 1), I)
for name, w, h, c, s in (('m', 50, 50, 0xFF8020, 'S'), ('c', 50, 50, 0x40A0FF, 'D'), ('s', 48, 20, 0x40C040, ''),
                         ('t1', 48, 36, 0xFFFFFF, 'SEED'), ('t2', 48, 36, 0xFFFFFF, 'DEF')):
    I = new(w, h, c); label(I, s, 0, 0, w, h, ink(c)); png('logo_%s.png' % name, I)
for k, name in enumerate(('up', 'middle', 'down')):
    I = new(52, 56); box(I, 16, 18 * k, 20, 20, 0xFFD040); png('logo_%s.png' % name, I)

# ---- map: 30x20 tiles of 16 px (tiles: 0 grass, 1 wall (type 1), 2 path, 3 seed bed, 4 defender place)
I = new(80, 16)
for k, c in enumerate((0x3C6E32, 0x787882, 0xAA8C5A, 0x6E4628, 0x5A6E96)):
    box(I, 16 * k, 0, 16, 16, c); box(I, 16 * k, 0, 16, 16, c - 0x181818, 1)
png('m_image/level1_tile.png', I)
# turning points (x, y, action): up the right edge from the spawn (458, 320), a zigzag through the defence side,
# left along y=128 to x=81 between the seed columns, down over the seeds; if none is left, back along y=304
TURNS = [(458, 48, 2), (392, 48, 1), (392, 272, 2), (312, 272, 0), (312, 128, 2), (81, 128, 1), (81, 304, 3), (458, 304, 0)]
PLACES = [(424, 72), (424, 152), (424, 232), (352, 72), (352, 152), (352, 232), (280, 88), (280, 200)]
grid = [[0] * 30 for _ in range(20)]
pts = [(458, 320)] + [t[:2] for t in TURNS]
for (x0, y0), (x1, y1) in zip(pts, pts[1:]):
    for s in range(0, 401, 4):
        x, y = x0 + (x1 - x0) * s // 400, y0 + (y1 - y0) * s // 400
        grid[min((y - 8) // 16, 19)][x // 16] = 2
for r in range(10, 18):
    grid[r][3:7] = [3] * 4
for x, y in PLACES:
    grid[y // 16][x // 16] = 4
for r in range(20):
    grid[r][0] = 1  # the wall where a monster carrying a seed leaves (Actor type 12..18 action 6, leftTile == 3)
cells = b''.join(bytes((2 if t == 1 else 0, t)) for row in grid for t in row)
for stage in range(100, 109):
    save('m_date/p%d.DAT' % stage, struct.pack('>4H', 30, 20, 16, 16) + cells + b'\xff' * len(cells))
    rec = lambda t, a, fl, x, y: [t, a, fl, 0, 0, 0, 0, x, y, 0, 0]
    for path, recs in (('Script1/m_script%d.bin', [rec(0, 0, 4, x, y) for x, y in PLACES]),
                       ('Script2/script%d.bin', [rec(19, a, 12, x, y) for x, y, a in TURNS])):
        v = [a for r in recs for a in r]
        save(path % stage, shorts([len(v)] + v))

# ---- sounds: type-0 MIDI, one note per eighth
for name, notes in (('ui', [72, 79]), ('sound1', [60, 64, 67, 72]), ('menu', [60, 64, 67, 64, 65, 69, 67, 64]),
                    ('battle', [48, 48, 55, 51, 48, 48, 58, 55])):
    trk = b'\0\xc0\0' + b''.join(bytes((0, 0x90, n, 90, 96, 0x80, n, 0)) for n in notes) + b'\0\xff\x2f\0'
    save('sound/%s.mid' % name, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 192) + b'MTrk' + struct.pack('>I', len(trk)) + trk)
