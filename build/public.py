"""Reads `aapt dump resources` on stdin and prints the entries of public.xml (argv[1]) whose resource exists,
under the name that res/ gives it (R turns '.' into '_'). Ids are declared too, since aapt checks the public
ids before it reads the @+id of the layouts."""
import re, sys
have = {}
for line in sys.stdin:
    m = re.search(r'spec resource 0x[0-9a-f]+ [\w.]+:(\w+)/([\w.]+)', line)
    if m:
        have[(m.group(1), m.group(2).replace('.', '_'))] = m.group(2)
print('<?xml version="1.0" encoding="utf-8"?>\n<resources>')
for m in re.finditer(r'<public type="(\w+)" name="(\w+)" id="(\w+)" />', open(sys.argv[1]).read()):
    name = have.get((m.group(1), m.group(2)))
    if name:
        print('    <public type="%s" name="%s" id="%s" />' % (m.group(1), name, m.group(3)))
        if m.group(1) == 'id':
            print('    <item type="id" name="%s" />' % name)
print('</resources>')
