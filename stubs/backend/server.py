#!/usr/bin/env python3
"""Stand-in for the app's backend server, which can't be had here.

Its own process on a loopback port (``python3 server.py --port N``). It answers the requests the
app sends (GET ZTlist.api / Info.api / PassWord.api / Test.api / Data.api, POST PostData.api with
a quoted argument list) from an embedded SQLite database seeded from seed.sql, so a saved
document changes what later queries return. Replies are JSON {success, D_Fields, D_Data} or
{success: 0, Result: message}; never an empty 200. The licence check (Info.api "outtime") and
the licence refresh (code 1000) always refuse.
"""
import argparse
import glob
import importlib.util
import json
import os
import sqlite3
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
LOCK = threading.Lock()


def open_db(seed):
    """seed.sql, then each seed_*.sql beside it in name order (the data of further jobs)."""
    db = sqlite3.connect(":memory:", check_same_thread=False)
    for path in [seed] + sorted(glob.glob(os.path.join(os.path.dirname(seed), "seed_*.sql"))):
        with open(path, encoding="utf-8") as f:
            db.executescript(f.read())
    return db


def load_codes(cls):
    """Adds the request handlers of each codes_*.py beside this file: functions c<code>(backend, a)."""
    for path in sorted(glob.glob(os.path.join(HERE, "codes_*.py"))):
        name = os.path.splitext(os.path.basename(path))[0]
        spec = importlib.util.spec_from_file_location(name, path)
        module = importlib.util.module_from_spec(spec)
        spec.loader.exec_module(module)
        for attr, fn in vars(module).items():
            if ((attr.startswith("c") and attr[1:].isdigit()) or attr == "password" or attr.startswith(("api_", "bill2_"))) and callable(fn):
                setattr(cls, attr, fn)


def parse_args(text):
    """Parses the body of a numeric request: 'str' (with '' for a quote), numbers, ''."""
    args, i, n = [], 0, len(text)
    while i < n:
        if text[i] == "'":
            i += 1
            buf = []
            while i < n:
                if text[i] == "'":
                    if i + 1 < n and text[i + 1] == "'":
                        buf.append("'")
                        i += 2
                        continue
                    i += 1
                    break
                buf.append(text[i])
                i += 1
            args.append("".join(buf))
            while i < n and text[i] != ",":
                i += 1
            i += 1
        else:
            j = text.find(",", i)
            j = n if j < 0 else j
            args.append(text[i:j].strip())
            i = j + 1
    return args


def decode(data):
    """The app escapes text as UTF-8 but sends the body as GB2312."""
    try:
        return data.decode("utf-8")
    except UnicodeDecodeError:
        return data.decode("gb18030", "replace")


def rows(cur):
    """A reply with the rows of a cursor."""
    cols = [d[0] for d in cur.description]
    data = [["" if v is None else str(v) for v in r] for r in cur.fetchall()]
    types = []
    for k, c in enumerate(cols):
        values = [r[k] for r in data if r[k] != ""]
        ints = bool(values) and all(v.lstrip("-").isdigit() for v in values)
        types.append([c, "int" if ints else "varchar"])
    return {"success": 1, "D_Fields": types, "D_Data": data}


def fail(msg):
    return {"success": 0, "Result": msg}


def arg(a, i, default=""):
    return a[i] if i < len(a) else default


class Backend:
    def __init__(self, db):
        self.db = db

    def q(self, sql, params=()):
        return rows(self.db.execute(sql, params))

    # ---- GET requests that are not numbered ----
    def ztlist(self, query):
        return self.q("SELECT * FROM ZTlist")

    def outtime(self, query):
        """The licence check always refuses: the authorization has expired."""
        today = time.strftime("%Y-%m-%d")
        return {"success": 1, "Day": -1, "NowTime": today, "LastTime": today, "BSVersion": "2.7.0"}

    def checkadd(self, query):
        return {"success": 1, "Result": "连接成功"}

    # ---- numbered requests: a = [code, arg1, ...] ----
    def call(self, code, a):
        handler = getattr(self, "c%s" % code, None)
        if handler is None:
            return fail("服务器不支持的请求: %s" % code)
        return handler(a)

    def c71(self, a):
        """Login: user, password, client version."""
        cur = self.db.execute(
            "SELECT u.UserID, u.Password, e.职员ID, e.职员名称 FROM UserList u "
            "LEFT JOIN Employees e ON e.职员ID = u.职员ID WHERE lower(u.用户名) = lower(?)",
            (arg(a, 1),))
        user = cur.fetchone()
        if user is None or user[1] != arg(a, 2):
            return {"success": 1, "D_Fields": [["登录信息", "varchar"]], "D_Data": [["用户名或密码错误"]]}
        return self.q(
            "SELECT '登录成功' AS 登录信息, ? AS 职员名称, (SELECT 产品标识 FROM SystemInformation) AS 产品标识, "
            "? AS UserId, ? AS UserID, ? AS 职员ID", (user[3], user[0], user[0], user[2]))

    def c85(self, a):
        """Module permissions of a user: every module any user has, 0 where this one lacks it."""
        return self.q("SELECT m.QXCode, IFNULL(MAX(u.QXValue), 0) AS QXValue FROM UserModule m "
                      "LEFT JOIN UserModule u ON u.QXCode = m.QXCode AND u.UserID = ? GROUP BY m.QXCode", (arg(a, 1),))

    def c1000(self, a):
        return fail("授权服务器拒绝了刷新授权的请求")

    def c1001(self, a):
        return self.q("SELECT 帐套名称, 帐套标识 FROM ZTlist WHERE 帐套名称 = ? OR 帐套标识 = ?",
                      (arg(a, 1), arg(a, 1)))


class Handler(BaseHTTPRequestHandler):
    backend = None

    def log_message(self, fmt, *args):
        if os.environ.get("BACKEND_LOG"):
            BaseHTTPRequestHandler.log_message(self, fmt, *args)

    def reply(self, obj, status=200):
        body = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def route(self, body):
        url = urllib.parse.urlsplit(self.path)
        endpoint = url.path.strip("/").lower()
        query = urllib.parse.parse_qs(url.query, keep_blank_values=True)
        b = self.backend
        with LOCK:
            if endpoint == "ztlist.api":
                return b.ztlist(query)
            if endpoint == "info.api":
                return b.outtime(query)
            if endpoint == "test.api":
                return b.checkadd(query)
            if endpoint == "password.api":
                return b.password(query)
            if endpoint in ("postdata.api", "data.api"):
                code = query.get("Call", [""])[0]
                raw = body if endpoint == "postdata.api" else query.get("Param", [""])[0].encode("utf-8")
                text = decode(urllib.parse.unquote_to_bytes(raw.decode("latin-1")))
                args = [code] + (parse_args(text) if text else [])
                return b.call(code, args)
            if endpoint.endswith(".api") and hasattr(b, "api_" + endpoint[:-4]):  # e.g. pictures, Bill2.api
                return getattr(b, "api_" + endpoint[:-4])(query, body)
        return fail("未知的地址: " + url.path)

    def do_GET(self):
        self.handle_any(b"")

    def do_POST(self):
        n = int(self.headers.get("Content-Length") or 0)
        self.handle_any(self.rfile.read(n))

    def handle_any(self, body):
        try:
            result = self.route(body)
            if isinstance(result, tuple):  # (content type, bytes): a file such as a picture
                self.send_response(200)
                self.send_header("Content-Type", result[0])
                self.send_header("Content-Length", str(len(result[1])))
                self.end_headers()
                self.wfile.write(result[1])
                return
            self.reply(result)
        except Exception as e:  # the app shows the message
            self.reply(fail("服务器错误: %s" % e))


def main():
    p = argparse.ArgumentParser()
    p.add_argument("--port", type=int, default=32021)
    p.add_argument("--seed", default=os.path.join(HERE, "seed.sql"))
    opts = p.parse_args()
    load_codes(Backend)
    Handler.backend = Backend(open_db(opts.seed))
    server = ThreadingHTTPServer(("127.0.0.1", opts.port), Handler)
    print("backend listening on 127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
