"""Goods requests of the backend stand-in: the goods list (12), one goods' details (13),
goods categories (76), price permissions (81), module permissions (83), unit names (128), saving a
goods with its units (136), system settings (97), and the picture upload / download
(addBsimage.api / Imge.api, as api_addbsimage / api_imge once server.py routes named endpoints)."""
import base64

COST = {"0": "加权平均", "1": "先进先出", "3": "手工指定"}


def _arg(a, i, default=""):
    return a[i] if i < len(a) else default


def _int(v, default=0):
    try:
        return int(float(v))
    except (TypeError, ValueError):
        return default


def _num(v):
    try:
        return float(v)
    except (TypeError, ValueError):
        return 0.0


STOCK = "(SELECT COALESCE(SUM(s.数量), 0) FROM StorageListP s WHERE s.商品ID = p.商品ID)"


def c12(b, a):
    """Goods list: [12, pageSize, page (1-based), categoryId (0 all), keyword, uid]."""
    size = max(_int(_arg(a, 1), 20), 1)
    page = max(_int(_arg(a, 2), 1), 1)
    cat = _int(_arg(a, 3))
    kw = "%" + _arg(a, 4) + "%"
    return b.q(
        "SELECT p.商品ID AS s_ID, p.商品编码, p.商品名称, u.条码, u.单位名称 AS 单位, p.型号, p.规格, "
        "u.最近售价, " + STOCK + " AS 库存数量, " + STOCK + " AS 可用数量, p.状态, u.零售价, u.最近进价 "
        "FROM products p LEFT JOIN ProdAddition u ON u.prod_id = p.商品ID AND u.dwid = p.基本单位ID "
        "WHERE (? = 0 OR p.父类ID = ?) AND (p.商品名称 LIKE ? OR p.商品编码 LIKE ? OR p.助记码 LIKE ? "
        "OR EXISTS (SELECT 1 FROM ProdAddition x WHERE x.prod_id = p.商品ID AND x.条码 LIKE ?)) "
        "ORDER BY p.商品ID LIMIT ? OFFSET ?",
        (cat, cat, kw, kw, kw, kw, size, (page - 1) * size))


def _aux(n):
    """Columns of auxiliary unit n (1, 2): the n-th non-base unit by ratio."""
    sub = ("(SELECT x.%%s FROM ProdAddition x WHERE x.prod_id = p.商品ID AND x.dwid <> p.基本单位ID "
           "ORDER BY x.换算率, x.dwid LIMIT 1 OFFSET %d)" % (n - 1))
    return ", ".join("%s AS 辅助单位%d%s" % (sub % col, n, name) for col, name in
                     (("dwid", "ID"), ("单位名称", "名称"), ("换算率", "换算率"), ("零售价", "零售价"), ("条码", "条码")))


def c13(b, a):
    """One goods' details: [13, goodsId]. Columns by position: 0 id, 1 picture, 2 code, 3 name,
    4 pinyin code, 5 unit, 6-13 labelled fields, 14-18 prices, 19 description; then the fields
    the edit screen reads by name."""
    return b.q(
        "SELECT p.商品ID AS s_ID, '' AS 图片, p.商品编码 AS 编码, p.商品名称 AS 名称, p.助记码, "
        "u.单位名称 AS 单位, p.规格, p.型号, p.品牌, p.产地, p.保质期, c.名称 AS 商品类别, p.别名, "
        "p.进项税率 AS 税率, u.最近售价, u.最近进价, u.最低售价, u.零售价, u.会员价, p.备注, "
        "CASE p.成本算法 WHEN '先进先出' THEN 1 WHEN '手工指定' THEN 2 ELSE 0 END AS 成本算法, "
        "p.序列号管理, u.条码, p.父类ID, c.名称 AS 父类名称, " + _aux(1) + ", " + _aux(2) + " "
        "FROM products p LEFT JOIN ProdAddition u ON u.prod_id = p.商品ID AND u.dwid = p.基本单位ID "
        "LEFT JOIN GoodsCategories c ON c.s_ID = p.父类ID WHERE p.商品ID = ?", (_int(_arg(a, 1)),))


def c76(b, a):
    """Goods categories: [76, 0, 0, uid, 0] -> s_ID, 商品名称 (the category's name)."""
    return b.q("SELECT s_ID, 名称 AS 商品名称 FROM GoodsCategories ORDER BY s_ID")


def c81(b, a):
    """Price and cost permissions of a user: [81, uid] -> 权限项, 权限."""
    return b.q("SELECT 权限项, 权限 FROM UserPower WHERE UserID = ?", (_int(_arg(a, 1)),))


def c83(b, a):
    """Detail permission of a module: [83, uid, module, 1 view / 2 edit] -> 权限 (1 / 0, -2 unknown module)."""
    uid, module, kind = _int(_arg(a, 1)), _arg(a, 2), _int(_arg(a, 3))
    if kind not in (1, 2):
        return b.q("SELECT -1 AS 权限")
    if b.db.execute("SELECT 1 FROM ModulePower WHERE 模块 = ?", (module,)).fetchone() is None:
        return b.q("SELECT -2 AS 权限")
    return b.q("SELECT COALESCE((SELECT 权限 FROM ModulePower WHERE UserID = ? AND 模块 = ? AND 类型 = ?), 0) AS 权限",
               (uid, module, kind))


def c97(b, a):
    """System settings of one document type: [97, uid, orderType] -> 内容, 值."""
    return b.q("SELECT 内容, 值 FROM SystemConfig WHERE 单据类型 = ?", (_int(_arg(a, 2)),))


def c128(b, a):
    """Unit names: [128] -> s_ID, u_Name."""
    return b.q("SELECT s_ID, u_Name FROM GoodsUnitNames ORDER BY s_ID")


def _reply(re, mess):
    return {"success": 1, "D_Fields": [["Re", "int"], ["Mess", "varchar"]], "D_Data": [[str(re), mess]]}


def c136(b, a):
    """Adds (goodsId 0) or updates a goods with up to 3 units: [136, goodsId, code, name, pinyin,
    costMethod, alias, spec, model, base barcode, (unitId, ratio, price) x 3, categoryId, uid,
    barcode 2, barcode 3, serial mode, 0, ''] -> Re (goods id, or <= 0) and Mess."""
    db = b.db
    gid, code, name = _int(_arg(a, 1)), _arg(a, 2).strip(), _arg(a, 3).strip()
    if not code or not name:
        return _reply(0, "商品编码和名称不能为空")
    if db.execute("SELECT 1 FROM products WHERE 商品编码 = ? AND 商品ID <> ?", (code, gid)).fetchone():
        return _reply(0, "商品编码已存在")
    if gid and db.execute("SELECT 1 FROM products WHERE 商品ID = ?", (gid,)).fetchone() is None:
        return _reply(0, "商品不存在")
    barcodes = [_arg(a, 9), _arg(a, 21), _arg(a, 22)]
    units = []
    for k in range(3):
        uid, ratio, price = _int(_arg(a, 10 + 3 * k)), _num(_arg(a, 11 + 3 * k)), _num(_arg(a, 12 + 3 * k))
        if uid <= 0:
            continue
        row = db.execute("SELECT u_Name FROM GoodsUnitNames WHERE s_ID = ?", (uid,)).fetchone()
        if row is None:
            return _reply(0, "单位不存在")
        units.append((row[0], ratio if k else 1.0, price, barcodes[k]))
    if not units:
        return _reply(0, "请选择基本单位")
    if len({u[0] for u in units}) < len(units):
        return _reply(0, "单位重复")
    fields = (code, name, _arg(a, 4), COST.get(_arg(a, 5), "加权平均"), _arg(a, 6), _arg(a, 7), _arg(a, 8),
              _int(_arg(a, 19)), _int(_arg(a, 23)))
    if gid:
        db.execute("UPDATE products SET 商品编码 = ?, 商品名称 = ?, 助记码 = ?, 成本算法 = ?, 别名 = ?, 规格 = ?, "
                   "型号 = ?, 父类ID = ?, 序列号管理 = ? WHERE 商品ID = ?", fields + (gid,))
        mess = "修改成功"
    else:
        gid = db.execute("INSERT INTO products (商品编码, 商品名称, 助记码, 成本算法, 别名, 规格, 型号, 父类ID, 序列号管理, "
                         "进项税率, 销项税率) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 13, 13)", fields).lastrowid
        mess = "新增成功"
    # The goods' units: rows of the same name keep their id (and other prices), the rest go.
    old = dict(db.execute("SELECT 单位名称, dwid FROM ProdAddition WHERE prod_id = ?", (gid,)).fetchall())
    ids = []
    for uname, ratio, price, barcode in units:
        dwid = old.get(uname)
        if dwid is None:
            dwid = db.execute("SELECT COALESCE(MAX(dwid), 0) + 1 FROM ProdAddition").fetchone()[0]
            db.execute("INSERT INTO ProdAddition (prod_id, dwid, 单位名称, 换算率, 条码, 零售价, 预设售价1, 最近售价) "
                       "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", (gid, dwid, uname, ratio, barcode, price, price, price))
        else:
            db.execute("UPDATE ProdAddition SET 换算率 = ?, 条码 = ?, 零售价 = ? WHERE prod_id = ? AND dwid = ?",
                       (ratio, barcode, price, gid, dwid))
        ids.append(dwid)
    db.execute("DELETE FROM ProdAddition WHERE prod_id = ? AND dwid NOT IN (%s)" % ",".join("?" * len(ids)),
               [gid] + ids)
    db.execute("UPDATE products SET 基本单位ID = ?, 进货单位ID = ?, 销售单位ID = ? WHERE 商品ID = ?",
               (ids[0], ids[0], ids[0], gid))
    db.commit()
    return _reply(gid, mess)


def api_addbsimage(b, query, body):
    """Picture upload: POST addBsimage.api?...&Param=±goodsId, body = the picture as Base64 text;
    a negative Param removes the goods' picture."""
    gid = _int(query.get("Param", ["0"])[0])
    if gid == 0:
        return {"success": 0, "Result": "商品ID不正确"}
    if gid < 0:
        b.db.execute("DELETE FROM GoodsImages WHERE 商品ID = ?", (-gid,))
    else:
        try:
            data = base64.b64decode(b"".join(body.split()), validate=True)
        except ValueError:
            return {"success": 0, "Result": "图片数据不正确"}
        if not data:
            return {"success": 0, "Result": "图片数据为空"}
        b.db.execute("INSERT OR REPLACE INTO GoodsImages VALUES (?, ?)", (gid, data))
    b.db.commit()
    return {"success": 1, "Result": "上传成功"}


def api_imge(b, query, body):
    """A goods' picture: GET Imge.api?UID=...&Prod=goodsId -> (content type, bytes), or a failure."""
    row = b.db.execute("SELECT 图片 FROM GoodsImages WHERE 商品ID = ?", (_int(query.get("Prod", ["0"])[0]),)).fetchone()
    if row is None:
        return {"success": 0, "Result": "没有图片"}
    data = bytes(row[0])
    return ("image/png" if data[:4] == b"\x89PNG" else "image/jpeg", data)
