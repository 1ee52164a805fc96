"""New documents: Bill2.api (the document POST) and the order-entry codes
80 (goods by code), 94 (price), 96 (next number), 99 (defaults), 115, 64 (departments), 98 (auditors).

Bill2.api body: multipart/form-data, part "Param" = the document JSON (GB2312, ' doubled), as
app.billing.OrderRequest builds it ("Call": "WL"): "M_Data" = one positional header row, "D_Data1" =
goods rows, "D_Data2" = account rows (see M_* / D_* below); orders ("DD"), 收/付款单 and 费用单 ("QL") and
盘点采集单 ("PDCJ", StockOrderSubmit: type 1002, never posted, so it moves no stock) put their values
elsewhere (AS_WL). A stored document is one Bills row (its header) and its BillLines;
posted (post_bill), also its StorageListP moves (base units, negative when goods leave). The app
saves every document with an auditor (审核人, or 多级审核 when none is chosen: BaseOrderAdd
fillSubmitData), so a draft waits for audit (审核状态 未审核); a draft saved again (orderid = its
Bill_ID) replaces it."""
import json
import time

import server

# positions in M_Data (OrderRequest.MasterFields)
M_ORDERID, M_ORDERNO, M_TYPE, M_DATE, M_SUBMIT, M_PREFERENTIAL = 0, 1, 2, 3, 5, 6
M_PARTNER, M_SETTLE, M_STORE, M_OUTSTORE, M_STAFF, M_NOTES = 7, 8, 9, 10, 11, 14
M_CARD, M_CARDPAY, M_POINTS = 17, 18, 19  # memcardno, cardpayvalue (储值卡支付), pointvalue (兑换积分)
# positions in a D_Data1 row (OrderRequest.DetailFields)
D_STORE, D_GOODS, D_UNIT, D_BATCH, D_QTY, D_PRICE, D_DISCOUNT, D_DISPRICE, D_GIFT, D_TRAY = 2, 3, 4, 5, 7, 8, 10, 11, 13, 25
D_SERIAL = 27  # the line's serials, "A1,A2"
D_SIDE = 21  # a 销售换货单's line: 1 出库 (换出, list1), 2 入库 (换入, list2); stored with a negative 数量
# D_Data2 rows (OrderCalculator.Renderer): ListID, orderid, 账户ID, 支付金额, user
A_PAY = 3
# {WL position: its position} in a DD body (OrderSubmitRequest, orders 5 / 6: M_Data, D_Data1 rows)
# and a QL body (OrderForm, 收/付款单 and 费用单: M_Data; its D_Data1 rows, ListID, 1, id, 金额 as in
# D_Data2, then Q_NOTE 备注, are a 收/付款单's accounts or a 费用单's fees; a 费用单's D_Data2: its paying accounts)
Q_NOTE = 4
AS_WL = {"DD": ({0: 0, 1: 1, 2: 3, 3: 4, 4: 5, 5: 21, 7: 7, 8: 8, 9: 9, 10: 9, 11: 10, 12: 11, 13: 12, 14: 13, 27: 6},
                {0: 0, 2: 2, 3: 3, 4: 5, 5: 19, 7: 4, 8: 6, 10: 9, 11: 8, 13: 14, 25: 16}),
         "QL": ({0: 2, 1: 5, 2: 1, 3: 3, 4: 4, 5: 0, 6: 17, 7: 6, 8: 7, 11: 8, 12: 10, 13: 11, 14: 9}, {}),
         "PDCJ": ({0: 0, 1: 1, 3: 2, 4: 3, 9: 4, 11: 5, 13: 6, 14: 9}, {0: 0, 3: 2, 5: 3, 7: 8, 8: 6, 11: 6, 25: 10})}
# stock direction per 单据类型ID (BillUtils.getOrderTypeCodes): goods leave (-1) or arrive (+1); a 同价调拨单's
# lines leave their 出库仓库 and arrive in its 入库仓库 (the document's), a 销售换货单's 入库 lines (数量 < 0) arrive
STOCK_SIGN = {1: -1, 3: -1, 0: 1, 4: 1, 7: -1, 14: -1}
# number prefixes of request 96 (the seed's XS-/JH-... numbers)
PREFIX = {1: "XS", 0: "JH", 3: "JT", 4: "XT", 5: "JD", 6: "XD", 100: "FK", 101: "SK"}


def _num(v, default=0.0):
    try:
        return float(v)
    except (TypeError, ValueError):
        return default


def _int(v, default=0):
    try:
        return int(float(v))
    except (TypeError, ValueError):
        return default


def param_json(query, body):
    """The JSON of a Bill2.api POST: the multipart part "Param" (or a raw JSON body / query Param), or None."""
    raw = body or b""
    text = None
    if raw.startswith(b"--"):
        boundary = raw.split(b"\r\n", 1)[0]
        for part in raw.split(boundary):
            head, sep, content = part.partition(b"\r\n\r\n")
            if sep and b'name="Param"' in head:
                if content.endswith(b"\r\n"):
                    content = content[:-2]
                text = server.decode(content)
                break
    elif raw.strip().startswith(b"{"):
        text = server.decode(raw)
    elif query.get("Param"):
        text = query["Param"][0]
    try:
        return json.loads(text.replace("''", "'")) if text else None
    except ValueError:
        return None


def next_bill_no(b, type_id, date):
    """单据编号 of the next document of a type on a date: PREFIX-yyyymmdd-nnnn."""
    day = (date or time.strftime("%Y-%m-%d"))[:10].replace("-", "")
    stem = "%s-%s-" % (PREFIX.get(type_id, "DJ%d" % type_id), day)
    row = b.db.execute("SELECT MAX(单据编号) FROM Bills WHERE 单据编号 LIKE ?", (stem + "%",)).fetchone()
    n = _int(row[0][len(stem):]) if row and row[0] else 0
    return "%s%04d" % (stem, n + 1)


def _avg_cost(b, store, goods):
    row = b.db.execute("SELECT SUM(数量 * 单价) / SUM(数量) FROM StorageListP WHERE 仓库ID = ? AND 商品ID = ? "
                       "AND 数量 > 0", (store, goods)).fetchone()
    if row and row[0] is not None:
        return row[0]
    row = b.db.execute("SELECT MIN(最近进价 / 换算率) FROM ProdAddition WHERE prod_id = ?", (goods,)).fetchone()
    return row[0] if row and row[0] is not None else 0


def _as_wl(doc):
    """A DD, QL or PDCJ body with its values at the WL positions (the others '')."""
    head, line = AS_WL[doc["Call"]]
    pick = lambda row, at, n: [row[at[i]] if i in at and at[i] < len(row) else "" for i in range(n)]
    rows = [r for r in doc.get("D_Data1") or [] if isinstance(r, list)]
    m = pick(doc.get("M_Data") or [], head, 31)
    if doc["Call"] == "PDCJ":  # a 盘点采集单 (type 1002) names no type; its lines' 数量 are in base units
        m[M_TYPE] = 1002
    if doc["Call"] == "QL":
        return dict(doc, M_Data=m, D_Data1=[], QL=rows)
    return dict(doc, M_Data=m, D_Data1=[pick(r, line, 26) for r in rows])


def post_bill(b, bill_id):
    """Posts a stored draft (a new document posted at once, a re-saved draft, the approval 56, the
    inspection post): 过账 1, 审核完成, and its goods leave or enter stock from each line's warehouse
    (else the document's), at the line's cost when leaving, at its price when arriving; so do the
    lines' serials (SerialNumbers 在库), and the member card pays (储值卡支付, 兑换积分) or gets them back."""
    type_id, date, store, card, card_pay, points = b.db.execute(
        "SELECT 单据类型ID, 日期, 仓库ID, 会员卡号, 储值卡支付, 兑换积分 FROM Bills WHERE Bill_ID = ?", (bill_id,)).fetchone()
    sign = STOCK_SIGN.get(type_id, 0)
    move = "INSERT INTO StorageListP (仓库ID, 商品ID, 货位ID, 批号, 入库日期, 数量, 单价) VALUES (?, ?, ?, ?, ?, ?, ?)"
    for line_store, goods, tray, batch, qty, rate, cost, dis_price, serials in b.db.execute(
            "SELECT l.仓库ID, l.商品ID, l.货位ID, l.批号, l.数量 + l.赠送数量, COALESCE(a.换算率, 1), l.成本, l.折后单价, l.序列号 "
            "FROM BillLines l LEFT JOIN ProdAddition a ON a.prod_id = l.商品ID AND a.dwid = l.单位ID WHERE l.Bill_ID = ?",
            (bill_id,)).fetchall():
        if sign and qty:
            b.db.execute(move, (line_store or store, goods, tray or 0, batch or "", date, sign * qty * rate,
                                (cost or 0) / (qty * rate) if sign < 0 else (dis_price or 0) / rate))
        if type_id == 7 and qty:
            b.db.execute(move, (store, goods, 0, batch or "", date, qty * rate, (cost or 0) / (qty * rate)))
        for serial in (s.strip() for s in (serials or "").split(",") if sign and s.strip()):
            b.db.execute("INSERT OR REPLACE INTO SerialNumbers (序列号, 商品ID, 仓库ID, 货位ID, 在库) VALUES (?, ?, ?, ?, ?)",
                         (serial, goods) + ((store, 0, 1) if type_id == 7 else (line_store or store, tray or 0, int(sign * qty > 0))))
    if card and sign:
        b.db.execute("UPDATE VipCards SET 会员卡余额 = 会员卡余额 + ?, 有效积分 = 有效积分 + ? WHERE 卡号 = ?",
                     (sign * (card_pay or 0), sign * (points or 0), card))
    b.db.execute("UPDATE Bills SET 过账 = 1, 审核状态 = '审核完成' WHERE Bill_ID = ?", (bill_id,))


def save_bill(b, doc):
    """Stores a document (Bills + BillLines, posted: post_bill) and answers as OrderSubmitter reads it."""
    m = doc.get("M_Data") or []
    lines = [r for r in (doc.get("D_Data1") or []) if isinstance(r, list) and len(r) > D_DISPRICE]
    if not m:
        return server.fail("单据数据不完整")
    type_id = _int(m[M_TYPE])
    date = str(m[M_DATE] or time.strftime("%Y-%m-%d"))[:10]
    store = _int(m[M_STORE])
    if not b.db.execute("SELECT 1 FROM StorHouses WHERE 仓库ID = ?", (store,)).fetchone():
        store = _int(m[M_OUTSTORE])  # a 销售单 sends its 出库仓库 as outstockid, storeid -1
    partner = _int(m[M_SETTLE] if type_id == 7 else m[M_PARTNER])
    if not lines and doc.get("Call") != "QL":
        return server.fail("单据没有商品")
    draft = b.db.execute("SELECT Bill_ID, 单据编号 FROM Bills WHERE Bill_ID = ? AND 单据类型ID = ? AND 过账 = 0",
                         (_int(m[M_ORDERID]), type_id)).fetchone()
    if draft:
        for table in ("BillLines", "BillAccounts", "Bills"):
            b.db.execute("DELETE FROM %s WHERE Bill_ID = ?" % table, (draft[0],))
        bill_id, bill_no = draft
    else:
        bill_id = b.db.execute("SELECT COALESCE(MAX(Bill_ID), 0) + 1 FROM Bills").fetchone()[0]
        bill_no = str(m[M_ORDERNO] or "").strip()
    if not bill_no or (not draft and b.db.execute("SELECT 1 FROM Bills WHERE 单据编号 = ?", (bill_no,)).fetchone()):
        bill_no = next_bill_no(b, type_id, date)
    total = 0.0
    for i, r in enumerate(lines):
        goods, unit, qty = _int(r[D_GOODS]), _int(r[D_UNIT]), _num(r[D_QTY])
        qty = -qty if type_id == 14 and _int(r[D_SIDE]) == 2 else qty
        unit = unit or b.db.execute("SELECT 基本单位ID FROM products WHERE 商品ID = ?", (goods,)).fetchone()[0]
        line_store = _int(r[D_STORE]) if _int(r[D_STORE]) > 0 else store
        tray = _int(r[D_TRAY]) if len(r) > D_TRAY else 0
        gift = _int(r[D_GIFT]) == 1
        price, dis_price = _num(r[D_PRICE]), _num(r[D_DISPRICE])
        discount = _num(r[D_DISCOUNT], 100) or 100
        amount = 0.0 if gift else round(qty * dis_price, 2)
        total += amount
        rate = b.db.execute("SELECT 换算率 FROM ProdAddition WHERE prod_id = ? AND dwid = ?", (goods, unit)).fetchone()
        base_qty = qty * (rate[0] if rate and rate[0] else 1)
        cost = _avg_cost(b, line_store, goods)
        b.db.execute("INSERT INTO BillLines (Bill_ID, 行号, 商品ID, 单位ID, 货位ID, 数量, 赠送数量, 单价, 折扣, 折后单价, 金额, 成本, "
                     "仓库ID, 批号, 序列号) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                     (bill_id, i + 1, goods, unit, tray, 0 if gift else qty, qty if gift else 0, price, discount,
                      dis_price, amount, round(cost * base_qty, 2), line_store, str(r[D_BATCH] or ""),
                      str(r[D_SERIAL] or "") if len(r) > D_SERIAL else ""))
    ql = [r for r in doc.get("QL") or [] if len(r) > Q_NOTE]
    fee = type_id in (102, 103)  # a 费用单's QL rows are its fees, a 收/付款单's its accounts
    paid = sum(_num(a[A_PAY]) for a in (doc.get("D_Data2") or []) + ([] if fee else ql) if isinstance(a, list) and len(a) > A_PAY)
    total = round(total - _num(m[M_PREFERENTIAL]), 2) if lines else round(sum(_num(r[A_PAY]) for r in ql), 2)
    b.db.execute("INSERT INTO Bills (Bill_ID, 单据编号, 单据类型ID, 日期, 往来单位ID, 职员ID, 仓库ID, 金额, 实收实付, 过账, 摘要) "
                 "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                 (bill_id, bill_no, type_id, date, partner, _int(m[M_STAFF]), store, total, round(paid, 2),
                  0, str(m[M_NOTES] or "") if len(m) > M_NOTES else ""))
    extra = {"录入时间": str(m[4]) if len(m) > 4 else "", "结算单位ID": _int(m[M_SETTLE]), "部门ID": _int(m[12]),
             "仓库2ID": _int(m[10]), "附加说明": str(m[13] or ""), "价格跟踪本单": _int(m[16]),
             "到货日期": str(m[27] or "") if len(m) > 30 else "", "送货地址": str(m[28] or "") if len(m) > 30 else "",
             "送货联系人": str(m[29] or "") if len(m) > 30 else "", "送货联系人手机": str(m[30] or "") if len(m) > 30 else "",
             "整单折让": _num(m[M_PREFERENTIAL]), "审核状态": "未审核",
             "会员卡号": str(m[M_CARD] or ""), "储值卡支付": _num(m[M_CARDPAY]), "兑换积分": _num(m[M_POINTS])}
    cols = {r[1] for r in b.db.execute("PRAGMA table_info(Bills)")}
    for col, value in extra.items():
        if col in cols:
            b.db.execute('UPDATE Bills SET "%s" = ? WHERE Bill_ID = ?' % col, (value, bill_id))
    if b.db.execute("SELECT 1 FROM sqlite_master WHERE name = 'BillAccounts'").fetchone():
        for acc in doc.get("D_Data2") or []:
            if isinstance(acc, list) and len(acc) > A_PAY and _num(acc[A_PAY]):
                b.db.execute("INSERT INTO BillAccounts (Bill_ID, 账户ID, 金额) VALUES (?, ?, ?)",
                             (bill_id, _int(acc[2]), _num(acc[A_PAY])))
        for r in ql:
            if _num(r[A_PAY]):
                b.db.execute("INSERT INTO BillAccounts (Bill_ID, 账户ID, 费用ID, 金额, 备注) VALUES (?, ?, ?, ?, ?)",
                             (bill_id, 0 if fee else _int(r[2]), _int(r[2]) if fee else 0, _num(r[A_PAY]), str(r[Q_NOTE] or "")))
    if _int(m[M_SUBMIT]) == 1:
        post_bill(b, bill_id)
    b.db.commit()
    return {"BillID": bill_id, "Result": {"Mess": "单据提交成功，单据编号：" + bill_no, "审核完成": 0,
                                          "o_BillSN": bill_no, "Re": 1, "isMutAudit": 0, "GUID": "",
                                          "o_BillID": bill_id}}


def api_bill2(b, query, body):
    """Bill2.api: offered first to every bill2_<kind>(b, query, body) (by name); the first answer
    other than None wins; otherwise the body is a document to store."""
    for name in sorted(n for n in dir(b) if n.startswith("bill2_")):
        answer = getattr(b, name)(query, body)
        if answer is not None:
            return answer
    doc = param_json(query, body)
    if not isinstance(doc, dict):
        return server.fail("单据数据无法识别")
    if doc.get("Call", "WL") not in ("WL", "DD", "QL", "PDCJ"):
        return server.fail("服务器不支持的单据: %s" % doc.get("Call"))
    return save_bill(b, doc if doc.get("Call", "WL") == "WL" else _as_wl(doc))


def c96(b, a):
    """Next document number: [96, orderTypeId, orderdate, uid] -> 单据编号."""
    return b.q("SELECT ? AS 单据编号", (next_bill_no(b, _int(server.arg(a, 1)), server.arg(a, 2)),))


# A goods' shelf life (products.保质期, as '365天') as the line editor reads it: 保质期 the number,
# 保质期单位 the rest ('' for goods without one).
SHELF_LIFE = ("CASE WHEN CAST(p.保质期 AS INTEGER) > 0 THEN CAST(p.保质期 AS INTEGER) ELSE '' END AS 保质期, "
              "CASE WHEN CAST(p.保质期 AS INTEGER) > 0 THEN LTRIM(p.保质期, '0123456789') ELSE '' END AS 保质期单位")

# One goods in one unit, as the order lines read it (code 80, and the goods mode of 60 for
# GoodsSelectListActivity): the unit row a = ProdAddition, stock of warehouse ? in that unit.
GOODS_ROW = """
SELECT p.商品ID, p.商品编码, p.商品名称 AS 名称, p.商品名称, p.规格, p.型号, a.dwid AS 单位ID, a.单位名称,
 a.换算率, a.条码, p.基本单位ID, bu.单位名称 AS 基本单位名称, p.成本算法, IFNULL(h.货位管理, 0) AS 货位管理,
 p.序列号管理 AS SN_Syb, p.序列号管理 AS 序列号管理ID,
 ROUND(IFNULL((SELECT SUM(s.数量) FROM StorageListP s WHERE s.商品ID = p.商品ID AND s.仓库ID = ?), 0) / a.换算率, 4) AS 可用数量,
 ROUND(IFNULL((SELECT SUM(s.数量) FROM StorageListP s WHERE s.商品ID = p.商品ID AND s.仓库ID = ?), 0) / a.换算率, 4) AS 库存数量,
 0 AS 单价, 0 AS 税率, a.最近售价, a.最近进价, 0 AS 状态, """ + SHELF_LIFE + """
FROM products p JOIN ProdAddition a ON a.prod_id = p.商品ID
LEFT JOIN ProdAddition bu ON bu.prod_id = p.商品ID AND bu.dwid = p.基本单位ID
LEFT JOIN StorHouses h ON h.仓库ID = ?
"""


def _side_unit(outorin):
    """The default unit of a document side: 2 = purchase (进货单位ID), else sale (销售单位ID)."""
    return "p.进货单位ID" if str(outorin) == "2" else "p.销售单位ID"


def c80(b, a):
    """Goods by barcode or code: [80, code, partnerId, stockId, 1, 1, uid, outOrIn, serialFlag,
    trayId, orderTypeId] -> the goods rows (a barcode picks its unit, a goods code the side's unit)."""
    code, store = server.arg(a, 1).strip(), _int(server.arg(a, 3))
    return b.q(GOODS_ROW + " WHERE a.条码 = ? OR (lower(p.商品编码) = lower(?) AND a.dwid = " + _side_unit(server.arg(a, 7)) +
               ") ORDER BY p.商品ID", (store, store, store, code, code))


def goods_page(b, a):
    """Goods mode of 60 (GoodsSelectListActivity): [60, keyword, partnerId, stockId, 1, 1, 0,
    categoryId (0 all), 1, outOrIn, uid, pageSize, page, includestop, 0] -> rows as code 80."""
    size = max(_int(server.arg(a, 11), 20), 1)
    offset = (max(_int(server.arg(a, 12), 1), 1) - 1) * size
    store, category, kw = _int(server.arg(a, 3)), _int(server.arg(a, 7)), "%" + server.arg(a, 1) + "%"
    cols = {r[1] for r in b.db.execute("PRAGMA table_info(products)")}
    by_category = " AND (? = 0 OR p.父类ID = ?)" if "父类ID" in cols else " AND (? = ? OR 1)"
    return b.q(GOODS_ROW + " WHERE a.dwid = " + _side_unit(server.arg(a, 9)) +
               " AND (p.商品名称 LIKE ? OR p.商品编码 LIKE ? OR a.条码 LIKE ?)" + by_category +
               " ORDER BY p.商品ID LIMIT ? OFFSET ?", (store, store, store, kw, kw, kw, category, category, size, offset))


PRICE_COLUMNS = ["预设售价%d" % i for i in range(1, 11)] + ["零售价", "会员价", "最低售价", "最近售价", "最近进价"]


def c94(b, a):
    """Price of goods in a unit: [94, orderType, goodsId, partnerId, unitId, storeId, staffId,
    pricerate, orderdate, uid, outOrIn, memcardno, departid, qty, trayId] -> 单价, 折扣, 折扣单价,
    成本单价 (of one base unit), 税率. Price level r = PRICE_COLUMNS[r - 1]; 0 = the side's default
    (预设售价1 for sales, 预设进价 for purchases)."""
    goods, unit, rate = _int(server.arg(a, 2)), _int(server.arg(a, 4)), _int(server.arg(a, 7))
    purchase = server.arg(a, 10) == "2"
    column = PRICE_COLUMNS[rate - 1] if 0 < rate <= len(PRICE_COLUMNS) else ("预设进价" if purchase else "预设售价1")
    row = b.db.execute('SELECT "%s" FROM ProdAddition WHERE prod_id = ? AND dwid = ?' % column, (goods, unit)).fetchone()
    if row is None:
        return server.fail("商品没有这个单位")
    price = round(row[0] or 0, 4)
    cost = round(_avg_cost(b, _int(server.arg(a, 5)), goods), 4)
    return b.q("SELECT ? AS 单价, 100 AS 折扣, ? AS 折扣单价, ? AS 成本单价, 0 AS 税率", (price, price, cost))


def c115(b, a):
    """Stock of one goods: [115, goodsId, storeId, trayId (0 all), batch, pageSize, page, unitId]
    -> 可用数量 / 现存量 in that unit."""
    goods, store, tray, unit = _int(server.arg(a, 1)), _int(server.arg(a, 2)), _int(server.arg(a, 3)), _int(server.arg(a, 7))
    rate = b.db.execute("SELECT 换算率 FROM ProdAddition WHERE prod_id = ? AND dwid = ?", (goods, unit)).fetchone()
    return b.q("SELECT ROUND(IFNULL(SUM(数量), 0) / ?, 4) AS 可用数量, ROUND(IFNULL(SUM(数量), 0) / ?, 4) AS 现存量 "
               "FROM StorageListP WHERE 商品ID = ? AND 仓库ID = ? AND (? = 0 OR 货位ID = ?)",
               (rate[0] if rate and rate[0] else 1, rate[0] if rate and rate[0] else 1, goods, store, tray, tray))


def c99(b, a):
    """Default header values of a new document (Defult_Order_Set's choices, PermissionLoader
    "defultset"): [99, staff, department, customer, supplier, out store, in store, paying account,
    receiving account, uid] (-1 = none) -> 8 rows in that order: 项目, 基本信息ID (= ID; 0 when the
    id names nothing), 名称, as OrderAddFragment.applyDefaultSet reads them by position."""
    lookups = [("默认职员", "SELECT 职员ID, 职员名称 FROM Employees WHERE 职员ID = ?"),
               ("默认部门", "SELECT 部门ID, 部门名称 FROM Departments WHERE 部门ID = ?"),
               ("默认客户", "SELECT 往来单位ID, 往来单位名称 FROM Units WHERE 往来单位ID = ?"),
               ("默认供应商", "SELECT 往来单位ID, 往来单位名称 FROM Units WHERE 往来单位ID = ?"),
               ("默认出库仓库", "SELECT 仓库ID, 仓库名称 FROM StorHouses WHERE 仓库ID = ?"),
               ("默认入库仓库", "SELECT 仓库ID, 仓库名称 FROM StorHouses WHERE 仓库ID = ?"),
               ("默认付款账户", "SELECT 账户ID, 账户名称 FROM Accounts WHERE 账户ID = ?"),
               ("默认收款账户", "SELECT 账户ID, 账户名称 FROM Accounts WHERE 账户ID = ?")]
    rows = []
    for i, (item, sql) in enumerate(lookups):
        row = b.db.execute(sql, (_int(server.arg(a, i + 1), -1),)).fetchone()
        rows.append((i, item, row[0] if row else 0, row[1] if row else ""))
    b.db.execute("CREATE TEMP TABLE IF NOT EXISTS DefaultRows (k INTEGER, 项目 TEXT, ID INTEGER, 名称 TEXT)")
    b.db.execute("DELETE FROM DefaultRows")
    b.db.executemany("INSERT INTO DefaultRows VALUES (?, ?, ?, ?)", rows)
    return b.q("SELECT 项目, ID, ID AS 基本信息ID, 名称 FROM DefaultRows ORDER BY k")


def c64(b, a):
    """Department picker: [64, keyword, includeStop, 0, hasPermission, uid, pageSize, page]."""
    size = max(_int(server.arg(a, 6), 20), 1)
    offset = (max(_int(server.arg(a, 7), 1), 1) - 1) * size
    kw = "%" + server.arg(a, 1) + "%"
    return b.q("SELECT 部门ID AS s_ID, 部门名称, 部门编码, 部门名称 AS 名称 FROM Departments "
               "WHERE 部门名称 LIKE ? OR 部门编码 LIKE ? ORDER BY 部门ID LIMIT ? OFFSET ?", (kw, kw, size, offset))


def c98(b, a):
    """Auditor picker: [98, keyword, 0, includeStop, orderTypeId, uid, pageSize, page]."""
    size = max(_int(server.arg(a, 6), 20), 1)
    offset = (max(_int(server.arg(a, 7), 1), 1) - 1) * size
    kw = "%" + server.arg(a, 1) + "%"
    return b.q("SELECT 职员ID, 职员名称, 职员名称 AS 职员信息, 职员名称 AS 名称 FROM Employees "
               "WHERE 职员名称 LIKE ? ORDER BY 职员ID LIMIT ? OFFSET ?", (kw, size, offset))

