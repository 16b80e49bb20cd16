# Run by the build: puts AAR classes and R in target/classes, makes target/resources.apk.
set -e
cd target
mkdir -p r
res=
for aar in dependency/*.aar; do
  unzip -qo $aar -d ${aar%.aar}
  unzip -qo ${aar%.aar}/classes.jar -d classes
  res="$res -S ${aar%.aar}/res"
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res $res --extra-packages android.support.v7.appcompat:com.google.zxing.client.android -J r -F resources.apk
javac -d classes $(find r -name R.java)
