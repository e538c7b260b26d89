#!/bin/bash
# Remakes src/main/res/raw/wikileitnerdb: a zip whose only entry is WikiLeitnerdb.s3db, built
# with sqlite3 from wikileitnerdb.sql; each word gets its spoken clip (espeak-ng + lame, base64).
# Needs sqlite3 espeak-ng lame zip. Usage: bash src/main/db/make-db.sh
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
out="$here/../res/raw/wikileitnerdb"
tmp="$(mktemp -d)"
trap 'rm -rf "$tmp"' EXIT

db="$tmp/WikiLeitnerdb.s3db"
sqlite3 -bail "$db" < "$here/wikileitnerdb.sql"
sqlite3 -separator '|' "$db" "SELECT _id, Title FROM Entities;" | while IFS='|' read -r id title; do
	espeak-ng -v en-us -w "$tmp/w.wav" "$title"
	lame --quiet -b 32 -m m "$tmp/w.wav" "$tmp/w.mp3"
	b64="$(base64 -w 0 "$tmp/w.mp3")"
	case "$b64" in *[!A-Za-z0-9+/=]*) echo "bad base64" >&2; exit 1;; esac
	sqlite3 -bail "$db" <<SQL
.parameter set @snd '$b64'
.parameter set @id $id
UPDATE Entities SET Content = json_set(Content, '\$.sound', @snd) WHERE _id = @id;
SQL
done
sqlite3 "$db" "VACUUM;"

mkdir -p "$(dirname "$out")"
rm -f "$out" "$tmp/w.zip"
(cd "$tmp" && zip -q -X w.zip WikiLeitnerdb.s3db)
mv "$tmp/w.zip" "$out"
echo "wrote $out ($(wc -c < "$out") bytes)"
