#!/usr/bin/env bash
# Build step run by Maven (generate-sources): opens the AARs that maven-dependency-plugin copied,
# puts their classes on the class paths, makes R.java and the resource apk (with the assets) with
# Debian's aapt, and writes the config through which Robolectric finds the app.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=()
for scope in main test; do
	out=$target/classes
	[ "$scope" = test ] && out=$target/test-classes
	for aar in "$target/aar/$scope"/*.aar; do
		dir=${aar%.aar}
		rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
		for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
			[ -f "$jar" ] && (cd "$out" && jar xf "$jar")
		done
		if [ "$scope" = main ]; then
			[ -d "$dir/res" ] && res_args+=(-S "$dir/res")
			packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
		fi
	done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
	-M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
	-A "$base/src/main/assets" -I "$framework" \
	-J "$target/generated-sources/r" --extra-packages "$extra" \
	-F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=yuku.morneve.app
PROPS
