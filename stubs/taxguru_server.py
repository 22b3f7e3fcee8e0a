#!/usr/bin/env python3
"""Stand-in for the TaxGuru server: the REST/JSON API that TaxGuruRestClientService calls.

Start: python3 stubs/taxguru_server.py --port 8090 --data stubs/taxguru_server_data.json
(defaults: port 8090, taxguru_server_data.json beside this script). Binds 127.0.0.1 only. The
data file is loaded once and changed only in memory (a restart resets it); a relative
softwarePath is resolved against this folder. Every call but the login needs a Bearer token the
login issued. Downloads hold the client's documents with status INSERTED. Logs one line per
request to stderr.
"""
import argparse, copy, json, os, re, secrets, sys, threading, time, traceback, uuid
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
NS = {p: "http://www.stormware.cz/schema/version_2/%s.xsd" % f
      for p, f in (("dat", "data"), ("inv", "invoice"), ("vch", "voucher"))}
for _p, _u in NS.items():
    ET.register_namespace(_p, _u)
STORES = ("users", "accountants", "clients", "documents", "preferences",
          "preAccountings", "activities", "centres", "contracts")
DB = {}                 # the loaded data, changed in memory only
TOKENS = {}             # access token -> user id
LOCK = threading.Lock()
LOGIN = "/api/core/auth/login"
# Import path -> (store, list key of the body, then the keys of externalId, code, description).
# Pohoda single/double and both Money S3 pre-accounting lists share one store per client.
POHODA_KEYS, MONEY_KEYS = ("id", "code", "text"), ("guid", "zkrat", "popis")
SYNC = {"pohoda/import-single-pre-accountings": ("preAccountings", "accountingSingleEntry") + POHODA_KEYS,
        "pohoda/import-double-pre-accountings": ("preAccountings", "accountingDoubleEntry") + POHODA_KEYS,
        "money-s3/import-pre-accounting": ("preAccountings", "predkontace") + MONEY_KEYS,
        "money-s3/import-pre-accountingDE": ("preAccountings", "predkontaceDE") + MONEY_KEYS,
        "money-s3/import-activity": ("activities", "cinnost") + MONEY_KEYS,
        "money-s3/import-centre": ("centres", "stredisko") + MONEY_KEYS,
        "money-s3/import-contract": ("contracts", "zakazka") + MONEY_KEYS}
DOC_TYPES = {"documents": None, "invoices": "INVOICE", "receipts": "RECEIPT"}


# --- helpers
def reply(status, body=None, ctype="application/json", headers=None):
    data = body if isinstance(body, bytes) else b"" if body is None else json.dumps(body, ensure_ascii=False).encode()
    return status, data, ctype, headers or {}


def err(status, message):
    return reply(status, {"status": status, "error": message})


def find(store, oid):
    return next((o for o in DB[store] if o["id"] == oid), None)


def blank(value):
    return value is None or str(value).strip() == ""


def as_text(value):
    return ("true" if value else "false") if isinstance(value, bool) else None if value is None else str(value)


def my_accountants(uid):
    return [a for a in DB["accountants"] if a["user"]["id"] == uid]


def my_clients(uid):
    ids = {a["id"] for a in my_accountants(uid)}
    return [c for c in DB["clients"] if c["accountant"]["id"] in ids]


def my_client(uid, cid):
    return next((c for c in my_clients(uid) if c["id"] == cid), None)


def my_document(uid, did):
    doc = find("documents", did)
    return doc if doc and my_client(uid, doc["owner"]["id"]) else None


def doc_view(doc):
    """A document as answered: the owner is the whole client object."""
    return dict(copy.deepcopy(doc), owner=copy.deepcopy(find("clients", doc["owner"]["id"])))


def page(items, body):
    """Applies the Filter's conditions to the objects as answered; answers a ResultDto."""
    if body is not None and not isinstance(body, dict):
        return err(400, "The body must be a Filter.")
    out = [copy.deepcopy(i) for i in items]
    for cond in (body or {}).get("filters") or []:
        op, field, want = cond.get("operator") or "EQUALS", cond.get("field"), as_text(cond.get("value"))
        if op != "EQUALS" or blank(field):
            return err(400, "Unsupported filter condition: %s %s" % (field, op))
        def value(obj):
            for part in field.split("."):
                obj = obj.get(part) if isinstance(obj, dict) else None
            return as_text(obj)
        out = [o for o in out if value(o) == want]
    return reply(200, {"content": out})


# --- handlers (uid, match, body)
def login(uid, m, body):
    if not isinstance(body, dict):
        return err(400, "The body must be an AuthRequest.")
    user = next((u for u in DB["users"] if [u["username"], u["password"]] == [body.get("username"), body.get("password")]), None)
    if user is None:
        return err(401, "Wrong username or password.")
    token = secrets.token_urlsafe(32)
    TOKENS[token] = user["id"]
    return reply(200, {"accessToken": token})


def save_preference(uid, m, body):
    if not isinstance(body, dict) or blank(body.get("prefKey")):
        return err(400, "prefKey is required.")
    mine = [p for p in DB["preferences"] if p["user"]["id"] == uid]
    pref = next((p for p in mine if p["id"] == m.group(1)), None) if m.groups() else None
    if m.groups() and pref is None:
        return err(404, "Preference %s not found." % m.group(1))
    status = 200 if pref else 201
    if pref is None:
        pref = {"id": str(uuid.uuid4()), "user": {"id": uid}}
        DB["preferences"].append(pref)
    pref.update(prefKey=body["prefKey"], simpleValue=body.get("simpleValue"))
    return reply(status, copy.deepcopy(pref))


def save_client(uid, m, body):
    client = my_client(uid, m.group(1))
    if client is None:
        return err(404, "Client %s not found." % m.group(1))
    if not isinstance(body, dict) or blank(body.get("name")) or blank(body.get("companyId")):
        return err(400, "name and companyId are required.")
    icos = {c["company"]["id"]: c["company"].get("idNumber") for c in DB["clients"]}
    client.update({k: body.get(k) for k in ("name", "note", "color", "avatar", "period", "unitPath")})
    client.update(valid=bool(body.get("valid")), accountant={"id": body["accountantId"]}, user={"id": body["userId"]},
                  company={"id": body["companyId"], "idNumber": icos.get(body["companyId"])})
    return reply(200, copy.deepcopy(client))


def save_accountant(uid, m, body):
    acc = next((a for a in my_accountants(uid) if a["id"] == m.group(1)), None)
    if acc is None:
        return err(404, "Accountant %s not found." % m.group(1))
    if not isinstance(body, dict) or blank(body.get("softwareName")):
        return err(400, "softwareName is required.")
    acc.update({k: body.get(k) for k in ("softwareName", "softwarePath", "unitsPath")})
    acc.update(valid=bool(body.get("valid")), licence={"id": body.get("licenceId")})
    return reply(200, copy.deepcopy(acc))


def document_state(uid, m, body):
    doc = my_document(uid, m.group(2))
    if doc is None:
        return err(404, "Document %s not found." % m.group(2))
    if m.group(1) == "document-in-accounting":
        doc.update(status="IN_ACCOUNTING", importError=None, importNote=None)
        return reply(200, doc_view(doc))
    details = body.get("detail") if isinstance(body, dict) else None
    if not details or not isinstance(details[0], dict):
        return err(400, "The body must be an ImportDetailsType with a detail.")
    doc.update(status="ERROR_IN_ACCOUNTING", importError=details[0].get("errno"), importNote=details[0].get("note"))
    return reply(200, doc_view(doc))


def synchronize(uid, m, body):
    """By externalId first, else by code (the stored item takes the externalId), else created."""
    store, list_key, ext_key, code_key, desc_key = SYNC[m.group(1)]
    cid = m.group(2)
    if my_client(uid, cid) is None:
        return err(404, "Client %s not found." % cid)
    if not isinstance(body, dict):
        return err(400, "The body must be an object with the list %s." % list_key)
    stored = [x for x in DB[store] if x["clientId"] == cid]
    rows, failed = [], 0
    for item in body.get(list_key) or []:
        item = item if isinstance(item, dict) else {}
        code, desc, ext = item.get(code_key), item.get(desc_key), item.get(ext_key)
        if blank(code):
            failed += 1
            continue
        ext = None if blank(ext) else str(ext)
        hit, outcome = next((x for x in stored if ext and x["externalId"] == ext), None), "UPDATED_BY_EXTERNAL_ID"
        if hit is None:
            hit, outcome = next((x for x in stored if x["code"] == code), None), "UPDATED_BY_CODE"
        if hit is None:
            hit, outcome = {"id": str(uuid.uuid4()), "clientId": cid}, "CREATED"
            DB[store].append(hit)
            stored.append(hit)
        new = {"code": code, "description": desc, "externalId": ext or hit.get("externalId")}
        if outcome != "CREATED" and all(hit.get(k) == v for k, v in new.items()):
            outcome = "UNCHANGED"
        hit.update(new)
        rows.append({"type": outcome, "entityId": hit["id"]})
    return reply(200, {"type": rows, "clientId": cid, "failedCount": failed})


# --- XML
def add(parent, tag, value):
    """Adds <tag>value</tag>; a null value is left out, numbers get two decimals."""
    if value is not None:
        number = isinstance(value, (int, float)) and not isinstance(value, bool)
        ET.SubElement(parent, tag).text = "%.2f" % value if number else str(value)


def to_bytes(root):
    return b'<?xml version="1.0" encoding="UTF-8"?>\n' + ET.tostring(root, encoding="utf-8", xml_declaration=False)


def pohoda_pack(client, docs):
    def q(prefix, tag):
        return "{%s}%s" % (NS[prefix], tag)
    attrs = {"version": "2.0", "id": client["id"], "ico": client["company"].get("idNumber") or "", "application": "TaxGuru"}
    root = ET.Element(q("dat", "dataPack"), attrs)
    for d in docs:
        item = ET.SubElement(root, q("dat", "dataPackItem"), {"version": "2.0", "id": d["id"]})
        p, name = ("inv", "invoice") if d["type"] == "INVOICE" else ("vch", "voucher")
        head = ET.SubElement(ET.SubElement(item, q(p, name), {"version": "2.0"}), q(p, name + "Header"))
        for tag, key in (("number", "regNumber"), ("date", "issueDate"), ("text", "description"), ("total", "amountTotal")):
            add(head, q(p, tag), d.get(key))
    return to_bytes(root)


def money_kind(doc):
    """The Money S3 item a document becomes: obligation, receipt or invoice."""
    if doc.get("classification") == "OTHER_OBLIGATIONS":
        return "Zavazek"
    return "PokDokl" if doc.get("classification") == "EXPENSE_RECEIPT" or doc.get("type") == "RECEIPT" else "FaktPrij"


def money_pack(client, docs):
    root = ET.Element("MoneyData", {"ICAgendy": client["company"].get("idNumber") or ""})
    for list_tag, tag in (("SeznamFaktPrij", "FaktPrij"), ("SeznamPokDokl", "PokDokl"), ("SeznamZavazku", "Zavazek")):
        mine = [d for d in docs if money_kind(d) == tag]
        parent = ET.SubElement(root, list_tag) if mine else None
        for d in mine:
            el = ET.SubElement(parent, tag)
            for child, key in (("GUID", "id"), ("Doklad", "regNumber"), ("Popis", "description"),
                               ("DatVyst", "issueDate"), ("Celkem", "amountTotal")):
                add(el, child, d.get(key))
    return to_bytes(root)


def download(uid, m, body):
    software, kind, cid = m.groups()
    client = my_client(uid, cid)
    if client is None:
        return err(404, "Client %s not found." % cid)
    docs = [d for d in DB["documents"] if d["owner"]["id"] == cid and d.get("status") == "INSERTED"
            and DOC_TYPES[kind] in (None, d.get("type"))]
    if not docs:
        return reply(200, b"", "application/xml")
    return reply(200, (money_pack if software == "money-s3" else pohoda_pack)(client, docs), "application/xml")


def download_isdoc(uid, m, body):
    doc = my_document(uid, m.group(1))
    if doc is None:
        return err(404, "Document %s not found." % m.group(1))
    root = ET.Element("Invoice", {"xmlns": "http://isdoc.cz/namespace/2013", "version": "6.0.2"})
    for tag, value in (("DocumentType", "1"), ("ID", doc.get("regNumber")), ("UUID", doc["id"]),
                       ("IssueDate", doc.get("issueDate")), ("Note", doc.get("description"))):
        add(root, tag, value)
    owner_ico = find("clients", doc["owner"]["id"])["company"].get("idNumber")
    for tag, ico in (("AccountingSupplierParty", doc.get("supplierCompanyIdNumber")), ("AccountingCustomerParty", owner_ico)):
        add(ET.SubElement(ET.SubElement(ET.SubElement(root, tag), "Party"), "PartyIdentification"), "ID", ico)
    add(ET.SubElement(root, "LegalMonetaryTotal"), "PayableAmount", doc.get("amountTotal"))
    name = re.sub(r"[^A-Za-z0-9._-]", "_", doc.get("regNumber") or "").lstrip(".") or doc["id"]
    return reply(200, to_bytes(root), "application/xml", {"Content-Disposition": 'attachment; filename="%s.isdoc"' % name})


ID = "/([^/]+)"
ROUTES = [(method, re.compile(pattern), fn) for method, pattern, fn in (
    ("POST", LOGIN, login),
    ("POST", "/api/tax/accountants/filter", lambda u, m, b: page(my_accountants(u), b)),
    ("POST", "/api/tax/clients/filter", lambda u, m, b: page(my_clients(u), b)),
    ("POST", "/api/tax/documents/filter", lambda u, m, b: page(
        [doc_view(d) for d in DB["documents"] if my_client(u, d["owner"]["id"])], b)),
    ("POST", "/api/core/preferences/filter", lambda u, m, b: page(
        [p for p in DB["preferences"] if p["user"]["id"] == u], b)),
    ("POST", "/api/core/preferences", save_preference),
    ("PUT", "/api/core/preferences" + ID, save_preference),
    ("PUT", "/api/tax/clients" + ID, save_client),
    ("PUT", "/api/tax/accountants" + ID, save_accountant),
    ("PUT", "/api/tax/integration/pohoda/(document-in-accounting|document-error-in-accounting)" + ID, document_state),
    ("PUT", "/api/tax/integration/(%s)" % "|".join(map(re.escape, SYNC)) + ID, synchronize),
    ("GET", "/api/tax/integration/(pohoda|money-s3|isdoc)/download-client-(documents|invoices|receipts)" + ID, download),
    ("GET", "/api/tax/documents" + ID + "/download-isdoc", download_isdoc))]


# --- HTTP
class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def read_body(self):
        if "chunked" not in (self.headers.get("Transfer-Encoding") or "").lower():
            return self.rfile.read(int(self.headers.get("Content-Length") or 0))
        data, size = b"", 1
        while size:  # chunked: "<hex size>\r\n<data>\r\n" ... "0\r\n\r\n"
            size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
            data += self.rfile.read(size)
            self.rfile.readline()
        return data

    def answer(self, path, raw):
        """Returns (user id, reply); checks the token, routes, parses the JSON body."""
        uid = None
        if path != LOGIN:
            auth = self.headers.get("Authorization") or ""
            uid = TOKENS.get(auth[7:].strip()) if auth[:7].lower() == "bearer " else None
            if uid is None:
                return None, err(401, "A valid Bearer token is required.")
        hits = [(method, rx.fullmatch(path), fn) for method, rx, fn in ROUTES]
        route = next((h for h in hits if h[1] and h[0] == self.command), None)
        if route is None:
            return uid, err(404, "No %s %s." % (self.command, path))
        try:
            body = json.loads(raw.decode("utf-8")) if raw.strip() else None
        except ValueError:
            return uid, err(400, "The body is not valid JSON.")
        with LOCK:
            return uid, route[2](uid, route[1], body)

    def serve(self):
        started, uid = time.time(), None
        path = self.path.split("?", 1)[0].rstrip("/") or "/"
        try:
            uid, (status, data, ctype, headers) = self.answer(path, self.read_body())
        except Exception:
            traceback.print_exc()
            status, data, ctype, headers = err(500, "Internal error of the stand-in.")
        self.send_response(status)
        self.send_header("Content-Type", ctype + ("; charset=utf-8" if ctype == "application/json" else ""))
        self.send_header("Content-Length", str(len(data)))
        if status == 401:
            self.send_header("WWW-Authenticate", "Bearer")
        for key, value in headers.items():
            self.send_header(key, value)
        self.end_headers()
        self.wfile.write(data)
        user = find("users", uid) or {"username": "-"}
        sys.stderr.write("%s %s %s user=%s -> %d %dB %.0fms\n" % (time.strftime("%H:%M:%S"), self.command, path,
                         user["username"], status, len(data), (time.time() - started) * 1000))

    do_GET = do_POST = do_PUT = serve

    def log_request(self, code="-", size="-"):
        pass  # serve() writes its own line


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8090)
    parser.add_argument("--data", default=os.path.join(HERE, "taxguru_server_data.json"))
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        DB.update(json.load(f))
    for store in STORES:
        DB.setdefault(store, [])
    for acc in DB["accountants"]:
        if acc.get("softwarePath") and not os.path.isabs(acc["softwarePath"]):
            acc["softwarePath"] = os.path.normpath(os.path.join(HERE, acc["softwarePath"]))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    sys.stderr.write("TaxGuru server stand-in on http://127.0.0.1:%d (data %s)\n"
                     % (server.server_address[1], os.path.abspath(args.data)))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
