"""The update service of the backend stand-in, over seed_settings.sql.

The app's update check (CommonUtil.checkAppUpdate) asks a SOAP 1.1 service, FeedBack.asmx
(namespace http://tempuri.org/), for GetAppDownUrl(appVer): the download address of the app for
the server's version. The app reaches it through its setting "updateaddress" (host:port, default
the vendor's host). Here the same server answers it: POST .../FeedBack.asmx with the SOAP envelope
-> <GetAppDownUrlResult> = http://<this host>/download/<file> of AppVersions' row for appVer
(empty when there is none: the app then says 获取下载地址失败), and GET /download/<file> gives that
file's bytes. These are not numbered requests, so this file adds them to the server's request
handler when the server loads it (server.py is left as it is).
"""
import sys
import urllib.parse
import xml.etree.ElementTree as ET

SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/"
TEMPURI = "http://tempuri.org/"


def _server():
    """The running server module (server.py runs as __main__; imported by name otherwise)."""
    main = sys.modules.get("__main__")
    if main is not None and hasattr(main, "Handler"):
        return main
    import server
    return server


def _soap_reply(method, result):
    text = (result or "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    return ('<?xml version="1.0" encoding="utf-8"?>'
            '<soap:Envelope xmlns:soap="%s"><soap:Body>'
            '<%sResponse xmlns="%s"><%sResult>%s</%sResult></%sResponse>'
            '</soap:Body></soap:Envelope>' % (SOAP_ENV, method, TEMPURI, method, text, method, method))


def get_app_down_url(backend, host, params):
    """GetAppDownUrl(appVer): the download address of that version, '' when there is none."""
    row = backend.db.execute("SELECT 文件 FROM AppVersions WHERE 版本 = ?",
                             (params.get("appVer", ""),)).fetchone()
    return "http://%s/download/%s" % (host, urllib.parse.quote(row[0])) if row else ""


SOAP_METHODS = {"GetAppDownUrl": get_app_down_url}


def _soap(handler, body):
    root = ET.fromstring(body)
    call = next(iter(root.find("{%s}Body" % SOAP_ENV)))
    method = call.tag.split("}")[-1]
    params = {child.tag.split("}")[-1]: child.text or "" for child in call}
    fn = SOAP_METHODS.get(method)
    if fn is None:
        return 500, "text/plain; charset=utf-8", ("unknown SOAP method " + method).encode("utf-8")
    with _server().LOCK:
        result = fn(handler.backend, handler.headers.get("Host", "127.0.0.1"), params)
    return 200, "text/xml; charset=utf-8", _soap_reply(method, result).encode("utf-8")


def _download(handler, name):
    with _server().LOCK:
        row = handler.backend.db.execute("SELECT 内容 FROM AppVersions WHERE 文件 = ?", (name,)).fetchone()
    if row is None:
        return 404, "text/plain; charset=utf-8", b"not found"
    return 200, "application/vnd.android.package-archive", row[0].encode("utf-8")


def _install():
    handler_cls = _server().Handler
    if getattr(handler_cls, "_settings_wrapped", False):
        return
    original = handler_cls.handle_any

    def handle_any(self, body):
        path = urllib.parse.unquote(urllib.parse.urlsplit(self.path).path)
        try:
            if path.lower().endswith("/feedback.asmx"):
                status, ctype, data = _soap(self, body)
            elif path.startswith("/download/"):
                status, ctype, data = _download(self, path[len("/download/"):])
            else:
                return original(self, body)
        except Exception as e:  # a malformed envelope
            status, ctype, data = 500, "text/plain; charset=utf-8", str(e).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    handler_cls.handle_any = handle_any
    handler_cls._settings_wrapped = True


_install()
