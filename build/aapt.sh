#!/usr/bin/env bash
# Compiles src/main/res with the libraries' res/ (unpacked AARs) by Debian's aapt into resources.ap_,
# generates the R classes of the app and of each library, and writes Robolectric's test_config.properties.
# The ids of the app's R classes are pinned by build/public.xml (only for resources that res/ defines).
set -euo pipefail
T=$1
B=$(cd "$(dirname "$0")/.." && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
res=(-S "$B/src/main/res")
pkgs=org.calnenia.ccnf.common:org.calnenia.android.common:org.calnenia.android.barcode:org.calnenia.android.admob
python3 "$B/build/fixres.py" "$T/aars-res" "$T"/aars/*/res
for d in "$T"/aars/*/; do
  [ -d "$d/res" ] && res+=(-S "$T/aars-res/$(basename "$d")/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && [ "$p" != org.calnenia.ccnf.app ] && pkgs=$pkgs:$p
done
common=(package -f --auto-add-overlay --no-version-vectors -M "$B/src/main/AndroidManifest.xml" -I "$FW")
# Pass 1: which resources exist, so that public.xml names only those.
aapt "${common[@]}" "${res[@]}" -F "$T/res-pass1.ap_" >/dev/null
mkdir -p "$T/res-public/values"
aapt dump resources "$T/res-pass1.ap_" | python3 "$B/build/public.py" "$B/build/public.xml" > "$T/res-public/values/public.xml"
# Pass 2: the app's resources with the pinned ids, and the R classes.
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
# The predefined food database (asset offline.db) is written from its SQL.
rm -rf "$T/assets"; mkdir -p "$T/assets"
python3 -c 'import sqlite3, sys; sqlite3.connect(sys.argv[2]).executescript(open(sys.argv[1]).read())' "$B/build/offline.sql" "$T/assets/offline.db"
aapt "${common[@]}" -S "$T/res-public" "${res[@]}" -A "$T/assets" -F "$T/resources.ap_" \
  -J "$T/generated-sources/r" -m --extra-packages "$pkgs"
# Debian's framework-res predates android:lStar (API 31), which fixres.py strips from the libraries' res/. The
# libraries still read the styleable index of android:lStar, so it gets the index of their own lStar attribute.
find "$T/generated-sources/r" -name R.java -exec perl -pi -e 's/public static final int (\w+?)_lStar = (\d+);/$& public static final int $1_android_lStar = $2;/' {} +
mkdir -p "$T/robolectric-config/com/android/tools"
cat > "$T/robolectric-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=org.calnenia.ccnf.app
PROPS
