#!/usr/bin/env python3
"""Writes the game's data files and placeholder images under src/main/resources.

The formats are those the game's loaders read (GameData.extractFile, MapEngine.parseStrings,
MapEngine.loadStage, loadMapLevel, runOpcode). Run it after changing the content below:
    python3 tools/mkdata.py
"""
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def text(lines):
    """UTF-16LE with a byte-order mark, every line ending with CR LF."""
    return b"\xff\xfe" + "".join(l + "\r\n" for l in lines).encode("utf-16-le")


def pack(files):
    """A directory of name '-' offset(4, big-endian) length(2, big-endian), then the files."""
    head = sum(len(n) + 7 for n, _ in files)
    out, body = b"", b""
    for name, data in files:
        out += name.encode("ascii") + b"-" + struct.pack(">IH", head + len(body), len(data))
        body += data
    return out + body


def png(w, h, rgb):
    """A flat-coloured RGB image."""
    row = b"\0" + bytes(rgb) * w
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))


def stage_map(cols, rows, cells):
    """Walls (layer-0 tile 2) round a floor (layer-0 tile 1); cells maps (x, y) to (l0, l1)."""
    out = bytes([0, 0]) + struct.pack("<HH", cols, rows)
    for y in range(rows):
        for x in range(cols):
            edge = x in (0, cols - 1) or y in (0, rows - 1)
            out += bytes(cells.get((x, y), (2 if edge else 1, 0)))
    return out


def events(steps, evs):
    """Each event: number, x, y, flag, flag, type, sprite, speed, not-occupying, commands."""
    out = bytes([steps, 0, len(evs)])
    first = 0
    cmds = []
    for number, x, y, f1, f2, kind, sprite, speed, free, script in evs:
        out += bytes([number, x, y, f1, f2, 0, 0, 0, kind, sprite, speed, free, first, len(script)])
        first += len(script)
        cmds += script
    return out, bytes([len(cmds)]) + b"".join(bytes(c) for c in cmds)


def dialog(line, name=0):
    return (1, 0, line, name, 0, 0)


NPC, OBJECT = 0, 0x80
CONFIRM, STEP, AUTO = 0, 1, 3
HERO_NAME = 2

# Stage 1: the town where a new game starts at (5, 8).
s1_cells = {(0, 8): (1, 0), (5, 10): (1, 1), (6, 10): (1, 1)}
s1_events, s1_script = events(0, [
    # intro: a line, show the player (47), clear flag 1 (16) so it never runs again
    (1, 0, 0, 1, 0, AUTO, 0, 0, 0, [dialog(1, HERO_NAME), (47, 0, 1, 0, 0, 0), (16, 0, 1, 0, 0, 0)]),
    # the giver, once flag 2 is set: a line only
    (2, 3, 3, 2, 0, CONFIRM, NPC | 3, 2, 0, [dialog(2, 5)]),
    # the giver: money 1000 (20), 3 of item 1 (22), book 1 (23), 300 soldiers (101), members 1,
    # 2 and 8 join (24), then flag 2 (16) shows the taker and the giver's second self
    (2, 3, 3, 0, 0, CONFIRM, NPC | 3, 2, 0, [dialog(3, 5), (20, 0, 0, 0, 0xE8, 0x03),
        (22, 0, 1, 0, 0, 3), (23, 0, 1, 0, 0, 1), (101, 0, 0, 0, 0x2C, 0x01), (24, 0, 1, 0, 0, 0),
        (24, 0, 2, 0, 0, 0), (24, 0, 8, 0, 0, 0), (16, 0, 2, 0, 1, 0)]),
    # the taker, shown by flag 2: takes one of item 1 back (22) and member 8 leaves (24)
    (3, 5, 3, 2, 0, CONFIRM, NPC | 5, 2, 0, [dialog(4, 7), (22, 0, 1, 1, 0, 1), (24, 0, 8, 1, 0, 0)]),
    # the shop (26) sells items 1, 2 and 3
    (4, 7, 3, 0, 0, CONFIRM, NPC | 7, 2, 0, [(26, 0, 0, 1, 2, 3)]),
    # the healer (44)
    (5, 9, 3, 0, 0, CONFIRM, NPC | 9, 2, 0, [(44, 0, 0, 0, 0, 0)]),
    # the recruiter (102): 500 soldiers to be had
    (6, 11, 3, 0, 0, CONFIRM, NPC | 11, 2, 0, [(102, 0, 0xF4, 0x01, 0, 0)]),
    # a scripted battle (25) with battle 11 (one wolf), its result in variable 0, then a line
    (7, 11, 6, 0, 0, CONFIRM, NPC | 13, 2, 0, [dialog(6, 10), (25, 0, 11, 0, 0, 0), dialog(5, 10)]),
    # the save point: a blocking layer-1 object (tile 2)
    (8, 2, 6, 0, 0, CONFIRM, OBJECT | 0x40 | 2, 0, 0, [(41, 0, 0, 0, 0, 0)]),
    # a scene when stepped on: a pan 3 tiles right (29), the walker goes left 2 and back (30),
    # the player walks up 1 (30) and turns down (30 with no steps), a wait (6)
    (9, 8, 8, 0, 0, STEP, 0, 0, 0, [(29, 0, 3, 3, 2, 0), (30, 0, 2, 10, 4, 2), (30, 0, 2, 10, 2, 2),
        (30, 0, 0, 0, 1, 1), (30, 0, 0, 0, 15 + 2, 0), (6, 0, 10, 0, 0, 0)]),
    # the walker, with a line long enough for several pages
    (10, 10, 9, 0, 0, CONFIRM, NPC | 15, 2, 0, [dialog(7, 39)]),
    # the door to stage 2, arriving at (1, 4) facing right
    (11, 0, 8, 0, 0, STEP, 0, 0, 0, [(27, 0, 2, 1, 4, 4)]),
])
s1_lines = ["这里是龙门镇，四处走走看看吧。", "我能给的都已经给你了。", "拿着这些东西上路吧！",
            "借你的东西该还给我了。", "身手不错，佩服佩服！", "来和我比试一下吧！",
            "镇外的荒野里盗匪横行，出门之前最好先备齐兵马和药草，累了就找郎中医治，记得在石碑前存档。"]

# Stage 2: the wilds, random battles every 5 steps.
s2_cells = {(0, 4): (1, 0)}
s2_events, s2_script = events(5, [
    # the door back to stage 1, arriving at (1, 8) facing right
    (1, 0, 4, 0, 0, STEP, 0, 0, 0, [(27, 0, 1, 1, 8, 4)]),
    # the game-over event (42)
    (2, 3, 4, 0, 0, CONFIRM, NPC | 20, 2, 0, [dialog(1, 40), (42, 0, 0, 0, 0, 0)]),
])
s2_lines = ["前路凶险，你的旅程到此为止。"]

# ResCf.bin: layer 0 floor and wall (blocks); layer 1 a roof drawn above actors, a blocking stone
# and a plain object.
rescf = bytes([2, 3, 0, 1, 2, 1, 0])

DATA = pack([
    ("ResCf.bin", rescf),
    ("1.bin", stage_map(14, 12, s1_cells)), ("e_1.bin", s1_events), ("c_1.bin", s1_script),
    ("d_1.bin", text(s1_lines)),
    ("2.bin", stage_map(10, 9, s2_cells)), ("e_2.bin", s2_events), ("c_2.bin", s2_script),
    ("d_2.bin", text(s2_lines)),
])

SUR = "赵钱孙李周吴郑王冯陈褚卫蒋沈韩杨朱秦尤许何吕施张孔曹严华金魏陶姜戚谢邹喻柏窦章云苏潘葛奚范彭"
GIV = "文武山林德忠"
PEOPLE = [SUR[i] + GIV[i % len(GIV)] for i in range(46)]
for i, n in zip((8, 14, 15, 21, 31, 32, 36, 37, 38, 42, 43, 45),
                ("山贼", "盗匪", "流寇", "恶狼", "贼首", "蛮兵", "猛虎", "黑熊", "妖道", "叛将", "刀手", "弓手")):
    PEOPLE[i - 1] = n
ITEMS = ["药草", "长剑", "铁枪", "短刀", "皮甲", "铁盾", "战马", "宝剑", "钢刀", "银枪", "锦袍", "金盔",
         "画戟", "青龙", "兵法", "阵图"]
LABELS = ["钱", "兵", "生命", "武力", "智力", "敏捷", "攻击", "计策", "换将", "撤退", "升级", "撤退失败"]
BANNERS = ["龙门镇", "城外荒野"]
WORD = pack([("n1.txt", text(PEOPLE)), ("n3.txt", text(ITEMS)), ("n4.txt", text(LABELS)),
             ("n5.txt", text(BANNERS))])

MENU = ["新的游戏", "读取进度", "游戏帮助", "退出游戏",
        "【操作】", "方向键：行走", "确认键：对话、调查", "7键：队伍菜单", "右软键：返回主菜单", " ",
        "【队伍】", "确认选一人，再确认", "另一人：交换位置", "同一人：装备、修养", "7键：返回", " ",
        "【战斗】", "左右选指令，确认执行", "攻击：上下选目标", "计策：耗兵力攻全体", "7键：撤销上一步", " ",
        "【城镇】", "商店：买卖武器装备", "郎中：花钱治伤", "招募：五两一名士兵", "石碑：存档", " "]

IMAGES = {  # name: (width, height, colour)
    "ditu.png": (16, 16, (24, 40, 96)), "cover.png": (100, 24, (200, 160, 40)),
    "tx.png": (60, 20, (220, 120, 160)), "c1.png": (64, 16, (60, 140, 60)),
    "c2.png": (64, 16, (140, 90, 50)), "npc.png": (156, 80, (60, 180, 200)),
    "player.png": (144, 20, (240, 120, 20)), "hero.png": (140, 60, (230, 220, 60)),
    "ani.png": (128, 16, (250, 250, 250)), "bk.png": (112, 64, (40, 90, 70)),
}


def write(path, data):
    path = os.path.join(ROOT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


assert len(WORD) <= 908 and len(DATA) <= 35896
write("menu.bin", text(MENU))
write("data/Word.lmp", WORD)
write("data/Data.lmp", DATA)
for name, (w, h, rgb) in IMAGES.items():
    write("res/" + name, png(w, h, rgb))
