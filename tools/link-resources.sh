#!/usr/bin/env bash
# Build step, run by Maven before compiling: puts the AARs' classes on the class path, links the app's
# resources with theirs through Debian's aapt into the apk that Robolectric loads, and writes the
# libraries' R classes. The app keeps its hand-written R.java (ids pinned in res/values/public.xml).
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
linked=dev.hermes.androset.linked
rm -rf $out/aar-res $out/gen
mkdir -p $out/classes $out/aar-res $out/gen
res_args=()
packages=()
for aar in $out/aar/*.aar; do
    dir=$out/aar-res/$(basename "$aar" .aar)
    unzip -qo "$aar" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$dir" >/dev/null 2>&1 || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $out/classes
    done
    [ -d "$dir/res" ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    res_args+=(-S "$dir/res")
    # Debian's aapt knows API 29 only: drop API 31+ folders and rewrite what it can't read.
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\)' -exec rm -rf {} +
    find "$dir/res" -name '*.xml' -print0 | xargs -0 -r perl -e '
        my %macro;
        for my $f (@ARGV) {
            open my $h, "<", $f or die; local $/; my $s = <$h>;
            $macro{$1} = $2 while $s =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g;
        }
        for my $f (@ARGV) {
            open my $h, "<", $f or die; local $/; my $s = <$h>; close $h; my $old = $s;
            $s =~ s/\s*<macro name="[^"]+">[^<]*<\/macro>//g;
            $s =~ s/\@macro\/(\w+)/$macro{$1}/g;
            $s =~ s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
            $s =~ s/<attr format="[^"]*" name="android:(translation[XYZ])"/<attr name="android:$1"/g;
            $s =~ s/<dimen name="([^"]+)">([^<]*%)<\/dimen>/<item type="dimen" name="$1">$2<\/item>/g;
            $s =~ s/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/g;
            $s =~ s/"\@id\//"\@+id\//g if $f =~ m{/layout[^/]*/[^/]+$};
            if ($s ne $old) { open $h, ">", $f or die; print $h $s; }
        }'
done

aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_args[@]}" --custom-package $linked \
    -F $out/resources.ap_ -m -J $out/gen

# One generated R holds every id; each library package gets an R whose classes inherit its fields.
generated=$out/gen/${linked//.//}/R.java
sed -i 's/public static final class/public static class/' "$generated"
inner=$(sed -n 's/^    public static class \([a-z]*\) {/\1/p' "$generated")
for package in $(printf '%s\n' "${packages[@]}" | sort -u); do
    mkdir -p "$out/gen/${package//.//}"
    {
        echo "package $package;"
        echo "public final class R {"
        for type in $inner; do echo "    public static class $type extends $linked.R.$type {}"; done
        echo "}"
    } > "$out/gen/${package//.//}/R.java"
done
javac -nowarn -d $out/classes $(find $out/gen -name '*.java')

mkdir -p $out/classes/com/android/tools
cat > $out/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
PROPS
