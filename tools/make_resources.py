#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources (or the folder given), in the layouts
the loaders read: blank placeholder images, .sprite data, scenes, maps, cutscene tables, texts,
the enemy data and short MIDI tracks. The art is blank: each image is one plain colour or
transparent. Not part of the game; run it again after changing the level data below.
Usage: python3 tools/make_resources.py [OUT]"""
import os
import struct
import sys
import zlib

OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')


def write(path, data):
    full = os.path.join(OUT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data if isinstance(data, bytes) else data.encode('utf-8'))


def png(path, w, h, rgba=(0, 0, 0, 0), right=None):
    """A w x h image of one colour (alpha 0 is transparent), or of two halves side by side."""
    row = b'\x00' + (bytes(rgba) * w if right is None else bytes(rgba) * (w // 2) + bytes(right) * (w // 2))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    write(path, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
          + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))


def sprite(base, w, h, rgba, actions=12, loop=1, off=None, box=(-8, -8, 16, 16), boxes=2):
    """base.png and base.sprite: one frame of the whole image, one step per action, equal boxes."""
    png(base + '.png', w, h, rgba)
    ox, oy = off if off else (-w // 2, 8 - h)
    data = bytes([1]) + struct.pack('>6h', 0, 0, w, h, ox, oy) + bytes([actions])
    data += bytes([loop, 1, 0, 4]) * actions
    if isinstance(box, list):
        data += bytes([len(box)]) + b''.join(struct.pack('>4h', *b) for b in box)
    else:
        data += bytes([boxes]) + struct.pack('>4h', *box) * boxes
    write(base + '.sprite', data)


def scene(path, map_name, records):
    """mapName, then one '<' KEY6 DATA12 record each; a record is (key, [up to 12 values])."""
    data = map_name.encode('ascii')
    for key, values in records:
        assert len(key) == 6
        data += b'<' + key.encode('ascii') + bytes(v & 0xff for v in (values + [0] * 12)[:12])
    write(path, data)


def place(kind, tile_x, tile_y, *rest):
    """A record's first five values: its type and its pixel position, the centre of its tile, so
    that a hero placed on the centre of a neighbouring tile touches nothing."""
    x, y = tile_x * 16 + 8, tile_y * 16 + 8
    return [kind, x // 128, x % 128, y // 128, y % 128] + list(rest)


def tile_map(path, cols=20, rows=30):
    """One tile layer (wall on the border, ground inside) and the walk grid (0 = blocked)."""
    header = b'$tile0#$walk#^'
    border = lambda r, c: r == 0 or c == 0 or r == rows - 1 or c == cols - 1
    tiles = bytes(1 if border(r, c) else 0 for r in range(rows) for c in range(cols))
    walk = bytes(0 if border(r, c) else 1 for r in range(rows) for c in range(cols))
    write(path, header + bytes([cols, rows, 16, 16]) + tiles + walk + bytes(cols * rows))


def cartoon(path, rows):
    """The cutscene table, each character stored plus 10 as loadCartoonData reads it."""
    text = '<%d>' % len(rows) + ''.join('~%s|\n' % ','.join(str(v) for v in r) for r in rows)
    write(path, bytes((ord(c) + 10) & 0xff for c in text))


def packed(path, rows):
    """The data-table layout of DrugData and EnemyData: rows, columns, then high*128+low."""
    data = bytes([len(rows), len(rows[0])])
    for r in rows:
        for v in r:
            data += bytes([v // 128, v % 128])
    write(path, data)


CLEAR = (0, 0, 0, 0)
GREY, DARK, BLUE, GOLD, WHITE = (128, 128, 128, 255), (40, 40, 40, 255), (3, 115, 169, 255), (200, 160, 40, 255), (255, 255, 255, 255)

# start-up, title and menu
for name in ('yes', 'back'):
    png('/ui/%s.png' % name, 24, 16, GREY)
png('/l1.png', 120, 60, WHITE)
png('/other/load0.png', 240, 40, DARK)
png('/load/guang.png', 200, 25)
png('/load/cloud0.png', 64, 32)
png('/load/cloud1.png', 64, 32)
png('/load/abcd.png', 16, 16)
png('/menu/m0.png', 240, 320, (20, 40, 80, 255))
png('/menu/m2.png', 200, 40, DARK)
png('/menu/m4.png', 16, 16, GREY)
for i in range(1, 8):
    png('/menu/wenzi%d.png' % i, 80, 20, BLUE)
for name in ('k0', 'k1', 'k2', 'b0', 'b1', 'bn'):
    png('/ui/%s.png' % name, 16, 16, GREY)
for i in range(4):
    png('/cg/cg%d.png' % i, 230 if i == 3 else 240, 537 if i == 3 else 320, DARK)
png('/u_0.png', 300, 16, GREY)
for i in range(5):
    png('/head/%d.png' % i, 64, 80, GREY)

# the loading bar: the left half is the empty bar, the right half the full one
png('/load/loading.png', 160, 20, DARK, GOLD)

# the panels' images
team2 = {'talk0': (16, 16), 'talk1': (16, 16), 'talk2': (16, 16), 'k0': (8, 8), 'k1': (8, 8), 'k2': (8, 8),
         'k3': (32, 16), 'k4': (16, 32), 'k5': (32, 32), 'k6': (8, 8), 'k7': (8, 8), 'k8': (8, 8), 'k9': (32, 16),
         'k10': (8, 16), 'k11': (8, 16), 'sxl_bt': (36, 32), 'white': (16, 16), 'wenli': (200, 220),
         'cdl_sx': (160, 24), 'zi_rolem': (180, 32), 'mid': (32, 160), 'zi_ming': (250, 16), 'ui_lv': (20, 10),
         'zi_hmn': (100, 32), 'shu_hmn': (60, 40), 'b_num': (91, 9), 'zi_dui': (80, 80), 'zi_rolem2': (120, 32)}
for name, (w, h) in team2.items():
    png('/ui/team2/%s.png' % name, w, h, (60, 90, 140, 255) if name == 'wenli' else GREY)

# sprites: the party on the map, the portraits, the map's people and things, the scene effects
for name, colour in (('ximeny', (200, 40, 40, 255)), ('xiaohu', (40, 160, 40, 255)), ('nv01tu', (200, 80, 160, 255)),
                     ('nv02tu', (160, 80, 200, 255)), ('likair', (40, 80, 200, 255))):
    sprite('/npc/' + name, 16, 24, colour)
for name in ('nan1', 'nan2', 'nan3'):
    sprite('/spx/' + name, 48, 64, GREY, off=(-48, -64))
for name in ('nv1', 'nv2'):
    sprite('/spx/' + name, 48, 64, GREY, off=(0, -64))
NPCS = {'savept': (255, 255, 0, 255), 'shop01': (0, 200, 200, 255), 'forger': (120, 60, 0, 255),
        'talker': (255, 160, 0, 255), 'elder1': (220, 220, 220, 255), 'monstr': (90, 0, 90, 255), 'triggr': CLEAR}
for name, colour in NPCS.items():
    sprite('/npc/' + name, 16, 24, colour)
sprite('/scene/chest1', 16, 16, (150, 100, 30, 255), actions=2)
sprite('/scene/door01', 32, 16, (80, 50, 20, 255), actions=1, box=(-16, -8, 32, 16))
sprite('/scene/entrys', 16, 16, (0, 0, 0, 0), actions=1,
      box=[(80, 120, 32, 32), (0, 0, 0, 0), (160, 120, 32, 32)] + [(0, 0, 0, 0)] * 6)
sprite('/ui/taohua', 4, 4, (255, 180, 200, 255), actions=4)
sprite('/ui/shan', 16, 16, WHITE, actions=1, loop=0)
sprite('/ui/daogua', 16, 16, WHITE, actions=2, loop=0)

# maps: every map entry has a scene and a map; map 0 is the first level, map 1 lies behind its door
# and has a gate, open after the first scene, to the world map, whose first entrance leads back
png('/map/tile0.png', 32, 16, (70, 120, 60, 255))
for m in list(range(36)) + ['world']:
    name = 'map%s' % m if m != 'world' else 'world'
    tile_map('/map/%s.map' % name)
    if m == 0:
        records = [('savept', place(4, 6, 4, 1, 59, 0)),
                   ('shop01', place(4, 14, 4, 1, 28, 2)),
                   ('forger', place(4, 4, 11, 1, 29, 0)),
                   ('talker', place(4, 16, 11, 1, 6, 0)),
                   ('elder1', place(4, 16, 17, 1, 27, 0)),
                   ('triggr', place(4, 10, 7, 1, 41, 1)),
                   ('chest1', place(2, 6, 20, 0, 0)),
                   ('monstr', place(4, 14, 22, 1, 40, 1)),
                   ('door01', place(3, 10, 28, 0, -1, 1, 0, 10, 0, 4))]
    elif m == 1:
        records = [('door01', place(3, 10, 1, 0, -1, 0, 0, 10, 0, 26)),
                   ('chest1', place(2, 6, 15, 0, 1)),
                   ('door01', place(3, 10, 28, 0, 0, 50, 0, 6, 0, 12))]
    elif m == 'world':
        records = [('entrys', place(1, 0, 0, 0))]
    else:
        records = [('chest1', place(2, 6, 15, 0, 2))]
    scene('/map/%s.scene' % name, name, records)

# the story: scene 0 opens the game on map 0; scene 1 (the trigger on map 0) ends in a sparring
# battle; scene 2 follows the battle, plays the first chapter's crawl over a CG (row 16; step 14 is
# no scene effect, so the row runs once) and returns to map 0
scene('/cartoon/c0.scene', 'map0', [('ximeny', place(4, 10, 15, 1, 1, 0))])
cartoon('/cartoon/cartoon0_data', [[0, 1, 0, 0], [0, 3, 0, 0], [10, 1, 0, 0]])
scene('/cartoon/c1.scene', 'map0', [('ximeny', place(4, 10, 10, 1, 1, 0))])
cartoon('/cartoon/cartoon1_data', [[0, 1, 1, 0], [10, 2, 0, 0]])
cartoon('/cartoon/cartoon1_win_data', [[0, 1, 1, 0], [10, 2, 0, 0]])
scene('/cartoon/c2.scene', 'map0', [('ximeny', place(4, 10, 10, 1, 1, 0))])
cartoon('/cartoon/cartoon2_data', [[0, 1, 2, 0], [16, 0, 14, 0], [10, 1, 0, 0]])

# texts: one entry a line, each a plain line that says what it is
SPEAKERS = ['ximenyan', 'xiaohu', 'zhaolin', 'dongwenling', 'likairen', 'qianwu', 'yangbaiwan', 'sunzhengnan',
            'jinhuaguniang', 'jinqiangxu', 'huahudie', 'nanzi', 'huojijia', 'huojiyi', 'shenmiren', 'duoyishou',
            'ganshimei', 'saihuatuo', 'liuyedao', 'wanshitong', 'suosuo', 'heiyiren']
for name in SPEAKERS:
    write('/say/%s.say' % name, ''.join('%s：第%d句台词\n' % (name, i) for i in range(32)))
write('/say/task.say', ''.join('任务%d：当前任务的说明\n' % i for i in range(26)))
write('/say/tishi.say', ''.join('提示%d\n' % i for i in range(32)))
for i in range(1, 6):
    write('/say/story%d.say' % i, '故事第%d页：这一章的故事\n' % i)

# enemies: id, hp, mp, attack, defence, magic, speed, evasion, luck, three skills, four
# resistances, then what a level adds to the eight stats and the four resistances
packed('/enemy_data', [[i, 20 + 3 * i, 10, 4 + i // 2, 2 + i // 4, 5, 5, 5, 5, 0, 0, 0, 0, 0, 0, 0,
                        6, 2, 1, 0, 1, 1, 0, 0, 0, 0, 0, 0] for i in range(39)])

# equipment: slot type, job, required level, price, special, attack, defence, HP, spirit,
# critical, dodge, enhancement cap (ten times the highest grade)
equipment, names = [], []
for i in range(9):
    equipment.append([1, 0, 10 * i, 100 + 80 * i, 0, 0, 4 + 3 * i, 20 + 15 * i, 0, 0, 1, 40 + 5 * i])
    names.append('青布衣' if i == 0 else '护甲%d' % i)
for i in range(9):
    equipment.append([2, 0, 10 * i, 80 + 60 * i, 0, 0, 2 + 2 * i, 0, 10 + 8 * i, 0, 2 + i, 40 + 5 * i])
    names.append('短布靴' if i == 0 else '靴子%d' % i)
for i in range(8):
    equipment.append([3, 0, 10 * i, 120 + 90 * i, 1 if i > 5 else 0, 0, 0, 10 * i, 10 * i, 2 + i, 1, 40 + 5 * i])
    names.append('饰品%d' % (i + 1))
for i, (job, name) in enumerate([(0, '铁枪'), (0, '银蛇枪'), (1, '兵器一'), (2, '兵器二'), (3, '兵器三'), (4, '兵器四')]):
    equipment.append([0, job, 10 * (i % 2), 150 + 150 * (i % 2), 0, 8 + 6 * (i % 2), 0, 0, 0, 3, 0, 60])
    names.append(name)
packed('/equip_data', equipment)
write('/equip_name', '\n'.join(names) + '\n')

# drugs: mode (0 heal, 1 energy, 2 cure, 3 escape), special, price, amount, extra HP, spirit
# percent, extra spirit, whole team
packed('/drug_data', [[0, 0, 50, 30, 20, 0, 0, 0], [0, 0, 120, 60, 40, 0, 0, 0], [0, 0, 300, 30, 20, 0, 0, 1],
                      [0, 0, 60, 0, 0, 30, 10, 0], [0, 0, 150, 0, 0, 60, 20, 0], [0, 0, 100, 0, 0, 50, 10, 0],
                      [1, 0, 80, 30, 0, 0, 0, 0], [0, 0, 400, 50, 0, 50, 0, 0], [0, 1, 900, 100, 0, 100, 0, 0],
                      [2, 0, 40, 2, 0, 0, 0, 0], [2, 0, 60, 1, 0, 0, 0, 0], [0, 0, 200, 100, 0, 0, 0, 1],
                      [2, 0, 150, 4, 0, 0, 0, 0], [3, 0, 100, 0, 0, 0, 0, 0], [0, 0, 600, 60, 50, 0, 0, 1],
                      [0, 1, 2000, 100, 0, 100, 0, 1]])
write('/drug_name', '\n'.join(['金疮药', '药品一', '药品二', '药品三', '药品四', '凝神散', '药品六', '药品七', '药品八',
                                '药品九', '冰香丸', '老君丹', '药品十二', '药品十三', '药品十四', '药品十五']) + '\n')
write('/enemy_name', ''.join('敌人%d\n' % i for i in range(39)))

# the goods of each shop type (0 weapons, 1 armour, 2 drugs), and the chests: type, then
# reward row of Assets.rewardTypes, amount, message
write('/shop_goods', '26 27 28 29 30 31\n0 1 2 9 10 18\n0 1 3 5 6 7 9 10 11\n')
write('/reward_data', '\n'.join(['0|0,100,获得金钱100|2,2,获得金疮药x2', '1|0,500,获得金钱500|4,1,获得青布衣',
                                  '0|3,2,获得凝神散x2', '0|5,1,获得短布靴|1,50,获得经验50', '0|0,300,获得金钱300',
                                  '1|0,1000,获得金钱1000|3,3,获得凝神散x3', '0|2,3,获得金疮药x3', '0|1,100,获得经验100']) + '\n')

# music: the shortest valid MIDI file
MIDI = bytes.fromhex('4D546864000000060000000100604D54726B0000000400FF2F00')
for name in ('menu', 'game', 'teding', 'yiban', 'battle'):
    write('/music/%s.mid' % name, MIDI)
