#!/usr/bin/env bash
# Build step (generate-sources): unpacks each AAR that maven-dependency-plugin copied to
# target/aars/<scope>, its classes into target/classes (test-scope ones into target/test-classes),
# then makes R (target/generated-sources/r) and target/resources.ap_ with aapt from the app's and
# the AARs' resources.
set -e
cd "$(dirname "$0")/target"
res=(); pkgs=()
for aar in aars/*/*.aar; do
    dir=aar/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    out=classes
    [[ $aar == aars/test/* ]] && out=test-classes
    mkdir -p $out
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d $out; fi
    if [ $out = classes ]; then
        if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
        pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1))
    fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
