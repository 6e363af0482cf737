#!/usr/bin/env bash
# Unpacks the support library AARs onto the class path and makes R with Debian's aapt.
# Called by Maven at generate-sources: build-res.sh <aar dir> <R source dir> <classes dir>
set -euo pipefail
aars=$1 rdir=$2 classes=$3
mkdir -p "$rdir" "$classes"
res=() pkgs=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    if [[ ! -d $dir || $aar -nt $dir ]]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        # unzip exits 11 for a jar that holds nothing but META-INF
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [[ ! -f $jar ]] || unzip -qo "$jar" -d "$classes" -x 'META-INF/*' || [[ $? == 11 ]]
        done
    fi
    [[ -d $dir/res ]] && res+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [[ -n $pkg && -d $dir/res ]] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$rdir" -F target/resources.ap_ --extra-packages "$extra"
# The project keeps its own ru.ralrovik.app.Manifest
rm -f "$rdir/ru/ralrovik/app/Manifest.java"
