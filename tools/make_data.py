#!/usr/bin/env python3
"""Writes the game's data files and placeholder pictures into src/main/resources,
in the binary layouts that DataLoader, ResourceLoader/Actor/SpriteSheet, MotionTable,
GameMain.loadLevel and GameSlot read. Art is plain-coloured rectangles, one colour per kind."""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')


def s(*v):
    return struct.pack('>' + 'h' * len(v), *v)


def shorts(v):
    return s(len(v), *v)


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)


def png_rgb(w, h, color):
    row = b'\0' + bytes(color) * w
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def png_indexed(w, h, pixels, palette, clear=True):
    raw = b''.join(b'\0' + bytes(pixels[y * w:(y + 1) * w]) for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', palette) + (chunk(b'tRNS', b'\0') if clear else b'')
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def pal(body, edge):
    return bytes([0, 0, 0] + list(body) + list(edge) + [255, 255, 255])


def sheet(sizes, palettes, table=True):
    """A sprite sheet: frames side by side in one indexed PNG, body colour 1 and edge colour 2."""
    aw = sum(w for w, h in sizes)
    ah = max(h for w, h in sizes)
    px = [0] * (aw * ah)
    x0 = 0
    for w, h in sizes:
        for y in range(ah - h, ah):
            for x in range(x0, x0 + w):
                edge = x in (x0, x0 + w - 1) or y in (ah - h, ah - 1)
                px[y * aw + x] = 2 if edge else 1
        x0 += w
    png = png_indexed(aw, ah, px, palettes[0])
    out = bytes([0 if table else 1]) + s(len(sizes))
    if table:
        out += b''.join(s(w, h) for w, h in sizes)
        x0 = 0
        for w, h in sizes:
            out += s(x0, ah - h)
            x0 += w
    out += bytes([len(palettes)]) + s(len(palettes[0])) + b''.join(palettes)
    return out + struct.pack('>i', len(png)) + png


def frame(pic, time, motion=0, box=-1, sheet_no=0):
    return [pic | (sheet_no << 7) | (motion << 10), time | ((box + 1) << 8)]


def actor(anims, sheets, boxes):
    out = bytes([len(anims)]) + bytes(len(a) for a in anims)
    data = [v for a in anims for f in a for v in f]
    out += shorts(data) + bytes([len(sheets)]) + s(*sheets) + bytes([len(boxes)])
    return out + b''.join(s(*b) for b in boxes)


def attack(box=0):
    return [frame(2, 3, 1), frame(2, 3, 0, box), frame(0, 3)]


# sprite pack: actor 0 effects, 1 player, 2 enemy, 3 enemy in its other palette, 4 boss
effects = [[] for _ in range(18)]
for a in range(5, 10):
    effects[a] = [frame(0, 2), frame(0, 2), frame(0, 2)]
effects[14] = [frame(1, 30)]
effects[17] = [frame(2, 1)]

player = [[frame(0, 6)] for _ in range(30)]
player[1] = [frame(0, 4), frame(1, 4)]
for a in (4, 5, 6, 7, 8, 9, 12, 13):
    player[a] = attack()
player[10] = [frame(1, 2, 8)] * 4
for a in (14, 15, 16):
    player[a] = [frame(3, 8)]
player[17] = [frame(0, 12)]
player[18] = [frame(4, 20)]
for a in range(22, 30):
    player[a] = [frame(5, 2)]


def enemy_anims():
    e = [[frame(0, 6)] for _ in range(15)]
    e[1] = [frame(0, 4), frame(1, 4)]
    for a in (2, 3, 14):
        e[a] = attack()
    for a in range(4, 11):
        e[a] = [frame(3, 6)]
    e[11] = [frame(1, 8)]
    e[12] = [frame(4, 16)]
    e[13] = [frame(1, 10)]
    return e


actors = [actor(effects, [0], []), actor(player, [1], [(-34, -26, -6, -6)]),
          actor(enemy_anims(), [2], [(-30, -26, -4, -6)]), actor(enemy_anims(), [3], [(-30, -26, -4, -6)]),
          actor(enemy_anims(), [4], [(-40, -34, -4, -8)])]
body = [(20, 32), (22, 32), (28, 32), (20, 28), (32, 12)]
red = pal((200, 40, 40), (120, 0, 0))
items = [sheet([(16, 16), (96, 24), (12, 12)], [pal((255, 230, 0), (255, 140, 0))]),
         sheet(body + [(8, 4)], [pal((0, 220, 220), (0, 100, 160))]),
         sheet(body, [red]),
         sheet(body, [red, pal((40, 200, 40), (0, 110, 0))], table=False),
         sheet([(28, 44), (30, 44), (38, 44), (28, 40), (44, 16)], [pal((160, 40, 220), (80, 0, 120))])]


def pack(blobs):
    offs, o = [], 0
    for b in blobs:
        offs.append(o)
        o += len(b)
    return struct.pack('>' + 'i' * (len(blobs) + 1), *(offs + [o])) + b''.join(blobs)


write('p', s(len(actors), len(items)) + pack(actors) + pack(items))
write('r', s(len(actors), 1) + shorts(list(range(len(actors)))))

# motion tables, one an actor: the enemies' attack leaps (negative: forward, as they move backwards)
leap = [-4, -4, -3, -2, -1, 0, 0, 0, 0]
tables = b''
for i in range(len(actors)):
    if i < 2:
        tables += bytes([0])
        continue
    tables += bytes([15])
    for a in range(15):
        sp = leap if a in (2, 3, 14) else []
        tables += bytes([len(sp)]) + struct.pack('b' * len(sp), *sp)
write('m', s(len(actors)) + tables)

# the level: 60 x 20 tiles of 16 pixels; tiles 0 floor, 1 wall, 2 pit, 3/4 guard looking east/west
COLS, ROWS = 60, 20
cells = []
for r in range(ROWS):
    for c in range(COLS):
        if r < 4 or r == ROWS - 1 or (c in (11, 12) and 9 <= r <= 11):
            cells += [1, 3]
        elif c in (30, 31) and r in (15, 16, 17):
            cells += [2, 1]
        else:
            cells += [0, 0]
write('f', s(0) + s(0) + s(0) + s(1, COLS * ROWS) + bytes(c & 0xff for c in cells) + s(1) + s(1) + s(COLS, ROWS, 16))

ACTIVE, VISIBLE, TARGETABLE, LOGIC = 1, 2, 16, 64
LIVE = ACTIVE | VISIBLE | TARGETABLE | LOGIC


def head(kind, eid, flags, act, anim, x, y, box, facing, size):
    r = [0] * size
    r[0:16] = [kind, eid, flags, 0, 0, 0, act, anim, x, y] + list(box) + [0, facing]
    return r


def hero(kind, eid, flags, act, x, y, member=-1, wave=-1, boss=False):
    r = head(kind, eid, flags, act, 0, x, y, (-14, -44, 14, 0) if boss else (-10, -32, 10, 0), 1, 73)
    r[16], r[17], r[18], r[19] = 1, 1 if wave >= 0 else 0, wave, member
    r[26], r[27], r[28] = 2, 1500 if boss else 500, 250 if boss else 120
    r[36], r[37], r[38], r[39] = 35 if boss else 25, 5, 20, 10
    r[40], r[41], r[42], r[43] = 24, 80, 10, 10
    r[50], r[51], r[59] = 3, 2, 20 if boss else 30
    return r


def stage(eid, x, w, kind, end, watch, start_count, end_count, waves=(0, 0, 0, 0)):
    r = head(4, eid, ACTIVE | LOGIC, -1, -1, x, 64, (0, 0, w, 240), 0, 36)
    r[16:24] = [kind, 1, end, -1, watch, start_count, end_count, 0]
    r[24:28] = [1, 1, 1, 1]
    r[28] = 2 if kind == 0 else -1
    r[32:36] = list(waves)
    return r


pl = head(0, 0, LIVE, 1, 0, 0, 0, (-8, -30, 8, 0), 0, 28)
pl[16:22] = [4, 0, 100, 50, 10, 5]
zone = head(5, 9, ACTIVE | LOGIC, -1, -1, 100, 64, (0, 0, 150, 240), 0, 24)
zone[16:24] = [0, 0, 1, 1, 3, 1, 40, 0]
guard = head(6, 10, ACTIVE | VISIBLE | LOGIC, -1, 3, 250, 100, (0, 0, 16, 16), 0, 16)
ents = [pl,
        stage(1, 300, 240, 0, 2, -1, 4, 1),
        hero(1, 2, LIVE, 2, 420, 200, member=1), hero(2, 3, LIVE, 3, 460, 250, member=1),
        stage(4, 560, 240, 2, 5, -1, -1, 5, (2, 1, 2, 1)),
        hero(1, 5, 0, 2, 700, 180, wave=4), hero(2, 6, 0, 3, 760, 260, wave=4),
        stage(7, 800, 160, 0, 1, 8, -1, 6),
        hero(3, 8, LIVE, 4, 900, 220, member=7, boss=True),
        zone, guard]
level = b'\0' + s(60, 200) + s(len(ents)) + b''.join(shorts(e) for e in ents)
level += s(1) + shorts([3, 2, 1])
slot = lambda pid, name, its: bytes([pid]) + struct.pack('>H', len(name)) + name + b'\0\0' + s(len(its)) + bytes(its)
level += s(2) + slot(1, b'A', [1, 2]) + slot(2, b'B', [])
write('l0', level)

# pictures: map tiles, particles, and the menus' /bin pictures
tiles = png_indexed(80, 16, [c // 16 for y in range(16) for c in range(80)],
                    bytes([60, 60, 70, 130, 90, 50, 10, 10, 10, 250, 250, 0, 250, 150, 0]), False)
write('img/tiles.png', tiles)
write('img/red.png', png_rgb(10, 10, (255, 40, 40)))
write('img/blue.png', png_rgb(10, 10, (40, 80, 255)))
write('img/redOutline.png', png_rgb(108, 36, (255, 120, 120)))
write('img/blueOutline.png', png_rgb(108, 36, (120, 160, 255)))
for name, w, h, col in [('hand', 120, 60, (200, 200, 200)), ('spLogo', 120, 60, (0, 120, 200)),
                        ('cpLogo', 120, 60, (200, 120, 0)), ('gameLogo', 200, 80, (180, 0, 0)),
                        ('level', 120, 30, (0, 160, 0)), ('bg', 240, 320, (30, 30, 60)),
                        ('logo51', 40, 40, (250, 250, 250)), ('logo52', 40, 40, (150, 150, 150)),
                        ('last', 100, 60, (0, 90, 90))] + [('logo%d' % i, 40, 40, (40 * i, 200 - 30 * i, 120))
                                                           for i in range(6)]:
    write('bin/%s.png' % name, png_rgb(w, h, col))
