"""Goods inspection (验货): the documents waiting for inspection (102), composed
(分量) inspection documents (123 list, 122 lines, 124 next number, 125 imported into a document's own
inspection) and Bill2.api "YanHuo" / "FLYH" bodies (bill2_inspect: store inspected quantities; save,
delete a composed inspection).

Data: seed_partners.sql's Bills (headers), seed_stock.sql's BillLines (lines; seed_zinspect.sql adds 验货数量 and
验货序列号), seed_zinspect.sql's CompInspections / CompInspectionLines. After an inspection saved with
过账 the app posts the document itself (OrderSubmitter mode 4, a "WL" body naming the draft):
_post_inspected posts that draft with codes_orders.post_bill (a WL body of a new document is
codes_orders.py's).
"""
import time

import codes_orders
import server


def _int(v, default=0):
    try:
        return int(float(v))
    except (TypeError, ValueError):
        return default


def _num(v, default=0.0):
    try:
        return float(v)
    except (TypeError, ValueError):
        return default


# The documents to inspect, with the names InspectionListFragment and Activity_Verification read.
LIST = """
SELECT b.Bill_ID AS 单据ID, b.单据编号, b.单据类型ID, t.单据类型, b.日期 AS 单据日期, b.往来单位ID, u.往来单位名称,
 b.职员ID AS 经手人ID, e.职员名称 AS 经手人, b.仓库ID, h.仓库名称, b.金额, b.摘要,
 CASE WHEN b.过账 = 1 THEN '已过账' ELSE '草稿' END AS 单据状态,
 CASE WHEN EXISTS (SELECT 1 FROM BillLines l WHERE l.Bill_ID = b.Bill_ID AND l.验货数量 <> 0)
  THEN '已验货' ELSE '未验货' END AS 验货状态
FROM Bills b
LEFT JOIN DocTypes t ON t.单据类型ID = b.单据类型ID
LEFT JOIN Units u ON u.往来单位ID = b.往来单位ID
LEFT JOIN Employees e ON e.职员ID = b.职员ID
LEFT JOIN StorHouses h ON h.仓库ID = b.仓库ID
"""


def c102(b, a):
    """Documents for inspection: [102, pageSize, page, startDate, endDate, orderTypeId, orderNo,
    staffId, partnerId, stockId, auditStatus, billState, notes, additional, inspectorState, keyword,
    uid]. inspectorState 0 (未验货) = the drafts still to inspect and post, 1 (已验货) = posted
    documents whose inspected quantities were stored. keyword: number, partner or handler."""
    size, page = max(_int(server.arg(a, 1), 20), 1), max(_int(server.arg(a, 2), 1), 1)
    start, end = server.arg(a, 3) or "0000-00-00", server.arg(a, 4) or "9999-99-99"
    type_id = _int(server.arg(a, 5), -1)
    staff, partner, store = _int(server.arg(a, 7)), _int(server.arg(a, 8)), _int(server.arg(a, 9))
    posted = 1 if _int(server.arg(a, 14)) == 1 else 0
    keyword = "%" + server.arg(a, 15) + "%"
    sql = LIST + """WHERE b.日期 BETWEEN ? AND ? AND (? < 0 OR b.单据类型ID = ?) AND b.单据编号 LIKE ?
 AND (? = 0 OR b.职员ID = ?) AND (? = 0 OR b.往来单位ID = ?) AND (? = 0 OR b.仓库ID = ?)
 AND b.摘要 LIKE ? AND COALESCE(b.附加说明, '') LIKE ? AND b.过账 = ?
 AND (? = 0 OR EXISTS (SELECT 1 FROM BillLines l WHERE l.Bill_ID = b.Bill_ID AND l.验货数量 <> 0))
 AND (b.单据编号 LIKE ? OR COALESCE(u.往来单位名称, '') LIKE ? OR COALESCE(e.职员名称, '') LIKE ?)
 ORDER BY b.日期 DESC, b.Bill_ID DESC LIMIT ? OFFSET ?"""
    return b.q(sql, (start, end, type_id, type_id, "%" + server.arg(a, 6) + "%", staff, staff, partner, partner,
                     store, store, "%" + server.arg(a, 12) + "%", "%" + server.arg(a, 13) + "%", posted, posted,
                     keyword, keyword, keyword, size, (page - 1) * size))


# A composed inspection document, with the names BulkInspectionFragment and Activity_Verification read
# (MB_BillState 1 = its document is still a draft, so it can be inspected).
COMP = """
SELECT c.AutoID, c.BillSN, c.BillDate, c.Former_BID, f.单据编号 AS Former_BillSN, c.Emp_ID,
 COALESCE(e.职员名称, '') AS Emp_Name, c.Oper_ID, COALESCE(o.职员名称, '') AS Oper_Name, c.Remark,
 CASE WHEN f.过账 = 1 THEN 2 ELSE 1 END AS MB_BillState, c.Imported_BID
FROM CompInspections c
JOIN Bills f ON f.Bill_ID = c.Former_BID
LEFT JOIN Employees e ON e.职员ID = c.Emp_ID
LEFT JOIN UserList ou ON ou.UserID = c.Oper_ID
LEFT JOIN Employees o ON o.职员ID = ou.职员ID
"""


def c123(b, a):
    """Composed inspection documents: [123, startDate, endDate, billSN, formerBillId, formerBillSN,
    staffId, operatorId, billState, '', '', page, pageSize, 1, uid]."""
    start, end = server.arg(a, 1) or "0000-00-00", server.arg(a, 2) or "9999-99-99"
    former, staff, oper = _int(server.arg(a, 4)), _int(server.arg(a, 6)), _int(server.arg(a, 7))
    page, size = max(_int(server.arg(a, 11), 1), 1), max(_int(server.arg(a, 12), 20), 1)
    sql = COMP + """WHERE c.BillDate BETWEEN ? AND ? AND c.BillSN LIKE ? AND (? = 0 OR c.Former_BID = ?)
 AND f.单据编号 LIKE ? AND (? = 0 OR c.Emp_ID = ?) AND (? = 0 OR c.Oper_ID = ?)
 ORDER BY c.BillDate DESC, c.AutoID DESC LIMIT ? OFFSET ?"""
    return b.q(sql, (start, end, "%" + server.arg(a, 3) + "%", former, former, "%" + server.arg(a, 5) + "%",
                     staff, staff, oper, oper, size, (page - 1) * size))


def c122(b, a):
    """Lines of a composed inspection: [122, AutoID] -> every line of its document with the quantity
    this composed inspection counted (CheckNumber), under the names ItemKeyMapper and mergeProductRows read."""
    auto_id = _int(server.arg(a, 1))
    return b.q("""
SELECT l.rowid AS Former_List_ID, p.商品名称 AS Prod_Name, p.商品编码 AS Prod_Code, l.商品ID AS Prod_ID,
 a.单位名称 AS _Prod_ProdDw, l.单位ID AS Prod_ProdDw, p.规格 AS ProdSpec, p.型号 AS ProdType, a.条码 AS BarCode,
 l.数量 AS Prod_Number, COALESCE(x.CheckNumber, 0) AS CheckNumber, COALESCE(h.仓库名称, '') AS _Stor_ID,
 f.仓库ID AS Stor_ID, COALESCE(tr.货位名称, '') AS _Ss_ID, l.货位ID AS Ss_ID, '' AS SerialNOList,
 COALESCE(x.YHSerialNOList, '') AS YHSerialNOList, '{L' || l.rowid || '}' AS Former_GUIdentity,
 COALESCE(x.notes, '') AS notes, c.AutoID
FROM CompInspections c
JOIN Bills f ON f.Bill_ID = c.Former_BID
JOIN BillLines l ON l.Bill_ID = f.Bill_ID
LEFT JOIN CompInspectionLines x ON x.AutoID = c.AutoID AND x.Former_List_ID = l.rowid
LEFT JOIN products p ON p.商品ID = l.商品ID
LEFT JOIN ProdAddition a ON a.prod_id = l.商品ID AND a.dwid = l.单位ID
LEFT JOIN StorHouses h ON h.仓库ID = f.仓库ID
LEFT JOIN StorTrays tr ON tr.货位ID = l.货位ID
WHERE c.AutoID = ? ORDER BY l.行号""", (auto_id,))


def _next_comp_no(b, date):
    day = (date or time.strftime("%Y-%m-%d"))[:10].replace("-", "")
    stem = "FL-%s-" % day
    row = b.db.execute("SELECT MAX(BillSN) FROM CompInspections WHERE BillSN LIKE ?", (stem + "%",)).fetchone()
    n = _int(row[0][len(stem):]) if row and row[0] else 0
    return "%s%04d" % (stem, n + 1)


def c124(b, a):
    """Next composed inspection number on a date: [124, date] -> 单据编号."""
    return b.q("SELECT ? AS 单据编号", (_next_comp_no(b, server.arg(a, 1)),))


def c125(b, a):
    """Composed inspections imported into a document's own inspection: [125, staffId, Bill_ID,
    'AutoID,AutoID...'] -> one row 结果 (how many were linked)."""
    bill_id = _int(server.arg(a, 2))
    ids = [_int(x) for x in server.arg(a, 3).split(",") if _int(x) > 0]
    n = 0
    for auto_id in ids:
        n += b.db.execute("UPDATE CompInspections SET Imported_BID = ? WHERE AutoID = ? AND Former_BID = ?",
                          (bill_id, auto_id, bill_id)).rowcount
    b.db.commit()
    return b.q("SELECT ? AS 结果", (n,))


def _reply(bill_id, message):
    return {"BillID": bill_id, "Result": message}


def _yanhuo(b, doc):
    """YanHuo: M_Data = [Bill_ID, 单据类型ID, flag], D_Data1 rows = [ListID, 0, Bill_ID, 单据类型ID,
    验货数量, 已选序列号]: stores each line's inspected quantity and serials."""
    m = doc.get("M_Data") or []
    bill_id = _int(m[0]) if m else 0
    bill = b.db.execute("SELECT 过账 FROM Bills WHERE Bill_ID = ?", (bill_id,)).fetchone()
    if bill is None:
        return server.fail("验货的单据不存在")
    if bill[0] == 1:
        return server.fail("已过帐单据不能再验货")
    for r in doc.get("D_Data1") or []:
        if isinstance(r, list) and len(r) > 5:
            b.db.execute("UPDATE BillLines SET 验货数量 = ?, 验货序列号 = ? WHERE rowid = ? AND Bill_ID = ?",
                         (_num(r[4]), str(r[5] or ""), abs(_int(r[0])), bill_id))
    b.db.commit()
    return _reply(bill_id, "0")


def _flyh(b, doc):
    """FLYH: M_Data = [AutoID, BillSN, date, time, notes, Bill_ID, 单据类型ID, staffId, uid, today,
    confirm], D_Data1 rows = [List_ID, AutoID, GUIdentity, 验货数量, 已选序列号, notes]: saves a composed
    inspection of a draft document (a new one when AutoID is 0), or deletes it (Del)."""
    m = doc.get("M_Data") or []
    if len(m) < 8:
        return server.fail("分量验货单数据不完整")
    auto_id, bill_id = abs(_int(m[0])), _int(m[5])
    if doc.get("Del") or doc.get("Delete") or doc.get("IsDel"):
        n = b.db.execute("DELETE FROM CompInspections WHERE AutoID = ?", (auto_id,)).rowcount
        b.db.execute("DELETE FROM CompInspectionLines WHERE AutoID = ?", (auto_id,))
        b.db.commit()
        return _reply(auto_id, "删除成功") if n else server.fail("分量验货单不存在")
    bill = b.db.execute("SELECT 过账 FROM Bills WHERE Bill_ID = ?", (bill_id,)).fetchone()
    if bill is None:
        return server.fail("原单不存在")
    if bill[0] == 1:
        return server.fail("该原单单据已被过账!")
    sn, date = str(m[1] or "").strip(), str(m[2] or "")[:10] or time.strftime("%Y-%m-%d")
    if not b.db.execute("SELECT 1 FROM CompInspections WHERE AutoID = ?", (auto_id,)).fetchone():
        auto_id = b.db.execute("SELECT MAX(MAX(AutoID) + 1, 4000) FROM CompInspections").fetchone()[0]
        b.db.execute("INSERT INTO CompInspections (AutoID, BillSN, BillDate, Former_BID) VALUES (?, ?, ?, ?)",
                     (auto_id, sn or _next_comp_no(b, date), date, bill_id))
    b.db.execute("UPDATE CompInspections SET BillSN = COALESCE(NULLIF(?, ''), BillSN), BillDate = ?, Remark = ?, "
                 "Emp_ID = ?, Oper_ID = ? WHERE AutoID = ?", (sn, date, str(m[4] or ""), _int(m[7]), _int(m[8]), auto_id))
    b.db.execute("DELETE FROM CompInspectionLines WHERE AutoID = ?", (auto_id,))
    for r in doc.get("D_Data1") or []:
        if isinstance(r, list) and len(r) > 4:
            # the line: List_ID, else the GUIdentity 122 gave it ("L" + the line's id)
            line = abs(_int(r[0])) or _int(str(r[2] or "").lstrip("L"))
            b.db.execute("INSERT INTO CompInspectionLines (AutoID, Former_List_ID, CheckNumber, YHSerialNOList, notes) "
                         "VALUES (?, ?, ?, ?, ?)", (auto_id, line, _num(r[3]), str(r[4] or ""),
                                                    str(r[5] or "") if len(r) > 5 else ""))
    b.db.commit()
    return _reply(auto_id, "0")


def _post_inspected(b, doc):
    """The "WL" body OrderSubmitter (mode 4) sends after an inspection was saved with 过账: M_Data =
    [orderid, 单据编号, 单据类型ID, date, time, submit, ...], D_Data1 rows = [ListID, orderid, store,
    goods, unit, batch, ?, qty, price, ?, discount, disprice, ...]. When it names (by id or number) an
    unposted document whose inspected quantities are stored, that document is posted: its lines take
    the quantities sent (policy "overwrite" may have set them to the inspected ones) and it is
    posted (codes_orders.post_bill). None for any other body (a new document: codes_orders)."""
    m = doc.get("M_Data") or []
    if doc.get("Call", "WL") != "WL" or len(m) < 6 or _int(m[5]) != 1:
        return None
    row = b.db.execute("SELECT Bill_ID FROM Bills b WHERE (Bill_ID = ? OR 单据编号 = ?) AND 过账 = 0 "
                       "AND 单据类型ID = ? AND EXISTS (SELECT 1 FROM BillLines l WHERE l.Bill_ID = b.Bill_ID AND l.验货数量 <> 0)",
                       (_int(m[0]), str(m[1] or ""), _int(m[2]))).fetchone()
    if row is None:
        return None
    bill_id = row[0]
    for r in doc.get("D_Data1") or []:
        if isinstance(r, list) and len(r) > 11 and _int(r[0]) > 0:
            b.db.execute("UPDATE BillLines SET 数量 = ?, 金额 = ROUND(? * 折后单价, 2) WHERE rowid = ? AND Bill_ID = ?",
                         (_num(r[7]), _num(r[7]), _int(r[0]), bill_id))
    b.db.execute("UPDATE Bills SET 金额 = (SELECT ROUND(SUM(金额), 2) FROM BillLines WHERE Bill_ID = ?) "
                 "WHERE Bill_ID = ?", (bill_id, bill_id))
    codes_orders.post_bill(b, bill_id)
    b.db.commit()
    bill_no = b.db.execute("SELECT 单据编号 FROM Bills WHERE Bill_ID = ?", (bill_id,)).fetchone()[0]
    return {"BillID": bill_id, "Result": {"Mess": "单据过账成功，单据编号：" + bill_no, "审核完成": 0,
                                          "o_BillSN": bill_no, "Re": 1, "isMutAudit": 0, "GUID": "",
                                          "o_BillID": bill_id}}


def bill2_inspect(b, query, body):
    """Bill2.api bodies of an inspection ("Call": "YanHuo" / "FLYH") and the posting of an inspected
    document that follows them; None for any other body."""
    doc = codes_orders.param_json(query, body)
    if not isinstance(doc, dict):
        return None
    if doc.get("Call") == "YanHuo":
        return _yanhuo(b, doc)
    if doc.get("Call") == "FLYH":
        return _flyh(b, doc)
    return _post_inspected(b, doc)
