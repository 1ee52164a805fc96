"""Requests of the alarm screens and the member-card queries, over seed_alarms.sql.

1-9 page the alarm views (Alarm_*), which view AlarmCounts counts for code 0 (codes_main.py's c0);
62 lists warehouses, 300/304 find member cards, 302 checks a card before a document posts (the
posted document moves the card: codes_orders.post_bill), password() answers GET PassWord.api (its
route is not in server.py yet). The alarm rights come through code 81 (codes_goods.py) from
UserPower.
"""
import server


def _int(v, default=0):
    try:
        return int(float(v))
    except (TypeError, ValueError):
        return default


def _page(b, view, size, page, where="1", params=()):
    size = max(_int(size, 20), 1)
    page = max(_int(page, 1), 1)
    return b.q("SELECT * FROM %s WHERE %s LIMIT ? OFFSET ?" % (view, where),
               tuple(params) + (size, (page - 1) * size))


def _stock(b, a, view):
    """[code, pageSize, page, warehouseId ('' or 0 = all), userId]"""
    store = _int(server.arg(a, 3))
    if store > 0:
        return _page(b, view, server.arg(a, 1), server.arg(a, 2), "仓库ID = ?", (store,))
    return _page(b, view, server.arg(a, 1), server.arg(a, 2))


def c1(b, a):
    """库存上限报警."""
    return _stock(b, a, "Alarm_StockUp")


def c2(b, a):
    """库存下限报警."""
    return _stock(b, a, "Alarm_StockDown")


def c9(b, a):
    """负库存报警."""
    return _stock(b, a, "Alarm_NegativeStock")


def c3(b, a):
    """超期应付款: [3, pageSize, page, '', date, userId]."""
    return _page(b, "Alarm_Arrears", server.arg(a, 1), server.arg(a, 2), "收付 = '付'")


def c4(b, a):
    """超期应收款: [4, pageSize, page, '', date, userId]."""
    return _page(b, "Alarm_Arrears", server.arg(a, 1), server.arg(a, 2), "收付 = '收'")


def _orders(b, a, kind):
    """[5|6, pageSize, page, date, keyword, userId]: open orders past their delivery date."""
    key = "%" + server.arg(a, 4) + "%"
    return _page(b, "Alarm_Orders", server.arg(a, 1), server.arg(a, 2),
                 "单据类型ID = ? AND (往来单位 LIKE ? OR 单据编号 LIKE ?)", (kind, key, key))


def c5(b, a):
    return _orders(b, a, 5)


def c6(b, a):
    return _orders(b, a, 6)


def c7(b, a):
    """保质期报警: [7, pageSize, page, '', userId]."""
    return _page(b, "Alarm_ShelfLife", server.arg(a, 1), server.arg(a, 2))


def c8(b, a):
    """过生日会员: [8, pageSize, page, '', userId]."""
    return _page(b, "Alarm_Birthday", server.arg(a, 1), server.arg(a, 2))


def c62(b, a):
    """Warehouses: [62, keyword, 0, inorout, includeStop, userId, pageSize, page(0/1 = first)]."""
    return _page(b, "(SELECT 仓库ID, 仓库编码, 仓库名称 AS 名称 FROM StorHouses)", server.arg(a, 6),
                 server.arg(a, 7), "名称 LIKE ? OR 仓库编码 LIKE ?",
                 ("%" + server.arg(a, 1) + "%", "%" + server.arg(a, 1) + "%"))


_CARD_FILTER = ("(? = '' OR v.卡号 = ?) AND (? = '' OR v.持卡人 LIKE ?) AND (? = '' OR v.持卡人手机 LIKE ?)")


def _card_params(no, host, tel):
    return (no, no, host, "%" + host + "%", tel, "%" + tel + "%")


_STATUS = ("CASE v.状态 WHEN -1 THEN '作废' WHEN 0 THEN '初始' WHEN 1 THEN '使用' WHEN 2 THEN '停用' "
           "WHEN 3 THEN '挂失' ELSE '失效' END")


def c304(b, a):
    """Card list: [304, page, pageSize, partner name, cardNo, holder, tel, userId]."""
    page, size = max(_int(server.arg(a, 1), 1), 1), max(_int(server.arg(a, 2), 20), 1)
    unit = server.arg(a, 3)
    sql = ("SELECT v.卡ID, v.持卡人, v.持卡人手机, IFNULL(u.往来单位名称, '') AS 往来单位, v.卡类型 AS 会员卡类型, "
           "v.折扣 AS 有效折扣, v.有效积分, v.会员卡余额 AS 储值余额, v.截止日期 AS 有效期, " + _STATUS + " AS 状态, "
           "v.卡号, v.会员卡名称 AS 名称, v.累计消费次数, v.累计消费金额, v.是否使用密码, v.密码 "
           "FROM VipCards v LEFT JOIN Units u ON u.往来单位ID = v.往来单位ID WHERE " + _CARD_FILTER +
           " AND (? = '' OR u.往来单位名称 LIKE ?) ORDER BY v.卡号 LIMIT ? OFFSET ?")
    params = _card_params(server.arg(a, 4), server.arg(a, 5), server.arg(a, 6)) + (unit, "%" + unit + "%")
    return b.q(sql, params + (size, (page - 1) * size))


def c300(b, a):
    """Card choice for a document: [300, cardNo, holder, tel, orderDate, userId, orderTypeId]."""
    sql = ("SELECT v.卡ID, v.卡号, v.会员卡名称, v.持卡人, v.持卡人手机, v.卡类型, v.折扣 AS 通用折扣率, "
           "v.状态 AS s_Syb, " + _STATUS + " AS s_SybName, CASE v.截止日期 WHEN '' THEN '2099-12-31' "
           "ELSE v.截止日期 END AS 有效日期, v.是否使用密码, v.密码, v.性别, v.生日, v.发卡日期, "
           "v.会员卡余额 AS 储值余额, v.默认透支额度, v.有效积分, v.积分类型, v.累计消费金额 "
           "FROM VipCards v WHERE " + _CARD_FILTER + " ORDER BY v.卡号")
    return b.q(sql, _card_params(server.arg(a, 1), server.arg(a, 2), server.arg(a, 3)))


def c302(b, a):
    """A card before its document posts (OrderSubmitter): [302, orderTypeId, cardNo, date, amount,
    100, preferential, 储值卡支付, 积分抵现, 兑换积分, userId] -> 返回代码 (< 0 refused), 返回信息.
    A sale (1) pays from the balance (with 默认透支额度) and the points (有效积分)."""
    card = b.db.execute("SELECT 状态, 截止日期, 会员卡余额 + 默认透支额度, 有效积分, " + _STATUS.replace("v.", "") +
                        " FROM VipCards WHERE 卡号 = ?", (server.arg(a, 2),)).fetchone()
    sale = _int(server.arg(a, 1)) == 1
    if card is None:
        code, msg = -1, "会员卡不存在"
    elif card[0] != 1:
        code, msg = -2, "此卡状态为%s，不能使用" % card[4]
    elif card[1] and card[1] < server.arg(a, 3)[:10]:
        code, msg = -3, "此会员卡过期，刷卡无效"
    elif sale and float(server.arg(a, 7) or 0) > (card[2] or 0):
        code, msg = -4, "储值卡支付金额超出会员卡余额"
    elif sale and float(server.arg(a, 9) or 0) > (card[3] or 0):
        code, msg = -5, "兑换积分超出会员卡有效积分"
    else:
        code, msg = 0, "会员卡可以使用"
    return b.q("SELECT ? AS 返回代码, ? AS 返回信息", (code, msg))


def password(b, query):
    """GET PassWord.api?UID=..&PassWord=<the card's 密码 as 300/304 gave it>&PassCode=<typed>."""
    stored = query.get("PassWord", [""])[0]
    typed = query.get("PassCode", [""])[0]
    row = b.db.execute("SELECT 1 FROM VipCards WHERE 密码 = ? AND 密码 <> ''", (stored,)).fetchone()
    if row is not None and typed == stored:
        return {"success": 1, "Result": "密码正确"}
    return server.fail("会员卡密码错误")
