#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: the text table, levels.dat, the blank
sprite packs /l1../l4 and the silent sound bank /s.dat. Art and sound are placeholders: every
sprite set is one flat colour, every clip is silence. Run from the project's root."""
import struct

OUT = "src/main/resources/"


def argb(c):
    """ARGB4444 as the FrameSet palettes store it."""
    return struct.pack("<H", c)


def frameset(frames, palettes, sequences=None):
    """frames: (w, h, anchor x, anchor y, palette entry); one flat run-length frame each.
    sequences: lists of (frame, delay) steps; by default one sequence per frame."""
    if sequences is None:
        sequences = [[(i, 1)] for i in range(len(frames))]
    out = struct.pack("<HHBB", 9985, 0, len(palettes), len(palettes[0]))
    for p in palettes:
        out += b"".join(argb(c) for c in p)
    out += struct.pack("<H", len(frames))
    for w, h, ax, ay, _ in frames:
        out += struct.pack("<BBbb", w, h, ax, ay)
    for w, h, _, _, entry in frames:
        data, left = b"", w * h
        while left:
            run = min(left, 127)
            data += bytes([128 + run, entry])
            left -= run
        out += struct.pack("<H", len(data)) + data
    steps = [s for seq in sequences for s in seq]
    out += struct.pack("<H", len(steps))
    for frame, delay in steps:
        out += bytes([frame, delay, 0, 0])
    out += struct.pack("<H", len(sequences))
    first = 0
    for seq in sequences:
        out += struct.pack("<HH", len(seq), first)
        first += len(seq)
    return out


def flat(w, h, colour, count=1, palettes=1, ax=0, ay=0):
    """count frames of one colour, on palette entry 1 (entry 0 is transparent)."""
    return frameset([(w, h, ax, ay, 1)] * count, [[0x0000, colour]] * palettes)


def pack(name, size, records):
    data = bytearray(size)
    for offset, record in sorted(records.items()):
        nxt = min([o for o in records if o > offset] + [size])
        assert offset + len(record) <= nxt, (name, offset, len(record), nxt)
        data[offset:offset + len(record)] = record
    open(OUT + name, "wb").write(bytes(data))


def font(w, h):
    """96 glyphs, chars 32..127: frame 0's width is the space and its x anchor the spacing.
    Punctuation is one pixel wide, as rows of dots must fit the screen."""
    narrow = ".,:;'!|"
    frames = [(w - 1, h, 1, 0, 1)] + [(1 if chr(c) in narrow else w, h, 0, 0, 1) for c in range(33, 128)]
    colours = [0xF00C, 0xFC00, 0xF080, 0xFF60]
    return frameset(frames, [[0x0000, c, 0xFFFF] for c in colours])


# Pack 1: menus, fonts, characters, exit letters, pickups.
pickup_colours = [0xFF0F, 0xFF00, 0xF0F0, 0xF00F, 0xF888, 0xFFF0, 0xF0FF,
                  0xFFFF, 0xFF80, 0xF840, 0xF8F8, 0xFFD0, 0xF4FF, 0xFF44]
pickups = frameset([(10, 5, 0, 0, i + 1) for i in range(14)], [[0x0000] + pickup_colours])
records = {0: flat(4, 4, 0xF0AA, 8, 5), 198: flat(8, 8, 0xFF22), 279: flat(5, 5, 0xFF00, 8, 5),
           501: font(3, 5), 2247: font(4, 7), 18213: pickups}
for i, o in enumerate([4461, 6390, 7537, 9394, 10735]):
    records[o] = flat(40, 60, [0xF8A4, 0xF4A8, 0xFA48, 0xF48A, 0xF8A8][i])
for o in [12146, 13268, 14285, 15709, 16942]:
    records[o] = flat(8, 8, 0xFFF0, 5)
pack("l1", 19517, records)

# Pack 2: play-area border, paper, the table map and its buttons.
records = {0: flat(5, 4, 0xF66A, 8, 5),
           20826: frameset([(64, 37, 0, 0, 1), (64, 37, 0, 0, 1), (3, 3, 0, 0, 1)], [[0x0000, 0xFDC8]]),
           22576: flat(128, 130, 0xF284)}
for o in [28535, 31189, 30072, 31683, 30577, 29469, 32332, 29072]:
    records[o] = frameset([(12, 10, 0, 0, 1)], [[0x0000, 0xF0F0], [0x0000, 0xFFFF], [0x0000, 0xF666]])
pack("l2", 32798, records)

# Pack 3: backgrounds, the tile sheet, the ball, the paddle and its weapons, the break flash.
tile_colours = [0xFF44, 0xF4F4, 0xFFA0, 0xF888, 0xFFFF, 0xF4A4, 0xF44F, 0xF0AF, 0xFA0A,
                0xFF0F, 0xF0F8, 0xFF80, 0xFF08, 0xF8F0, 0xF08F, 0xFAAF, 0xF555]
# Tile sequence s shows frame s % 15, except 4 (break flash) and 6 (wall hit), centred frames.
tile_frames = [(10, 5, 0, 0, 1 + i) for i in range(15)] + [(4, 4, 2, 2, 5)]
tile_sequences = [[(15, 2)] * 3 if s in (4, 6) else [(s % 15, 1)] for s in range(23)]
records = {24064: frameset(tile_frames, [[0x0000] + tile_colours[:16]], tile_sequences),
           25623: frameset([(5, 5, 2, 2, 1), (9, 9, 4, 4, 1), (9, 9, 4, 4, 2)],
                           [[0x0000, 0xFFFF, 0xFF80]],
                           [[(0, 1)], [(0, 1)], [(1, 1)], [(0, 1)], [(0, 1)], [(0, 1)], [(2, 1)]]),
           26723: flat(2, 2, 0xFF80),
           26907: frameset([(10, 4, 0, 0, 1), (2, 4, 0, 0, 1), (2, 4, 0, 0, 1), (2, 4, 0, 0, 1),
                            (2, 4, 0, 0, 1), (10, 4, 0, 0, 1), (10, 4, 0, 0, 1), (10, 4, 0, 0, 1)],
                           [[0x0000, 0xFCCF]], [[(0, 1)]]),
           27225: frameset([(10, 2, 0, 0, 1)], [[0x0000, 0xFF4F]], [[(0, 1)], [(0, 3)]]),
           27664: frameset([(2, 3, 0, 0, 1)], [[0x0000, 0xFF00]], [[(0, 1)], [(0, 3)]]),
           27944: frameset([(6, 4, 3, 2, 1)], [[0x0000, 0xFFFF]], [[(0, 3)] * 3])}
for i, o in enumerate([0, 5393, 11347, 15163, 19948]):
    records[o] = flat(110, 120, [0xF213, 0xF123, 0xF132, 0xF312, 0xF231][i])
pack("l3", 28375, records)

pack("l4", 6101, {o: flat(8, 8, 0xF888) for o in [0, 2881, 3434, 3715, 3858, 4253, 4391, 4676, 5930]})

# Sound bank: silent MIDI clips, a silent WAV for track 4, at the offsets of the sound table.
offsets = [0, 1470, 2100, 2207, 2902, 5970, 6089, 7423, 7591, 7719, 7839, 7839, 8028, 8256,
           8377, 8499, 8607, 8762]
bank = bytearray(offsets[-1])
midi = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00"
for t in range(17):
    start, end = offsets[t], offsets[t + 1]
    if t == 4:
        n = end - start - 44
        clip = b"RIFF" + struct.pack("<I4s4sIHHIIHH4sI", 36 + n, b"WAVE", b"fmt ", 16, 1, 1,
                                     8000, 8000, 1, 8, b"data", n) + b"\x80" * n
    else:
        clip = midi
    if end > start:
        bank[start:start + len(clip)] = clip
open(OUT + "s.dat", "wb").write(bytes(bank))

# The text table: u16 count, then u16 length and the bytes of each entry, little-endian.
texts = {
    0: "Play", 1: "Help", 2: "Options", 3: "Exit", 4: "Sound: on", 5: "Sound: off",
    6: "Vibration: on", 7: "Vibration: off", 9: "Resume", 10: "Quit",
    11: "Extra life", 12: "Faster balls", 13: "Slower balls", 14: "Magnet", 15: "Shrink",
    16: "Multiball", 17: "Grow", 18: "Big ball", 19: "Attract", 20: "Shake", 21: "Blinking paddle",
    22: "+$500", 23: "Through-ball", 24: "Laser",
    25: "Table 1", 26: "Bank", 27: "Table 2", 28: "Bonus letters", 29: "Table 3", 30: "Table 4",
    31: "Table 5", 32: "Lookout", 34: "Clear the table before",
    35: "Game over", 36: "Random level",
    40: "Welcome to the first table. Break every brick to clear it. ",
    41: "The second table has bricks that take more than one hit. ",
    42: "On the third table some bricks only break from one side. ",
    43: "The fourth table hides bricks that a blast will reveal. ",
    44: "The last table. Catch the falling letter for a bonus. ",
    67: "Well played. The next table is open on the map now. ",
    69: "Table two is clear. Two more tables wait for you. ",
    71: "Table three is clear. Keep catching the letters. ",
    73: "Table four is clear. Only the last table is left. ",
    76: "B", 77: "O", 78: "N", 79: "U", 80: "S",
    95: "Loading...", 96: "Time ", 97: "Money $",
    98: "Move the paddle with left and right and launch the ball with OK. ",
    99: "Break all the bricks of a table to clear it. ",
    100: "Catch the falling power-ups with the paddle. Some help, some do not. ",
    101: "Catch the falling letter of each table to spell the bonus word. ",
    102: "Well done", 103: "You finished every table and earned ",
    104: "Congratulations", 105: "You are a true block breaker. Thanks for playing. ",
    106: "Catch the letters*of the bonus word!", 107: "One letter a table",
    108: "Still", 109: "letters missing", 110: "One letter missing", 111: "Press OK to play",
    112: "How to play", 126: "Back", 132: "OK", 194: "Table complete", 202: "Letters: ",
    204: "Locked", 205: "All tables clear", 240: "Lookout point", 241: "Bonus letters",
    243: "Opens later", 244: "Clear a table first",
    195: "Letter B", 196: "Letter O", 197: "Letter N", 198: "Letter U", 199: "Letter S",
    200: "Secret letter", 201: "Bonus letter",
}
count = 245
table = struct.pack("<H", count)
for i in range(count):
    t = texts.get(i, "-").encode("ascii")
    table += struct.pack("<H", len(t)) + t
open(OUT + "messages.dat", "wb").write(table)

# levels.dat: u16 count, count u32 starts, then per layout 5 bytes (offset x, offset y, width,
# height, time), width*height tile codes and width*height overlay codes, row by row.
layouts = [
    # plain and two-hit bricks; pickups and the exit letter (T = 29) in the overlay
    (["11111111111", "12222222221", "11111111111", "10101010101"],
     ["01000700020", "00600000010", "0004T000000", "00000000000"]),
    # three-hit (0x17), chain (3), walls (4)
    (["44000000044", "NNNNNNNNNNN", "13331113331", "11111111111", "22222222222"],
     ["00000000000", "00100000010", "00000000000", "00T00000060", "00000000000"]),
    # one-sided bricks and a blast (0x14) that reveals hidden bricks (overlay 30..38)
    (["CCCCCDDDDDD", "EEEEEEEEEEE", "11111K11111", "FFFFFFFFFFF", "00000000000"],
     ["00000000000", "00000000000", "0020000T000", "00000000000", "uuvuuuwuuuu"]),
    # switches (I = 0x12 -> 0x13), spawners (0x19..0x1b), the hazard's brick (l = 0x15)
    (["22222222222", "1II11111II1", "1PQR111PQR1", "11111111111"],
     ["00000000000", "00000l00000", "00000000000", "0500T000080"]),
    # multiball (0x1c), blasts 0x15, 0x16 and the line blast 0x18
    (["11111S11111", "1L1111111M1", "11111111111", "11111O11111", "11111111111"],
     ["00000000000", "00000000000", "00000T00000", "00000000000", "0d0000000e0"]),
    # the secret table
    (["22222222222", "2NNNNNNNNN2", "21111111112", "22222222222"],
     ["00000000000", "00300000090", "000b0T00c00", "00000000000"]),
    # the bonus table: pickups everywhere, and a brick that ends the level (0x1d)
    (["11111111111", "11111T11111", "11111111111"],
     ["1k2k3k4k5k6", "0000000000k", "e0f0k0T00k0"]),
]
codes = {c: i for i, c in enumerate("0123456789ABCDEFGHIJKLMNOPQRSTUVWX")}


def cell(ch):
    """Tile and overlay digits: 0-9 and A-X are 0x00-0x21; lower case a-z are 10-35 and u-w
    the hidden bricks 30, 31 and 33."""
    if ch in "uvw":
        return {"u": 30, "v": 31, "w": 33}[ch]
    if ch.islower():
        return 10 + ord(ch) - ord("a")
    return codes[ch]


blobs = []
for tiles, overlay in layouts:
    w, h = len(tiles[0]), len(tiles)
    blob = bytes([0, 2, w, h, 180])
    blob += bytes(cell(c) for row in tiles for c in row)
    blob += bytes(cell(c) for row in overlay for c in row)
    blobs.append(blob)
starts, at = [], 0
for b in blobs:
    starts.append(at)
    at += len(b)
count = 71
data = struct.pack("<H", count) + b"".join(struct.pack("<I", starts[n % 7]) for n in range(count))
open(OUT + "levels.dat", "wb").write(data + b"".join(blobs))
