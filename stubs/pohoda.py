#!/usr/bin/env python3
"""Stand-in for the Pohoda accounting program in its XML command-line mode.

Started as the real program is, by PohodaIntegrationService:
    pohoda.py /XML <user> <password> <ini file>
The user and the password are accepted and not checked. The ini file has an [XML] section:
- import (from xml_import_template.ini): database, input_dir, output_dir. Every data pack (*.xml) in
  input_dir is imported into the database; a response pack of the same file name goes to output_dir.
- export (from xml_export_template.ini): database, input_xml, response_xml. The request at
  input_xml asks for the single-entry or the double-entry pre-accounting list; the response pack
  is written at response_xml.
Databases are stubs/pohoda_data/<database>.json (folder overridable by POHODA_DATA_DIR):
{"ico", "accounting": "single"|"double", "preAccountings": [{"id","code","text"}], "documents"}.
Document numbers imported by a run are recorded in <database>.imported.json next to it; the seed
file is never rewritten, and deleting the .imported.json file resets the database.
"""
import configparser
import json
import os
import sys
import xml.etree.ElementTree as ET

NS = {p: f"http://www.stormware.cz/schema/version_2/{n}.xsd" for p, n in
      (("dat", "data"), ("rsp", "response"), ("rdc", "documentresponse"), ("inv", "invoice"),
       ("vch", "voucher"), ("lst", "list"))}
for _p, _u in NS.items():
    ET.register_namespace(_p, _u)
DATA_DIR = os.environ.get("POHODA_DATA_DIR") or os.path.join(
    os.path.dirname(os.path.realpath(__file__)), "pohoda_data")
DUPLICATE_ERRNO = 108  # our own number for "document number already used"


def q(prefix, name):
    return f"{{{NS[prefix]}}}{name}"


def sub(parent, prefix, name, text=None, **attrs):
    el = ET.SubElement(parent, q(prefix, name), {k: v for k, v in attrs.items() if v is not None})
    if text is not None:
        el.text = str(text)
    return el


def load_db(name):
    """The database as a dict with a set of known document numbers, or None if there is none."""
    if not name or os.path.basename(name) != name or name.endswith(".imported"):
        return None
    path = os.path.join(DATA_DIR, name + ".json")
    if not os.path.isfile(path):
        return None
    with open(path, encoding="utf-8") as f:
        db = json.load(f)
    db["imported"] = []
    imp = os.path.join(DATA_DIR, name + ".imported.json")
    if os.path.isfile(imp):
        with open(imp, encoding="utf-8") as f:
            db["imported"] = json.load(f)
    db["known"] = set(db.get("documents", [])) | set(db["imported"])
    db["seen"] = len(db["imported"])
    return db


def save_imported(name, db):
    with open(os.path.join(DATA_DIR, name + ".imported.json"), "w", encoding="utf-8") as f:
        json.dump(db["imported"], f, ensure_ascii=False, indent=1)


def response_pack(pack_id, ico, state="ok", note=None):
    return ET.Element(q("rsp", "responsePack"), {k: v for k, v in (
        ("version", "2.0"), ("id", pack_id), ("state", state), ("ico", ico), ("note", note)) if v is not None})


def write(root, path):
    os.makedirs(os.path.dirname(os.path.abspath(path)), exist_ok=True)
    ET.indent(root)
    ET.ElementTree(root).write(path, encoding="UTF-8", xml_declaration=True)


def open_pack(path, db, name):
    """The request data pack (or None) and the response pack to fill: in error with a Czech note
    when the database is unknown, the file is not a data pack, or its ico is not the database's."""
    base, note, pack = os.path.basename(path), None, None
    try:
        pack = ET.parse(path).getroot()
        if pack.tag != q("dat", "dataPack"):
            note = f"Soubor {base} není datový balík (dat:dataPack)."
        elif db and pack.get("ico") != db["ico"]:
            note = f"IČO v souboru {base} ({pack.get('ico')}) neodpovídá IČO účetní jednotky ({db['ico']})."
    except (ET.ParseError, OSError) as e:
        note = f"Soubor {base} nelze načíst: {e}"
    if db is None:
        note = f"Databáze (účetní jednotka) {name} neexistuje."
    pid = pack.get("id") if pack is not None else None
    return (None if note else pack), response_pack(pid, db and db["ico"], "error" if note else "ok", note)


def item_error(out, note):
    out.set("state", "error")
    out.set("note", note)


def import_item(item, db, rsp):
    out = sub(rsp, "rsp", "responsePackItem", version="2.0", id=item.get("id"))
    for prefix, doc, header, response in (("inv", "invoice", "invoiceHeader", "invoiceResponse"),
                                          ("vch", "voucher", "voucherHeader", "voucherResponse")):
        el = item.find(q(prefix, doc))
        if el is not None:
            break
    else:
        item_error(out, "Položka datového balíku neobsahuje fakturu ani pokladní doklad.")
        return
    number = (el.findtext(f"{q(prefix, header)}/{q(prefix, 'number')}") or "").strip()
    if not number:
        item_error(out, "Doklad nemá vyplněné číslo dokladu.")
        return
    out.set("state", "ok")
    res = sub(out, prefix, response, version="2.0")
    if number in db["known"]:
        res.set("state", "error")
        det = sub(sub(res, "rdc", "importDetails"), "rdc", "detail")
        sub(det, "rdc", "state", "error")
        sub(det, "rdc", "errno", DUPLICATE_ERRNO)
        sub(det, "rdc", "note", f"Doklad s číslem {number} již v databázi existuje.")
    else:
        res.set("state", "ok")
        db["known"].add(number)
        db["imported"].append(number)


def do_import(name, input_dir, output_dir):
    db = load_db(name)
    for fn in sorted(os.listdir(input_dir)):
        path = os.path.join(input_dir, fn)
        if not fn.lower().endswith(".xml") or not os.path.isfile(path):
            continue
        pack, rsp = open_pack(path, db, name)
        for item in pack.findall(q("dat", "dataPackItem")) if pack is not None else ():
            import_item(item, db, rsp)
        write(rsp, os.path.join(output_dir, fn))
    if db is not None and len(db["imported"]) > db["seen"]:
        save_imported(name, db)


def do_export(name, input_xml, response_xml):
    db = load_db(name)
    req, rsp = open_pack(input_xml, db, name)
    if req is not None:
        for item in req.findall(q("dat", "dataPackItem")):
            out = sub(rsp, "rsp", "responsePackItem", version="2.0", id=item.get("id"))
            kind = next((k for k in ("Single", "Double")
                         if item.find(q("lst", f"listAccounting{k}EntryRequest")) is not None), None)
            if kind is None:
                item_error(out, "Položka neobsahuje podporovaný požadavek na export seznamu.")
            elif kind.lower() != db.get("accounting"):
                item_error(out, f"Agenda {name} nepoužívá u zvoleného typu účetnictví tento seznam.")
            else:
                out.set("state", "ok")
                lst = sub(out, "lst", f"listAccounting{kind}Entry", version="2.0", state="ok")
                for pa in db.get("preAccountings", []):
                    el = sub(lst, "lst", f"accounting{kind}Entry")
                    for key in ("id", "code", "text"):
                        if pa.get(key) is not None:
                            sub(el, "lst", key, pa[key])
    write(rsp, response_xml)


def main(argv):
    if len(argv) != 5 or argv[1].upper() != "/XML":
        print("Použití: pohoda.py /XML <uživatel> <heslo> <soubor.ini>", file=sys.stderr)
        return 2
    ini = configparser.ConfigParser(interpolation=None)
    try:
        with open(argv[4], encoding="utf-8-sig") as f:
            ini.read_file(f)
        sec = ini["XML"]
    except (OSError, KeyError, configparser.Error) as e:
        print(f"Soubor ini {argv[4]} nelze načíst: {e}", file=sys.stderr)
        return 2
    name = sec.get("database", "").strip()
    if sec.get("input_xml") and sec.get("response_xml"):
        do_export(name, sec["input_xml"].strip(), sec["response_xml"].strip())
    elif sec.get("input_dir") and sec.get("output_dir"):
        do_import(name, sec["input_dir"].strip(), sec["output_dir"].strip())
    else:
        print("Soubor ini neobsahuje input_xml/response_xml ani input_dir/output_dir.", file=sys.stderr)
        return 2
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv))
