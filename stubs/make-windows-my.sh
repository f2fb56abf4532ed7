#!/bin/bash
# Stand-in data for the Windows certificate store: makes a PKCS#12 file holding one key with a self-signed
# certificate whose key usage has nonRepudiation, to try signing by hand with stubs.windowsmy.WindowsMyProvider.
# Usage: stubs/make-windows-my.sh [file.p12] [alias] [password]   (keytool wants a password of 6 or more)
set -euo pipefail
p12=${1:-target/windows-my.p12}
alias=${2:-PEREZ RAMOS Juan Carlos FAU 20000000001 soft}
pass=${3:-firmaperu}
mkdir -p "$(dirname "$p12")"
rm -f "$p12"
keytool -genkeypair -keystore "$p12" -storetype PKCS12 -storepass "$pass" -alias "$alias" \
    -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 730 \
    -dname "CN=$alias, O=Prueba, C=PE" -ext KeyUsage:c=digitalSignature,nonRepudiation
echo "Store: $p12   use: -Dwindows.my.p12=$p12 -Dwindows.my.password=$pass"
