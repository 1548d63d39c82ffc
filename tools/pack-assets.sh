#!/bin/sh
# Packs the editable data sources into the data containers of archive 1 (entry 0: tables and
# texts, entry 11: courses, 14: map header, 15: horse parts, 18: map panel); see src/main/assets-src/README.md:
#   src/main/assets-src/1/<n>/*  ->  src/main/resources/assets/1/<n>.bin  (a ZIP, files at its top level)
# evtmsgs.tsv (one "id<TAB>text" line per message) becomes evtmsgs.txt, the texts joined by '|' so
# that piece i is the message of id i. The ZIPs are deterministic: fixed dates, modes and order.
# Usage: tools/pack-assets.sh
set -e
export TZ=UTC LC_ALL=C
cd "$(dirname "$0")/.."
for n in 0 11 14 15 18; do
	src=src/main/assets-src/1/$n/
	stage=$(mktemp -d)
	cp "$src"* "$stage"/
	if [ -f "$stage/evtmsgs.tsv" ]; then
		awk -F'\t' '{ text[$1 + 0] = substr($0, length($1) + 2); if ($1 + 0 > max) max = $1 + 0 }
			END { for (i = 0; i <= max; i++) printf "%s%s", (i ? "|" : ""), text[i] }' \
			"$stage/evtmsgs.tsv" > "$stage/evtmsgs.txt"
		rm "$stage/evtmsgs.tsv"
	fi
	chmod 644 "$stage"/*
	touch -t 198001010000 "$stage"/*
	out="$PWD/src/main/resources/assets/1/$n.bin"
	mkdir -p "$(dirname "$out")"
	rm -f "$out"
	(cd "$stage" && zip -X -r -q -D "$out" $(ls))
	rm -r "$stage"
	echo "$out"
done
