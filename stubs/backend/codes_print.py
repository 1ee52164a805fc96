"""Printing requests of the backend stand-in, over seed_print.sql.

127: the print styles of one document type for remote printing (BluetoothMain's remote print tab):
[127, 单据类型ID] -> List_ID, ShowName (none when the platform has set no style for that type).
9996: a remote print job of one stored document: [9996, 单据类型ID, Bill_ID, List_ID (print style)]
-> 任务ID of the new job (PrintJobs); fails for a document or style that is not there.
The print component (the remote print server's program on a PC, asked by PrintThread.printOrder
with R.string.print_format: GET http://<print address>/<分销 address>?PrintType=1&ID=<任务ID>&...):
a GET with PrintType and ID marks that job printed and answers {isSuccess:1} ({isSuccess:0} for an
unknown job); this stand-in plays it too, on its own port.
GET /ReportDocking/PrintCheck: the web server's answer to BluetoothMain's check of the 分销 address
the user enters for remote printing ({"success": 1}: the address is reachable). The print
component's check, GET test.api?call=1, is server.py's test.api. Not numbered, so this file adds it
to the server's request handler when the server loads it (server.py is left as it is).
The company's print information (104) is codes_main.py's.
"""
import json
import sys
import urllib.parse


def c127(b, a):
    return b.q("SELECT List_ID, ShowName FROM PrintStyles WHERE 单据类型ID = ? ORDER BY List_ID",
               (a[1] if len(a) > 1 else "",))


def c9996(b, a):
    type_id, bill_id, style = (a + ["", "", ""])[1:4]
    if b.db.execute("SELECT 1 FROM Bills WHERE Bill_ID = ? AND 单据类型ID = ?", (bill_id, type_id)).fetchone() is None:
        return {"success": 0, "Result": "单据不存在"}
    if b.db.execute("SELECT 1 FROM PrintStyles WHERE List_ID = ? AND 单据类型ID = ?", (style, type_id)).fetchone() is None:
        return {"success": 0, "Result": "打印样式不存在"}
    cur = b.db.execute("INSERT INTO PrintJobs (单据类型ID, Bill_ID, List_ID) VALUES (?, ?, ?)", (type_id, bill_id, style))
    b.db.commit()
    return b.q("SELECT 任务ID FROM PrintJobs WHERE 任务ID = ?", (cur.lastrowid,))


def _print_job(handler, query):
    """The print component: prints job ID (PrintType 1) once."""
    with _server().LOCK:
        db = handler.backend.db
        cur = db.execute("UPDATE PrintJobs SET 已打印 = 1 WHERE 任务ID = ?", (query.get("ID", [""])[0],))
        db.commit()
    return "{isSuccess:%d}" % (1 if cur.rowcount else 0)


def _server():
    """The running server module (server.py runs as __main__; imported by name otherwise)."""
    main = sys.modules.get("__main__")
    if main is not None and hasattr(main, "Handler"):
        return main
    import server
    return server


def _install():
    handler_cls = _server().Handler
    if getattr(handler_cls, "_print_wrapped", False):
        return
    original = handler_cls.handle_any

    def handle_any(self, body):
        url = urllib.parse.urlsplit(self.path)
        query = urllib.parse.parse_qs(url.query)
        if url.path.strip("/").lower() == "reportdocking/printcheck":
            data = json.dumps({"success": 1, "Result": "连接成功"}, ensure_ascii=False)
        elif "PrintType" in query and "ID" in query:
            data = _print_job(self, query)
        else:
            return original(self, body)
        data = data.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    handler_cls.handle_any = handle_any
    handler_cls._print_wrapped = True


_install()
