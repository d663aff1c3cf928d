#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins every resource that res/ defines to its value in the
committed R.java (R.java is not regenerated), and defines each pinned id, as aapt asks."""
import glob, os, re, xml.etree.ElementTree as ET

os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))
RES = "src/main/res"
r = {}
kind = None
for line in open("src/main/java/com/renroza/loyalklip/R.java", encoding="utf-8"):
	m = re.match(r"\s*public static final class (\w+)", line)
	if m:
		kind = m.group(1)
	m = re.match(r"\s*public static final int (\w+) = (0x[0-9a-f]+);", line)
	if m and kind != "styleable":
		r[(kind, m.group(1))] = m.group(2)

found = set()
TAGS = {"string": "string", "string-array": "array", "integer-array": "array", "array": "array", "color": "color",
		"dimen": "dimen", "style": "style", "bool": "bool", "integer": "integer", "attr": "attr", "drawable": "drawable"}
for path in glob.glob(RES + "/*/*"):
	folder = os.path.basename(os.path.dirname(path)).split("-")[0]
	text = open(path, encoding="utf-8", errors="ignore").read() if path.endswith(".xml") else ""
	for name in re.findall(r'@\+id/(\w+)', text):
		found.add(("id", name))
	if folder != "values":
		found.add((folder, os.path.basename(path).split(".")[0]))
	elif not path.endswith("/public.xml"):
		for el in ET.parse(path).getroot().iter():
			name = el.get("name")
			if not name:
				continue
			t = el.get("type") if el.tag == "item" else TAGS.get(el.tag)
			if el.tag == "declare-styleable":
				continue
			if t:
				found.add((t, name.replace(".", "_")))

out = ['<?xml version="1.0" encoding="utf-8"?>', "<!-- Written by tools/public_xml.py from R.java. -->", "<resources>"]
for (t, n) in sorted(found):
	if (t, n) in r:
		out.append('\t<public type="%s" name="%s" id="%s"/>' % (t, n, r[(t, n)]))
for (t, n) in sorted(found):
	if t == "id" and (t, n) in r:
		out.append('\t<item type="id" name="%s"/>' % n)
out.append("</resources>")
open(RES + "/values/public.xml", "w", encoding="utf-8").write("\n".join(out) + "\n")
missing = sorted("%s/%s" % k for k in found if k not in r and k[0] not in ("attr",))
if missing:
	print("not in R.java (left unpinned):", " ".join(missing))
