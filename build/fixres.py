"""Copies the libraries' res/ folders (argv[2:]) to argv[1]/<name>/res, rewritten for Debian's aapt, which predates
aapt2: <id> tags become <item type="id">, macros are replaced by their values, repeated attrs of a styleable go,
and what names framework attributes or resource types newer than framework-res.apk is left out."""
import os, re, sys, shutil

out = sys.argv[1]
FW_NEW = set(open(os.path.join(os.path.dirname(__file__), 'fw-new-attrs.txt')).read().split())
macros = {}
dirs = sys.argv[2:]
for d in dirs:
    for root, _, files in os.walk(d):
        for f in files:
            if f.endswith('.xml') and os.path.basename(root).startswith('values'):
                for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', open(os.path.join(root, f), encoding='utf-8').read()):
                    macros[m.group(1)] = m.group(2).strip()


def fix_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)

    def styleable(m):
        seen = set()

        def attr(a):
            if a.group(1) in seen:
                return ''
            seen.add(a.group(1))
            return a.group(0)
        return re.sub(r'\s*<attr name="([^"]+)"\s*/>', attr, m.group(0))
    text = re.sub(r'<attr format="[^"]*" name="(android:\w+)"', r'<attr name="\1"', text)
    text = re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, text, flags=re.S)
    # items of styles that set framework attributes unknown to this framework-res
    text = re.sub(r'\s*<item name="android:(\w+)"[^>]*>[^<]*</item>',
                  lambda m: '' if m.group(1) in FW_NEW else m.group(0), text)
    text = re.sub(r'\s*<attr name="android:(\w+)"\s*/>',
                  lambda m: '' if m.group(1) in FW_NEW else m.group(0), text)
    return text


def fix_any(text):
    text = text.replace('="@id/', '="@+id/')
    text = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
    return re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: '' if m.group(1) in FW_NEW else m.group(0), text)


for d in dirs:
    name = os.path.basename(os.path.dirname(d.rstrip('/')))
    dest = os.path.join(out, name, 'res')
    shutil.rmtree(dest, ignore_errors=True)
    for root, _, files in os.walk(d):
        rel = os.path.relpath(root, d)
        m = re.search(r'-v(\d+)', rel)
        if m and int(m.group(1)) > 29:
            continue  # folders for APIs past framework-res.apk
        os.makedirs(os.path.join(dest, rel), exist_ok=True)
        for f in files:
            src, dst = os.path.join(root, f), os.path.join(dest, rel, f)
            if not f.endswith('.xml'):
                shutil.copyfile(src, dst)
                continue
            text = open(src, encoding='utf-8').read()
            if os.path.basename(root).startswith('values'):
                text = fix_values(text)
            open(dst, 'w', encoding='utf-8').write(fix_any(text))
