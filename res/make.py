#!/usr/bin/env python3
"""Writes the resource pack into src/main/resources: res.raw (images, sprites, fonts, data and the
menu table), sr.ini (texts of texts.txt) and a silent WAV per sound id. All art is a flat-colour
placeholder of the size the code draws. Run: python3 res/make.py"""
import math, os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
SOUNDS = [161, 162, 163, 176, 177, 178, 179, 180, 183, 184, 187]  # /_A1.wav ..; never in res.raw


def png(w, h, px):
    """RGBA PNG from w*h*4 pixel bytes."""
    raw = b''.join(b'\0' + px[y * w * 4:(y + 1) * w * 4] for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(bytes(raw), 9)) + chunk(b'IEND', b''))


def rgba(c, a=255):
    return bytes((c >> 16 & 255, c >> 8 & 255, c & 255, a))


def flat(w, h, colours):
    """One colour, or a list of colours in equal cells side by side."""
    colours = colours if isinstance(colours, list) else [colours]
    row = b''.join(rgba(colours[x * len(colours) // w]) for x in range(w))
    return png(w, h, row * h)


def frame_strip():
    """Panel frame: 8 tiles of 16x16, corners BL BR TL TR, then edges top, right, bottom, left."""
    sides = ['lb', 'rb', 'lt', 'rt', 't', 'r', 'b', 'l']
    edge = lambda s, u, v: 'l' in s and u < 2 or 'r' in s and u > 13 or 't' in s and v < 2 or 'b' in s and v > 13
    return png(128, 16, b''.join(rgba(0xc8c8b4 if edge(sides[x // 16], x % 16, y) else 0)
                                 for y in range(16) for x in range(128)))


def shade(c, k):  # lighter variant k, so animation frames differ
    return sum(min(255, (c >> s & 255) + 24 * k) << s for s in (16, 8, 0))


# id: width, height, colour(s)          where the code draws it
IMAGES = {
    0: (140, 100, 0x8c9fb4),            # logo, at 18,28 on white
    17: (160, 44, 0x6f8a6f),            # menu header, at 8,14
    18: (12, 16, 0xd8c070),             # up/down arrows: two 12x8 frames stacked
    19: (16, 12, 0xd8c070),             # side arrows: two 8x12 frames side by side
    33: (102, 67, 0xd0d0c8),            # event 1 goal, at 37,62
    34: (176, 184, 0x5f8f5f),           # event 1 pitch, at 0,16
    49: (125, 6, 0xc87050),             # power bar, at 12,201, clipped to 0..125 px
    50: (176, 20, 0x4a5a70),            # event 1 top HUD
    51: (176, 19, 0x3f4d60),            # bottom HUD, bottom-left at 0,220
    64: (176, 20, 0x4a5a70),            # event 2 top HUD
    65: (16, 12, 0xb05050),             # gate flags by depth band: 65 near .. 68 far
    66: (12, 9, 0xb05050),
    67: (8, 6, 0xb05050),
    68: (6, 4, 0xb05050),
    69: (64, 85, 0x9cc0e0),             # event 2 sky tile, tiled at y 25
    70: (64, 20, 0x7a9a6a),             # event 2 far ground tile, bottom at y 110
    86: (12, 12, 0xe0a040),             # event 2 start marker
    96: (176, 30, 0x8a7a5a),            # event 3 ground, bottom-left at 0,220
    97: (176, 20, 0x4a5a70),            # event 3 top HUD
    100: (12, 5, 0x404040),             # shadow
    128: (192, 64, [0x5f8f5f, 0x9cc0e0, 0x8a7a5a]),  # one 64x64 picture per event
    144: (66, 11, [0xc05050, 0x50a050, 0x5070c0, 0xc0a040, 0xa050a0, 0x50a0a0]),  # 11x11 icons
    155: (16, 220, 0x35506a),           # menu background tile
}
for base in 192, 208, 224:              # rating pictures of events 1..3: 1, 2 or 3 cells
    for i in range(3):
        IMAGES[base + i] = (40 * (i + 1), 40, [(0xd8b848, 0xa88828)[k % 2] for k in range(i + 1)])

BALL = [(16 - 2 * i, 16 - 2 * i) for i in range(6)]  # one frame per depth band, near first
# id: frame sizes, frame time in ms (0 = not timed), loops, colour
SPRITES = {
    44: ([(20, 24)] * 2, 100, 1, 0x3c6ea0),    # event 1 power gauge
    45: (BALL, 0, 0, 0xf0f0f0),                # ball
    46: (BALL, 0, 0, 0xe8d8a0),                # ball
    47: ([(16, 16)] * 4, 100, 0, 0xf06040),    # hit mark, plays once
    54: ([(20, 20)] * 4, 150, 1, 0xe04040),    # target marker
    79: ([(16, 16)] * 4, 100, 1, 0xf0c040),    # marker
    78: ([(24, 24)] * 4, 100, 1, 0xc04848),    # car straight
    80: ([(24, 24)] * 4, 100, 1, 0xa04878),    # car left
    81: ([(24, 24)] * 4, 100, 1, 0xa07848),    # car right
    87: ([(24, 24)] * 4, 100, 1, 0x9060b0),    # skid
    88: ([(24, 24)] * 4, 100, 1, 0x6060b0),    # skid
    90: ([(12, 12)] * 4, 100, 1, 0xe0a040),    # road markers
    91: ([(12, 12)] * 4, 100, 1, 0xe0c060),
    92: ([(12, 12)] * 4, 100, 1, 0xe08040),
    112: ([(16, 24)] * 4, 100, 1, 0xd06060),   # jumper
    113: ([(16, 24)] * 4, 100, 1, 0xd08060),
    114: ([(16, 24)] * 4, 100, 1, 0xd06080),
    119: ([(32, 12)] * 13, 0, 0, 0x3c6ea0),    # catchers: one frame per action code 0..12
}

# Bitmap font: each glyph is its char, then one base-32 digit per pixel row (5 columns, high bit
# left); rows 7 and 8 are the descender, missing rows are empty. Glyphs are cropped to their ink.
FONT = '''AEHHVHHH BUHHUHHU CEHGGGHE DUHHHHHU EVGGUGGV FVGGUGGG GEHGNHHF HHHHVHHH IS88888S J72222IC
KHIKOKIH LGGGGGGV MHRLLHHH NHHPLJHH OEHHHHHE PUHHUGGG QEHHHLID RUHHUKIH SFGGE11U TV444444
UHHHHHHE VHHHHHA4 WHHHLLLA XHHA4AHH YHHA4444 ZV1248GV a00E1FHF bGGUHHHU c00EGGGE d11FHHHF
e00EHVGE f68U8888 g00FHHHF1E hGGUHHHH iG0GGGGG j4044444K8 kGGIKOKI lGGGGGG8 m00QLLLL
n00UHHHH o00EHHHE p00UHHHUGG q00FHHHF11 r00MOGGG s00FGE1U t88U8886 u00HHHHF v00HHHA4
w00HHLLA x00HA4AH y00HHHHF1E z00V248V 0EHJLPHE 18O8888S 2EH1248V 3U11E11U 426AIV22 5VGU11HE
6EGGUHHE 7V124888 8EHHEHHE 9EHHF11E !GGGGG0G ?EH12404 .000000G ,0000088G :00G00G ;0080088G
'GG "KK -000U +044V44 =00U0U /11248GG (8GGGGG8 )G88888G <248G842 >G84248G _0000000V %PP248JJ
*0LEVEL'''.split()
CHARS = ''.join(g[0] for g in FONT)
DIGITS = '0123456789:.-'                # the large HUD font


def glyph(code, scale, rows):
    """White glyph with a 1-px dark outline on transparent ground."""
    bits = ([int(d, 32) for d in code[1:]] + [0] * 9)[:rows]
    ink = [x for x in range(5) if any(b >> (4 - x) & 1 for b in bits)]
    w, h = (ink[-1] - ink[0] + 1) * scale, rows * scale
    on = lambda x, y: 0 <= x < w and 0 <= y < h and bits[y // scale] >> (4 - ink[0] - x // scale) & 1
    px = b''.join(rgba(0xffffff) if on(x, y) else rgba(0x202020) if any(
        on(x + i, y + j) for i in (-1, 0, 1) for j in (-1, 0, 1)) else rgba(0, 0)
        for y in range(-1, h + 1) for x in range(-1, w + 1))
    return png(w + 2, h + 2, px), w + 2


def bank(frames):
    """Sprite image sub-resource: 13-byte header, then one embedded PNG record per frame."""
    w, h = max(f[1] for f in frames), max(f[2] for f in frames)
    head = struct.pack('>HHHBBBBBBB', 0, w, h, 0x20, 0, len(frames), 1, w // 2, h // 2, 0)
    return head + b''.join(struct.pack('>I', len(p)) + p for p, _, _ in frames)


ints = lambda v: struct.pack('>%di' % len(v), *v)
utf = lambda s: struct.pack('>H', len(s.encode())) + s.encode()


def main():
    res, cmds, banks = {}, [], {}
    used = set(IMAGES) | set(SPRITES) | {1, 56, 154, 82, 98, 102, 245, 248, 251, 252, 253} | set(SOUNDS)
    free = (i for i in range(2, 256) if i not in used)

    def command(name, frames):          # new bank at a free id, loaded by a 0xA0200 record
        bid = next(free)
        res[bid], banks[bid] = bank(frames), name
        cmds.extend([0xA0200, bid, -1, 0, 0, 0, 0, 0, 0, 0])
        return len(cmds) - 10           # token: offset of the record in table 253

    for i, (w, h, c) in IMAGES.items():
        res[i] = flat(w, h, c)
    res[154] = frame_strip()                    # drawn by drawFrame in GameScreen.java
    small = [glyph(g, 1, 9) for g in FONT]
    big = [glyph(FONT[CHARS.index(c)], 2, 7) for c in DIGITS]
    adv = {c: g[1] - 1 for c, g in zip(CHARS, small)}
    t = command('font', [(p, w, 11) for p, w in small])
    res[245] = struct.pack('>i', t) + utf(CHARS) + struct.pack('>BBbb', 4, 12, -1, -1)
    res[248] = struct.pack('>i', t) + utf(CHARS) + struct.pack('>BBbb', 4, 11, -1, -1)
    t = command('large font', [(p, w, 16) for p, w in big])
    res[251] = struct.pack('>i', t) + utf(DIGITS) + struct.pack('>BBbb', 8, 16, 0, -1)
    for i, (sizes, ms, loop, c) in sorted(SPRITES.items()):
        t = command('sprite %d' % i, [(flat(w, h, shade(c, k % 2)), w, h) for k, (w, h) in enumerate(sizes)])
        res[i] = struct.pack('>iHB', t, ms, loop)
    res[253] = ints(cmds)

    res[1] = bytes(round(255 * math.sin(math.pi * i / 128)) for i in range(128))  # sine half-wave
    res[56] = struct.pack('40b',                # gate x offsets in thousandths, two courses
                          0, 3, 6, 8, 5, 0, -4, -8, -10, -6, -2, 3, 7, 10, 6, 2, -3, -7, -4, 0,
                          0, -4, -7, -3, 2, 6, 9, 5, 1, -3, -8, -11, -6, -1, 4, 8, 12, 7, 3, 0)
    res[82] = bytes([4, 3, 2, 1])               # pole width per depth band, near first
    res[102] = ints([0] + [0, 0] * 8)           # leading int, then 8 empty rows: length 0, end 0
    # Tricks: move nibbles (newest last), nibble count, bonus, label text. Moves: 1, 4..7 catches
    # (FIRE), 2 UP, 3 DOWN, 0 a fall, 8 clears. No pattern holds another one except at its end.
    res[98] = ints([
        0x12, 2, 50, 231, 0x42, 2, 50, 231, 0x52, 2, 50, 231, 0x62, 2, 50, 231, 0x72, 2, 50, 231,
        0x13, 2, 50, 232, 0x43, 2, 50, 232, 0x53, 2, 50, 232, 0x63, 2, 50, 232, 0x73, 2, 50, 232,
        0x112, 3, 100, 233, 0x113, 3, 100, 233, 0x223, 3, 100, 233, 0x332, 3, 100, 233,
        0x452, 3, 150, 234, 0x543, 3, 150, 234, 0x672, 3, 150, 234, 0x763, 3, 150, 234,
        0x1112, 4, 200, 235, 0x1113, 4, 200, 235,
        0x2312, 4, 250, 236, 0x3213, 4, 250, 236, 0x2313, 4, 250, 236,
        0x11112, 5, 300, 237, 0x11113, 5, 300, 237, 0x45672, 5, 500, 238, 0x76543, 5, 500, 238])
    # Longer patterns come later: the code tries the records from the last one down, and a match
    # clears the moves.

    texts = {}
    for line in open(os.path.join(HERE, 'texts.txt')):
        if line.strip() and not line.startswith('#'):
            key, en, de = line.rstrip('\n').split('\t')
            texts[int(key)] = [wrap(s.replace('\\n', '\n'), adv) for s in (en, de)]
            assert set(en + de) <= set(CHARS + ' \\'), key

    table = []
    for line in open(os.path.join(HERE, 'menus.txt')):
        line = line.split('#')[0]
        if line.strip():
            off, rest = line.split(':')
            head, *items = [[int(x, 0) for x in part.split()] for part in rest.split('|')]
            assert len(head) == 3 and all(len(i) == 4 for i in items) and int(off) >= len(table)
            assert all(i[0] in texts for i in items) and (head[0] in texts or head[0] < 0)
            table += [0] * (int(off) - len(table)) + [head[0], head[1], len(items), head[2]] + sum(items, [])
    res[252] = ints(table)

    assert len(res) < 256 and max(res) < 256 and not used & set(banks) and not set(SOUNDS) & set(res)
    body, data = bytes([len(res)]), b''
    for i in sorted(res):
        body += struct.pack('>BBII', i, 0, len(data), len(res[i]))
        data += res[i]
    write('res.raw', struct.pack('>I', len(body + data)) + body + data)

    # sr.ini: languages in this order; a locale that matches neither gets the last one, English.
    langs = [('de', 1), ('en', 0)]
    blocks = [struct.pack('>ii', len(texts), 0) + b''.join(
        struct.pack('>i', k) + utf(texts[k][col]) for k in sorted(texts)) for _, col in langs]
    pos = 4 + sum(6 + len(n) for n, _ in langs)
    head = struct.pack('>i', len(langs))
    for (name, _), b in zip(langs, blocks):
        head, pos = head + utf(name) + struct.pack('>i', pos), pos + len(b)
    write('sr.ini', head + b''.join(blocks))

    silence = b'\x80' * 1600                    # 200 ms, 8 kHz, 8-bit mono
    wav = struct.pack('<4sI4s4sIHHIIHH4sI', b'RIFF', 36 + len(silence), b'WAVE', b'fmt ', 16, 1, 1,
                      8000, 8000, 1, 8, b'data', len(silence)) + silence
    for s in SOUNDS:
        write('_%X.wav' % s, wav)
    print('banks:', ', '.join('%d %s' % b for b in sorted(banks.items())))


def wrap(text, adv, limit=146):
    """Breaks lines wider than the text area at spaces."""
    out = []
    for line in text.split('\n'):
        width = lambda s: sum(adv.get(c, 4) for c in s)
        if width(line) > limit:
            words = line.split(' ')
            line = words[0]
            for word in words[1:]:
                if width(line + ' ' + word) > limit:
                    out.append(line)
                    line = word
                else:
                    line += ' ' + word
        out.append(line)
    return '\n'.join(out)


def write(name, data):
    os.makedirs(OUT, exist_ok=True)
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


main()
