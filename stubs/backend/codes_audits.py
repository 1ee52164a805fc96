"""Audits: approving or rejecting a document waiting for approval (56).

The waiting list itself is codes_main.py's c74 (counts and list form: Bills with 过账 0 and
审核状态 '未审核'); the audit history a document shows (88, codes_docs.py) reads the table
BillAudits, to which 56 appends a row (seed_zdocs.sql, seed_zaudits.sql).
"""
import time

import codes_orders
import server


def _result(code, message, line=0):
    return {"success": 1, "D_Fields": [["审核结果", "int"], ["审核结果信息", "varchar"], ["商品明细ID", "int"]],
            "D_Data": [[str(code), message, str(line)]]}


def _float(s):
    try:
        return float(s)
    except (TypeError, ValueError):
        return 0.0


def c56(b, a):
    """Approve or reject: [56, orderType, isDraft, draftId (Bills.Bill_ID), result (0 通过, -1 不通过),
    remark, date, uid, costItemId, costPrice, costState] -> one row 审核结果 (>= 0 done, < 0 refused),
    审核结果信息, 商品明细ID. Approving a 销售单/进货退货单 with a line that has no cost answers -302 with
    that line (58's ListID); the app asks for its cost price (base unit) and sends it back with
    costState 1. Approving posts the document (codes_orders.post_bill: 过账 1, 审核状态 审核完成, its
    stock moves); rejecting leaves it an unposted draft (审核状态 审核未通过); either way it leaves the waiting list, 审核人ID is the user's
    staff and the audit history gains a row."""
    bill_id, uid = server.arg(a, 3), server.arg(a, 7)
    approve = server.arg(a, 4) in ("0", "")
    bill = b.db.execute("SELECT 单据类型ID FROM Bills WHERE Bill_ID = ? AND 过账 = 0 AND 审核状态 = '未审核'",
                        (bill_id,)).fetchone()
    if bill is None:
        return _result(-1, "单据不存在或已审核")
    right = b.db.execute("SELECT MAX(权限) FROM OrderTypePower WHERE UserID = ? AND 权限项 = '审核' "
                         "AND (单据类型ID IS NULL OR 单据类型ID = ?)", (uid, bill[0])).fetchone()
    if not right or not right[0]:
        return _result(-1, "您没有审核该单据的权限")
    who = b.db.execute("SELECT u.职员ID, IFNULL(e.职员名称, u.用户名) FROM UserList u LEFT JOIN Employees e "
                       "ON e.职员ID = u.职员ID WHERE u.UserID = ?", (uid,)).fetchone() or (0, uid)
    if approve and server.arg(a, 10) == "1" and _float(server.arg(a, 9)) > 0:
        # the cost price (base unit) the user entered for the line 商品明细ID (= 58's ListID)
        b.db.execute("UPDATE BillLines SET 成本 = ROUND(? * 数量 * COALESCE((SELECT x.换算率 FROM ProdAddition x "
                     "WHERE x.prod_id = BillLines.商品ID AND x.dwid = BillLines.单位ID), 1), 2) "
                     "WHERE rowid = ? AND Bill_ID = ?", (_float(server.arg(a, 9)), server.arg(a, 8), bill_id))
    if approve and bill[0] in (1, 3):
        # posting an outbound line needs its cost: a line without one asks for a cost price (-302)
        line = b.db.execute("SELECT rowid FROM BillLines WHERE Bill_ID = ? AND IFNULL(成本, 0) <= 0 "
                            "ORDER BY 行号", (bill_id,)).fetchone()
        if line is not None:
            b.db.commit()
            return _result(-302, "商品没有成本价，请录入成本价", line[0])
    if approve:
        codes_orders.post_bill(b, bill_id)
        b.db.execute("UPDATE Bills SET 审核人ID = ? WHERE Bill_ID = ?", (who[0], bill_id))
    else:
        b.db.execute("UPDATE Bills SET 审核状态 = '审核未通过', 审核人ID = ? WHERE Bill_ID = ?", (who[0], bill_id))
    b.db.execute("INSERT INTO BillAudits (单据ID, 审核级别, 审核人, 审核时间, 审核结果, 审核意见) "
                 "VALUES (?, '一级审核', ?, ?, ?, ?)",
                 (bill_id, who[1], time.strftime("%Y-%m-%d %H:%M:%S"), "通过" if approve else "不通过",
                  server.arg(a, 5)))
    b.db.commit()
    return _result(1, "审核通过，单据已过账" if approve else "审核不通过，单据已退回")
