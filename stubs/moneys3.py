#!/usr/bin/env python3
"""Stand-in for the Money S3 accounting program in its XML command-line mode.

Started as the real program is, by MoneyS3IntegrationService (arguments in any order):
    moneys3.py /a:I<ico> /eXXXML <fce> /ff<file> [/fr<report>] /ftD /fw- [/p<password>] [/r:R<unit path>]
/p and /r:R are accepted and ignored. The agenda is stubs/money_data/<ico>.json (folder
overridable by MONEYS3_DATA_DIR); where there is none, nothing is written and the exit code is 1.
- Export, /ff is the output: /fce_SEZNAMY writes MoneyData with SeznamPredkontaci,
  SeznamPredkontaciDE, SeznamCinnosti and SeznamStredisek; /fce_ZAK writes SeznamZakazka.
- Import, /ff is the data pack (MoneyData) and /fr the report: /fci_FP+FV imports SeznamFaktPrij,
  /fci_PD SeznamPokDokl, /fci_PH+ZV SeznamZavazku. The report (<Report>) has one message per
  document: Status OK, or FatalError with ErrorInfo (numeric ErrorCode, Czech description).
Agenda file: {"name", "predkontace": [{"zkrat","popis","guid"}], "predkontaceDE", "cinnosti",
"strediska", "zakazky", "documents": [numbers already in the agenda]}. Numbers imported by a run
are recorded in <ico>.imported.json next to it; deleting that file resets the agenda.
"""
import json
import os
import re
import sys
import xml.etree.ElementTree as ET

DATA_DIR = os.environ.get("MONEYS3_DATA_DIR") or os.path.join(
    os.path.dirname(os.path.realpath(__file__)), "money_data")
EXPORTS = {
    "/fce_SEZNAMY": (("SeznamPredkontaci", "Predkontace", "predkontace"),
                     ("SeznamPredkontaciDE", "PredkontaceDE", "predkontaceDE"),
                     ("SeznamCinnosti", "Cinnost", "cinnosti"),
                     ("SeznamStredisek", "Stredisko", "strediska")),
    "/fce_ZAK": (("SeznamZakazka", "Zakazka", "zakazky"),),
}
IMPORTS = {"/fci_FP+FV": ("SeznamFaktPrij", "FaktPrij"),
           "/fci_PD": ("SeznamPokDokl", "PokDokl"),
           "/fci_PH+ZV": ("SeznamZavazku", "Zavazek")}
# Our own error codes in the report.
ERR_DUPLICATE, ERR_NO_NUMBER = 1, 2


def fail(msg, code=2):
    print(msg, file=sys.stderr)
    return code


def parse_args(args):
    opts = {}
    for a in args:
        if a.startswith("/a:I"):
            opts["ico"] = a[4:]
        elif a in EXPORTS or a in IMPORTS:
            opts["fce"] = a
        elif a in ("/eXXXML", "/ftD", "/fw-"):
            opts[a] = True
        elif a.startswith("/ff") or a.startswith("/fr"):
            opts[a[:3]] = a[3:]
        elif not (a.startswith("/p") or a.startswith("/r:R")):
            raise ValueError(f"Neznámý parametr: {a}")
    return opts


def sub(parent, name, text=None, **attrs):
    el = ET.SubElement(parent, name, attrs)
    if text is not None:
        el.text = str(text)
    return el


def write(root, path):
    os.makedirs(os.path.dirname(os.path.abspath(path)), exist_ok=True)
    # No indentation: MoneyS3IntegrationService needs <Data><PokDokl> with nothing between them.
    ET.ElementTree(root).write(path, encoding="UTF-8", xml_declaration=True)


def export(agenda, ico, fce, path):
    root = ET.Element("MoneyData", ICAgendy=ico)
    for list_name, item_name, key in EXPORTS[fce]:
        seznam = sub(root, list_name)
        for item in agenda.get(key, []):
            el = sub(seznam, item_name)
            for tag, field in (("Zkrat", "zkrat"), ("Popis", "popis"), ("GUID", "guid")):
                if item.get(field) is not None:
                    sub(el, tag, item[field])
    write(root, path)


def import_docs(agenda, ico, fce, pack_path, report_path):
    imp_path = os.path.join(DATA_DIR, ico + ".imported.json")
    imported = []
    if os.path.isfile(imp_path):
        with open(imp_path, encoding="utf-8") as f:
            imported = json.load(f)
    known = set(agenda.get("documents", [])) | set(imported)
    seen = len(imported)
    try:
        pack = ET.parse(pack_path).getroot()
    except (ET.ParseError, OSError) as e:
        return fail(f"Datový soubor {pack_path} nelze načíst: {e}", 1)
    if pack.tag != "MoneyData":
        return fail(f"Datový soubor {pack_path} nemá kořen MoneyData.", 1)
    list_name, item_name = IMPORTS[fce]
    docs = pack.findall(f"{list_name}/{item_name}")
    report = ET.Element("Report")
    seznam = sub(report, list_name) if docs else None
    for doc in docs:
        guid = (doc.findtext("GUID") or "").strip()
        number = (doc.findtext("Doklad") or "").strip()
        if not number:
            err = (ERR_NO_NUMBER, "Doklad nemá vyplněné číslo dokladu (Doklad).")
        elif number in known:
            err = (ERR_DUPLICATE, f"Doklad s číslem {number} již v agendě existuje.")
        else:
            err = None
            known.add(number)
            imported.append(number)
        msg = sub(seznam, item_name)
        sub(msg, "Status", "FatalError" if err else "OK")
        if err:
            info = sub(msg, "ErrorInfo")
            sub(info, "ErrorCode", err[0])
            sub(info, "ErrorDescription", err[1])
        if item_name == "PokDokl":
            # Receipts are named by Data/PokDokl/GUID only; a Reference would take precedence.
            data = sub(sub(msg, "Data"), "PokDokl")
            sub(data, "GUID", guid)
            if number:
                sub(data, "Doklad", number)
        elif guid:
            sub(sub(msg, "Reference"), "ID", guid, KeyName="GUID")
    write(report, report_path)
    if len(imported) > seen:
        with open(imp_path, "w", encoding="utf-8") as f:
            json.dump(imported, f, ensure_ascii=False, indent=1)
    return 0


def main(argv):
    try:
        opts = parse_args(argv[1:])
    except ValueError as e:
        return fail(str(e))
    ico, fce = opts.get("ico", ""), opts.get("fce")
    if not opts.get("/eXXXML") or not fce or not opts.get("/ff"):
        return fail("Chybí parametr /eXXXML, funkce (/fce_ nebo /fci_) nebo /ff<soubor>.")
    if fce in IMPORTS and not opts.get("/fr"):
        return fail("Import vyžaduje parametr /fr<soubor protokolu>.")
    path = os.path.join(DATA_DIR, ico + ".json")
    if not re.fullmatch(r"\d+", ico) or not os.path.isfile(path):
        return fail(f"Agenda s IČ {ico} neexistuje.", 1)
    with open(path, encoding="utf-8") as f:
        agenda = json.load(f)
    if fce in EXPORTS:
        export(agenda, ico, fce, opts["/ff"])
        return 0
    return import_docs(agenda, ico, fce, opts["/ff"], opts["/fr"])


if __name__ == "__main__":
    sys.exit(main(sys.argv))
