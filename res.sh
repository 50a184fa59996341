#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that the dependency plugin listed (their classes
# into target/classes, test-only ones into target/test-classes), then makes R.java and
# target/resources.ap_ with Debian's aapt from the app's res/ and every main AAR's res/.
set -e
cd "$(dirname "$0")/target"
rm -rf aars generated-sources/r && mkdir -p aars classes test-classes generated-sources/r

res=() packages=()
unpack() { # $1: the AAR, $2: where its classes go
    local dir=aars/$(basename "$1" .aar)
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    [ "$2" = classes ] || return 0
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    [ -d "$dir/res" ] || return 0
    # aapt 1 rejects some newer syntax: rewrite the unpacked copies.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"( */)?>(</id>)?#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
    find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S "$dir/res")
}
for aar in $(tr ':' ' ' < aars-main.txt); do unpack "$aar" classes; done
for aar in $(tr ':' ' ' < aars-test.txt); do unpack "$aar" test-classes; done

aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F resources.ap_
